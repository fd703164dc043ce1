/*
 * Four rotation presets, where index 0 to 3 means 0, 90, 180 or 270 degrees: thumbnails rotate
 * through BitmapUtils and full images through the native rotate90 action.
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.utils.BitmapUtils;
import com.aviary.android.feather.library.utils.BitmapUtils.ROTATION;

import org.json.JSONException;

class RotateFilter implements IFilter, IThumbnailIndexFilter {

	@Override
	public Bitmap getThumbnail( int index, int max, Bitmap source, int thumbWidth, int thumbHeight, int borderColor ) {
		Bitmap bitmap = null;

		// Indexes outside 0 to 3 return null.
		switch ( index ) {
			case 0:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, ROTATION.ROTATE_NULL, borderColor );
				break;
			case 1:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, ROTATION.ROTATE_90, borderColor );
				break;
			case 2:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, ROTATION.ROTATE_180, borderColor );
				break;
			case 3:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, ROTATION.ROTATE_270, borderColor );
				break;
		}

		return bitmap;
	}
	
	@Override
	public Bitmap execute( Bitmap source, int index, int max ) {
		
		Action action = new Action( "rotate90" );
		// The angle is index × 90, so index 3 sends 270; the index is passed through without
		// clamping.
		action.setValue( "angle", index * 90 );
		
		Bitmap dest = source;
		// A JSONException is logged and the source is returned unrotated.
		try {
			dest = NativeFilterProxy.executeAction( action, source );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return dest;
	}
	
}
