// Stand-in for the doubango NGN sound service: this device plays no tones, so every call does nothing.
package org.fenvavia.ngn.services.impl;

import org.fenvavia.ngn.services.INgnSoundService;

public class NgnSoundService implements INgnSoundService {

	@Override
	public void startRingBackTone() {
	}

	@Override
	public void stopRingBackTone() {
	}

	@Override
	public void stopRingTone() {
	}
}
