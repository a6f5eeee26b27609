// Stand-in for the platform's android.net.sip.SipAudioCall (absent from android-all 15): a type only, as the app just declares fields of it.
package android.net.sip;

public class SipAudioCall {
}
