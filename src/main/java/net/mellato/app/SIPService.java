package net.mellato.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by SmackClient.receiveCall with the incoming-call broadcast intent, after the session is
 * kept there (getCallinCome). Opens the call screen for that call in a new task.
 */
public class SIPService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent i = new Intent(this, LiveCallFortune.class);
		i.putExtras(intent);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		// Nothing is left to do here once the call screen is open.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
