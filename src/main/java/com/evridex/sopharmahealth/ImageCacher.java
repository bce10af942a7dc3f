/*
 * Caches remote images in two tiers: an in-memory LruCache and PNG files in a disk directory.
 * initCache must run first, because every static field the instance methods use is set there.
 * getBitmap looks in memory, then on disk, then downloads. A successful download is written to
 * both tiers. A disk hit is returned but is not copied into memory.
 */
package com.evridex.sopharmahealth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.evridex.sopharmahealth.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCacher {
	public static final String TAG = ImageCacher.class.getSimpleName();
	private static DefaultHttpClient httpClient;
	private static File cacheDir;
	private static LinkedList<String> hardCacheList;
	private static LinkedList<String> softCacheList;
	private static LruCache<String, Bitmap> softCache;
	/**
	 * One eighth of the maximum heap, in kilobytes, to match sizeOf; for example, a 64 MB heap
	 * gives 65536 / 8 = 8192 KB.
	 */
	private static final int SOFT_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

	public static void initCache(Context ctx) {
		httpClient = new DefaultHttpClient();
		hardCacheList = new LinkedList<String>();
		softCacheList = new LinkedList<String>();
		try {
			// Any exception from getDiskCacheDir, such as a null external cache dir, falls through
			// to the app files directory.
			cacheDir = getDiskCacheDir(ctx);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		} catch (Exception e) {
			// cache dir unavailable, use app files dir
			cacheDir = ctx.getFilesDir();
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}
		softCache = new LruCache<String, Bitmap>(SOFT_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry in kilobytes, so eviction happens when the total bitmap bytes
				// exceed SOFT_CACHE_SIZE KB.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	private static File getDiskCacheDir(Context context) {
		final String cachePath;
		// Prefers the external cache when media is mounted or storage is built in, and otherwise
		// uses internal cache storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + "Zdrave");
	}

	private Bitmap getBitmapFromHardCache(String url) throws IOException {
		File image = new File(cacheDir, parseName(url));
		Bitmap bmp = null;
		if (image.exists()) {
			bmp = BitmapFactory.decodeFile(image.getPath());
		}
		return bmp;
	}

	private String parseName(String url) {
		String split[] = TextUtils.split(url, "/");

		return split[split.length - 1];
	}

	private void addBitmapToHardCache(String url, Bitmap bitmap)
			throws IOException {
		// Skips the disk write for URLs already recorded during this process.
		if (!hardCacheList.contains(url)) {
			hardCacheList.add(url);
			writeFile(url, bitmap);
		}
	}

	private void addBitmapToSoftCache(String url, Bitmap bitmap) {
		// put again after the cache has evicted it
		softCache.put(url, bitmap);
		if (!softCacheList.contains(url)) {
			softCacheList.add(url);
		}
	}

	private Bitmap getBitmapFromSoftCache(String url) {
		return softCache.get(url);
	}

	public Bitmap getBitmap(String url) {
		Bitmap bmp = getBitmapFromSoftCache(url);
		if (bmp == null) {
			try {
				bmp = getBitmapFromHardCache(url);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			if (bmp == null) {
				bmp = downloadImage(url);
			}
		}
		return bmp;
	}

	public Bitmap downloadImage(String _url) {
		URL url;
		HttpURLConnection urlConn = null;
		Bitmap bmp = null;
		try {
			url = new URL(_url);
			urlConn = (HttpURLConnection) url.openConnection();
			// With redirects off, a 3xx reply gives no bitmap and the method returns null.
			urlConn.setInstanceFollowRedirects(false);
			switch (urlConn.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				bmp = BitmapUtil.loadBitmap(urlConn.getInputStream());
				if (bmp != null) {
					addBitmapToHardCache(_url, bmp);
					addBitmapToSoftCache(_url, bmp);
				}
			default:
			}

		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}
		return bmp;

	}

	private void writeFile(String url, Bitmap bmp) {
		String name = parseName(url);
		File file = new File(cacheDir, name);
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 80 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Removes the partly written file so a later disk lookup cannot decode a truncated
			// image.
			file.delete();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
	}
}
