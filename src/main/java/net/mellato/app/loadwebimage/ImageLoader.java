package net.mellato.app.loadwebimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import net.mellato.app.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows web images in ImageViews. A bitmap is taken from the memory cache, else from the file
 * cache (the app's cache dir), else downloaded there, off the UI thread; it is set on the UI
 * thread only if the view still wants that url (list rows are reused). The memory cache, the
 * thread pool and the view-to-url map are shared by every loader, since screens make a new loader
 * for each list refresh.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	// Images are decoded at no less than this size, in pixels.
	private static final int REQUIRED_SIZE = 512;

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5);

	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "loadwebimage");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** Without a placeholder the view keeps what it shows until the image is there. */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 0);
	}

	/** placeholderRes is shown while loading and when the image cannot be had. */
	public void DisplayImage(String url, ImageView imageView, int placeholderRes) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (placeholderRes != 0) {
			imageView.setImageResource(placeholderRes);
		}
		executorService.submit(new PhotoLoader(url, imageView, placeholderRes));
	}

	/** Empties the memory cache and the file cache. */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap b = decodeFile(f);
		if (b != null) {
			return b;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Config.LogE(TAG, url + " status " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
				is.close();
			}
			return decodeFile(f);
		} catch (IOException e) {
			Config.LogE(TAG, url + " : " + e);
			// A partly written file would be decoded as a cut image next time.
			f.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private Bitmap decodeFile(File f) {
		if (!f.exists()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		o.inSampleSize = Config.calculateInSampleSize(o, REQUIRED_SIZE, REQUIRED_SIZE);
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(f.getPath(), o);
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final int placeholderRes;

		PhotoLoader(String url, ImageView imageView, int placeholderRes) {
			this.url = url;
			this.imageView = imageView;
			this.placeholderRes = placeholderRes;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}
			final Bitmap bmp = getBitmap(url);
			if (bmp != null) {
				memoryCache.put(url, bmp);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (imageViewReused(url, imageView)) {
						return;
					}
					if (bmp != null) {
						imageView.setImageBitmap(bmp);
					} else if (placeholderRes != 0) {
						imageView.setImageResource(placeholderRes);
					}
				}
			});
		}
	}
}
