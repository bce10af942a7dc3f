package com.evridex.sopharmahealth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapUtil {

	/**
	 * Decodes the stream; null when it holds no image.
	 */
	public static Bitmap loadBitmap(InputStream in) {
		return BitmapFactory.decodeStream(in);
	}
}
