/*
 * Plays a video whose address arrives in the "vdourl" intent extra and keeps a copy of it under
 * Horo_Cache/Save on external storage. When Config.SavedImage reports the URL as saved, the stored
 * file is played at once and the save button is wired; otherwise a DownloadFile task in mode 0
 * fetches the file first and its onPostExecute does the same playback and button setup. The stored
 * file name is built as the URL's hashCode, a dot and Config.getMimeType(url) in three places, and
 * all three must agree or playback looks for a file the download never wrote. Reaching the end of
 * the video, or releasing the header icon, closes the screen.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

public class LiveChat_ShowVDO extends Activity {
	private FontAppTextView subhead_head_txt;
	private ImageView subhead_icon_main;
	private final String TAG = "LiveChat_ShowVDO";
	private DisplayMetrics metrics;
	private VideoView livechat_videoView;
	private FontAppButton btn_save_livechat_vdo;
	/**
	 * Shared by the save button and the download task to show result messages without buttons.
	 */
	AlertDialogManager alert = new AlertDialogManager();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API levels above 9 the UI thread policy is set to permit everything, so StrictMode
		// does not flag disk or network work done on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		 
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final Bundle extras = getIntent().getExtras();
		// Without extras nothing is inflated and the activity closes straight away.
		if (extras != null) {
			setContentView(R.layout.livechat_showvdo);
			this.subhead_head_txt = (FontAppTextView) findViewById(R.id.subhead_head_txt);
			this.subhead_head_txt.setText("VDO");
			this.subhead_icon_main = (ImageView) findViewById(R.id.subhead_icon_main);
			this.subhead_icon_main.setVisibility(View.VISIBLE);
			this.livechat_videoView = (VideoView) findViewById(R.id.livechat_videoView);
			this.btn_save_livechat_vdo = (FontAppButton) findViewById(R.id.btn_save_livechat_vdo);
			// Gives pressed feedback on the header icon: DOWN tints it, UP clears the tint and
			// closes the screen, CANCEL only clears it so sliding off does not close anything.
			// Returning true on DOWN is what lets the later UP arrive here.
			subhead_icon_main.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(getResources().getColor(
								R.color.BG_Tab_Active));
						return true;
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.TRANSPARENT);
						finish();
						return true;
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundColor(Color.TRANSPARENT);
						return true;
					default:
						break;
					}
					return false;
				}
			});
			final String url = extras.getString("vdourl");
			// A null or blank URL leaves the screen with no video, no controller and no save
			// listener.
			if (url != null && url.trim().length() > 0) {
				MediaController mediacontroller = new MediaController(this);
				mediacontroller.setAnchorView(livechat_videoView);
				livechat_videoView.setMediaController(mediacontroller);
				// Chooses between playing the saved copy now and downloading it first.
				if (Config.SavedImage(url)) {
					File StorageDir = new File(Environment
							.getExternalStorageDirectory()
							.getAbsolutePath(), "Horo_Cache"
							+ File.separator + "Save");
					// Must match the name doInBackground writes, for example
					// Horo_Cache/Save/<url.hashCode()>.<Config.getMimeType(url)>.
					File MyFile = new File(StorageDir + File.separator
							+ String.valueOf(url.hashCode()) + "."
							+ Config.getMimeType(url));
					Uri videoUri = Uri.parse(MyFile.getPath());
					if (videoUri != null) {
						livechat_videoView.setVideoURI(videoUri);
					}
					// Playback starts only once the player is prepared; an exception from start is
					// printed and ignored.
					livechat_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							try {
								livechat_videoView.requestFocus();
								livechat_videoView.start();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					livechat_videoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mediaPlayer) {
									finish();
								}
							});
					// Checks again on each click, so a file saved since the screen opened only
					// shows R.string.saved_vdo; otherwise a mode 1 download runs and ends with a
					// completion alert.
					btn_save_livechat_vdo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(Config.SavedImage(url)){
								alert.showAlertDialogNoButton(LiveChat_ShowVDO.this, getString(R.string.saved_vdo));
							}else{
								new DownloadFile().execute(url);
							}
						}
					});
				} else {
					// Mode 0 makes onPostExecute play the file once it is written.
					new DownloadFile(0).execute(url);
				}
			}

		} else {
			finish();
		}
	}

	/** 
	 * Background Async Task to download the video 
	 * */ 
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		/**
		 * Created in onPreExecute and read in onPostExecute, which only acts while it is still
		 * showing.
		 */
		private ProgressDialog mProgressDialog;
		/**
		 * Set in doInBackground so onPostExecute can rebuild the file path and rebind the save
		 * button in mode 0.
		 */
		private String murl;
		/**
		 * 1, the no-argument default, ends with a "Download complete." alert; any other value
		 * plays the file instead.
		 */
		int mode=1;
		public DownloadFile(int mode)
		{
			this.mode=mode;
		}
		public DownloadFile()
		{
			
		}
		/** 
		 * Before starting background thread Show Progress Bar Dialog 
		 * */ 
		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(LiveChat_ShowVDO.this);
			mProgressDialog.setMessage("Downloading, Please Wait!");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		} 
		 
		@Override 
		protected String doInBackground(String... params) {
			int count;
			// Stays null when any step throws, which onPostExecute reports as "Retry".
			String ret=null;
			try {
				murl =params[0];
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				// Asks for the body without compression, so the reported length matches the raw
				// bytes counted below.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				Config.LogE(TAG, "file size :"+lenghtOfFile);
				File StorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"Horo_Cache"+File.separator+"Save");
				// mkdirs creates both Horo_Cache and Save when either is absent.
				if(!StorageDir.exists()){
					StorageDir.mkdirs();
				}
				File MyFile = new File(StorageDir
						+ File.separator
						+ String.valueOf(params[0].hashCode()) + "."+Config.getMimeType(params[0]));
				Config.LogE(TAG, "path file :"+MyFile.getPath());
				// The bytes come from url.openStream(), a separate request from the connection
				// that supplied the length.
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(MyFile.getPath());
				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent of the reported length read so far, for example 512000 of 1024000
					// bytes gives 51200000 / 1024000 = 50.
					publishProgress((int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// Registers the saved file with the gallery, with a content type guessed from the
				// URL's file name.
				Config.addImageToGallery(MyFile.getPath(), LiveChat_ShowVDO.this,URLConnection.guessContentTypeFromName(params[0]));
				ret = "ok";
			} 
			catch (Exception e) {
				Config.LogE("Error", e.getMessage());
				e.printStackTrace();
			}
			return ret;
		} 

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			super.onProgressUpdate(progress);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					  mProgressDialog.setProgress(progress[0]);
				}
			});

		} 

		@Override 
		protected void onPostExecute(String ret){
			// A dialog already dismissed, for example by the user, means no alert and no playback.
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
				if(ret==null){
					alert.showAlertDialogNoButton(LiveChat_ShowVDO.this, "Retry");
				}else if(ret.equals("ok")){
					if(mode==1){
						alert.showAlertDialogNoButton(LiveChat_ShowVDO.this, "Download complete.");
					}else{
						File StorageDir = new File(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath(), "Horo_Cache"
								+ File.separator + "Save");
						File MyFile = new File(StorageDir + File.separator
								+ String.valueOf(murl.hashCode()) + "."
								+ Config.getMimeType(murl));
						Uri videoUri = Uri.parse(MyFile.getPath());
						if (videoUri != null) {
							livechat_videoView.setVideoURI(videoUri);
						}
						MediaController mediacontroller = new MediaController(LiveChat_ShowVDO.this);
						mediacontroller.setAnchorView(livechat_videoView);
						livechat_videoView.setMediaController(mediacontroller);
						livechat_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								try {
									livechat_videoView.requestFocus();
									livechat_videoView.start();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
						livechat_videoView
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mediaPlayer) {
										finish();
									}
								});
						// Rebinds the save button to the URL kept in murl, so later clicks check
						// it again or start a mode 1 download.
						btn_save_livechat_vdo.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if(Config.SavedImage(murl)){
									alert.showAlertDialogNoButton(LiveChat_ShowVDO.this, getString(R.string.saved_vdo));
								}else{
									new DownloadFile().execute(murl);
								}
							}
						});
					}
				}
			}
		} 

	}
}
