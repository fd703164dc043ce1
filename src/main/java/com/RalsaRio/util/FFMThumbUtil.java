/*
 * Abstract over three bitmap generators, each taking a context and a file path. getAPI returns a
 * new FFMThumbUtil5 from SDK level 5 upward and a new FFMThumbUtil4 below that, on every call.
 */
package com.RalsaRio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Thumbnail generators; getAPI picks the one the phone's SDK level supports.
 */
public abstract class FFMThumbUtil {

	public abstract Bitmap generateThumbNail(Context context, String path);

	public abstract Bitmap generateSnapShot(Context context, String path);

	public abstract Bitmap generateMediumSnapshot(Context context, String path);

	public static FFMThumbUtil getAPI() {
		if (Build.VERSION.SDK_INT >= 5)
			return new FFMThumbUtil5();
		return new FFMThumbUtil4();
	}
}
