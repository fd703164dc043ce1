/*
 * Fetches ready-made thumbnails from the MediaStore by row id rather than decoding files: micro
 * thumbnails for images, and micro and mini thumbnails for videos.
 */
package com.RalsaRio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class FFMThumbUtil5 extends FFMThumbUtil{

	@Override
	public Bitmap generateThumbNail(Context context, String id) {
		// The string must hold a decimal MediaStore image id; Integer.parseInt throws
		// NumberFormatException for anything else.
		return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                Integer.parseInt(id),
                MediaStore.Images.Thumbnails.MICRO_KIND, null );
	}

	@Override
	public Bitmap generateSnapShot(Context context, String path) {
		// The path argument is parsed as a video id, not read as a file path.
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                Integer.parseInt(path),
                MediaStore.Video.Thumbnails.MICRO_KIND, null );
	}

	@Override
	public Bitmap generateMediumSnapshot(Context context, String path) {
		// MINI_KIND yields a larger thumbnail than the MICRO_KIND used by generateSnapShot.
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
               Integer.parseInt(path),
               MediaStore.Video.Thumbnails.MINI_KIND, null );
	}

}
