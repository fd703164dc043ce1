/*
 * Stand-in for the image editor SDK's colour matrix filter base (Aviary's library.filters).
 */
package com.aviary.android.feather.library.filters;

import android.graphics.ColorMatrixColorFilter;

public abstract class AbstractColorMatrixFilter implements IFilter, IThumbnailIndexFilter {

	public abstract float getAmount(int index, int max);

	/**
	 * The 4x5 colour matrix for the amount v.
	 */
	protected abstract float[] getArray(float v);

	public ColorMatrixColorFilter apply(float v) {
		return new ColorMatrixColorFilter(getArray(v));
	}
}
