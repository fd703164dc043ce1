/*
 * Stand-in for the image editor SDK's filter interface (Aviary's library.filters).
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

public interface IFilter {
	/**
	 * A new bitmap: the source with the filter's preset number index applied.
	 */
	Bitmap execute(Bitmap source, int index, int max);
}
