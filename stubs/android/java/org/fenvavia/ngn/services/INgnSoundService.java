// Stand-in for the doubango NGN sound service interface (the tones the app starts and stops).
package org.fenvavia.ngn.services;

public interface INgnSoundService {

	void startRingBackTone();

	void stopRingBackTone();

	void stopRingTone();
}
