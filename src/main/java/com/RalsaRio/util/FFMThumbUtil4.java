/*
 * FFMThumbUtil variant whose three generators all return null, so callers of this one get no
 * bitmap and must handle null.
 */
package com.RalsaRio.util;

import android.content.Context;
import android.graphics.Bitmap;

public class FFMThumbUtil4 extends FFMThumbUtil {

	@Override
	public Bitmap generateThumbNail(Context context, String path) {
		return null;
	}

	@Override
	public Bitmap generateSnapShot(Context context, String path) {
		return null;
	}

	@Override
	public Bitmap generateMediumSnapshot(Context context, String path) {
		return null;
	}

}
