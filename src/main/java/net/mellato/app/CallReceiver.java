/*
 * Receives broadcasts and keeps the receiving context, cast to MenuFortune_Activity; when the
 * context is not that activity, the cast exception is printed and ignored.
 */
package net.mellato.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;

public class CallReceiver extends BroadcastReceiver{
    private Context mContext;
	private MenuFortune_Activity wtActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
		try {
			mContext = context;
			this.wtActivity = (MenuFortune_Activity) context;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
        
    SipAudioCall incomingCall = null;
    
}
