/*
 * Fetches the config in a background task while a plain layout shows, then on the UI thread stores
 * the body and finishes itself after starting MainActivity, so Back does not return here.
 */
package net.mellato.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;

/**
 * The launcher: loads the server config into LoadConfig, then opens MainActivity.
 */
public class Start_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_copy);
		new LoadConFig().execute();
	}

	private class LoadConFig extends AsyncTask<Void, Void, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(Void... params) {
			return GetJson.FeedJson("http://" + SmackClient.SIP_DOMAIN + ":70/monoadmin/index.php/config", null, null, 2);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> config) {
			// Only a non-null result with status 200 counts; anything else leaves this screen open
			// under the connection error dialog, and no retry is made.
			if (config != null && config.get("Status_Http").equals("200")) {
				new LoadConfig(Start_Activity.this).createConFigSession(config.get("Content_Http"));
				startActivity(new Intent(Start_Activity.this, MainActivity.class));
				finish();
			} else {
				new AlertDialogManager().showAlertDialogNoButton(Start_Activity.this, getString(R.string.cn_error));
			}
		}
	}
}
