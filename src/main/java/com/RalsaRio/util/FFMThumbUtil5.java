package com.RalsaRio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class FFMThumbUtil5 extends FFMThumbUtil{

	/**
	 * The string is parsed as a media row id, not a file path; a null or non-numeric value throws
	 * NumberFormatException.
	 */
	@Override
	public Bitmap generateThumbNail(Context context, String id) {
		Bitmap b = null;
		 b = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                Integer.parseInt(id),
                MediaStore.Images.Thumbnails.MICRO_KIND, null );
		 return b;
	}

	@Override
	public Bitmap generateSnapShot(Context context, String path) {
		Bitmap b = null;
		 // Snapshot uses the video micro size; the medium variant below asks for the larger mini
		 // size.
		 b = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                Integer.parseInt(path),
                MediaStore.Video.Thumbnails.MICRO_KIND, null );
		 return b;
	}

	@Override
	public Bitmap generateMediumSnapshot(Context context, String path) {
		Bitmap b = null;
		 b = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
               Integer.parseInt(path),
               MediaStore.Video.Thumbnails.MINI_KIND, null );
		 return b;
	}

}
