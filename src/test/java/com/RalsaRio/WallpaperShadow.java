/*
 * Replaces WallpaperManager.setBitmap in tests with a method that only stores the given bitmap, so
 * assertions can read what the app set.
 */
package com.RalsaRio;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's wallpaper service for tests: Robolectric 4.18.1's own WallpaperManager shadow needs
 * an SDK 36 class and can't load on SDK 35. Keeps the bitmap the app sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
	/**
	 * Static and never cleared here, so it holds the latest bitmap set by any test.
	 */
	public static Bitmap wallpaper;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}
}
