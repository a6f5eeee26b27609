// Stand-in for the doubango tinyWRAP SIP stack wrapper (only the codec setting the app calls).
package org.fenvavia.tinyWRAP;

public class SipStack {

	/**
	 * The stand-in device carries no audio, so any codec set is accepted.
	 */
	public static boolean setCodecs_2(long codecs) {
		return true;
	}
}
