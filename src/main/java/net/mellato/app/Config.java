package net.mellato.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide state and small helpers, all static. Times are stored as "yyyy-MM-dd HH:mm:ss" (the
 * server's create_time form too), so comparing two stored times as text orders them by time.
 */
public class Config {
	/** Set by the member and fortune-teller menus once they log in. */
	public static SmackClient msmack;
	/** Bare JID of the peer whose LiveChat is open, "" when none. */
	public static String LiveChat_User = "";

	/** Form of every stored time (chat created_at, server create_time). */
	static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// android.util.Log throws on a null message, so null is logged as "null".
	public static void LogD(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** Now, in the stored form. Locale.US keeps Western digits and the Gregorian year. */
	public static String getDateTime() {
		return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * A stored time as "yyyy/MM/dd HH:mm", e.g. "2016-03-05 14:07:59" gives "2016/03/05 14:07".
	 * Text that is not a stored time is returned as it is.
	 */
	public static String getDateTimeShow(String datetime) {
		if (datetime == null) {
			return "";
		}
		try {
			Date date = new SimpleDateFormat(DATETIME_FORMAT, Locale.US).parse(datetime);
			return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return datetime;
		}
	}

	/** The file extension of the url, e.g. "mp4" for "http://h/file/a.mp4"; "" when it has none. */
	public static String getMimeType(String url) {
		return MimeTypeMap.getFileExtensionFromUrl(url);
	}

	/** True when the file of url has been saved to Horo_Cache/Save/<url.hashCode()>.<ext>. */
	public static boolean SavedImage(String url) {
		File StorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
				"Horo_Cache" + File.separator + "Save");
		File MyFile = new File(StorageDir + File.separator + String.valueOf(url.hashCode()) + "."
				+ getMimeType(url));
		return MyFile.exists();
	}

	/** Registers a saved file with the media store; videos go to the video table. */
	public static void addImageToGallery(String filePath, Context context, String mime) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.MediaColumns.DATA, filePath);
		Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (mime != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			if (mime.startsWith("video/")) {
				table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
		}
		context.getContentResolver().insert(table, values);
	}

	/** Largest power of two that keeps both sides of the decoded image at least reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/** Scales photo to newHeight dp high, keeping its aspect ratio. */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
		final float densityMultiplier = context.getResources().getDisplayMetrics().density;
		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));
		return Bitmap.createScaledBitmap(photo, w, h, true);
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
