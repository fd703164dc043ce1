/*
 * Stand-in for the image editor SDK's thumbnail filter interface (Aviary's library.filters).
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

public interface IThumbnailIndexFilter {
	/**
	 * A thumbWidth x thumbHeight preview of preset number index, framed in borderColor.
	 */
	Bitmap getThumbnail(int index, int max, Bitmap source, int thumbWidth, int thumbHeight, int borderColor);
}
