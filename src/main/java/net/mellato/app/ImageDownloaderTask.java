/*
 * Fetches one image off the UI thread. doInBackground downloads and decodes the URL passed to
 * execute, and onPostExecute then sets the bitmap on the ImageView, which is held only weakly.
 */
package net.mellato.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the URL it is executed with and shows it in the view, if the view is
 * still there. A failed download leaves the view as it is.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Weak so that a pending download does not keep a closed screen's view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;

	public ImageDownloaderTask(ImageView imageView, Context context) {
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 is treated as failure and yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Config.LogE("ImageDownloaderTask", params[0] + " status " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream gives null for data that is not an image; onPostExecute ignores
				// that too.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Config.LogE("ImageDownloaderTask", params[0] + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap or a cancelled task leaves the view unchanged.
		if (isCancelled() || bitmap == null) {
			return;
		}
		ImageView imageView = imageViewReference.get();
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
