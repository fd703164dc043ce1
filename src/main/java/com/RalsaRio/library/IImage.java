/*
 * Gives callers a picture's full-size content URI and a downscaled preview bitmap.
 */
package com.RalsaRio.library;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture of the media store.
 */
public interface IImage {
	public Uri fullSizeImageUri();

	/**
	 * A small bitmap of the picture, or null when it can't be decoded.
	 */
	public Bitmap miniThumbBitmap();
}
