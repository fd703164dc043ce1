/*
 * Four flip presets keyed by index: 0 none, 1 horizontal, 2 vertical, 3 both. Thumbnails are
 * flipped in Java through BitmapUtils, while full images go through the native flip action with
 * matching flags; flip is a direct BitmapUtils wrapper that neither path uses.
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.utils.BitmapUtils;
import com.aviary.android.feather.library.utils.BitmapUtils.FLIP_MODE;

import org.json.JSONException;

class FlipFilter implements IFilter, IThumbnailIndexFilter {

	public Bitmap flip( Bitmap src, FLIP_MODE type ) {
		return BitmapUtils.flip( src, type );
	}

	@Override
	public Bitmap getThumbnail( int index, int max, Bitmap source, int thumbWidth, int thumbHeight, int borderColor ) {
		// An index outside 0 to 3 leaves bitmap null, so the caller gets no thumbnail.
		Bitmap bitmap = null;

		switch ( index ) {
			case 0:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, FLIP_MODE.None, borderColor );
				break;
			case 1:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, FLIP_MODE.Horizontal, borderColor );
				break;
			case 2:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, FLIP_MODE.Vertical, borderColor );
				break;
			case 3:
				bitmap = BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, FLIP_MODE.HorizontalVertical, borderColor );
				break;
		}

		return bitmap;
	}

	@Override
	public Bitmap execute( Bitmap source, int index, int max ) {
		
		Action action = new Action( "flip" );
		// Both flags start false, so index 0 or any unlisted index sends a flip action that
		// changes nothing.
		action.setValue( "horizontal", false );
		action.setValue( "vertical", false );
		
		
		switch( index ){
			case 1:
				action.setValue( "horizontal", true );
				break;
			case 2:
				action.setValue( "vertical", true );
				break;
			case 3:
				action.setValue( "horizontal", true );
				action.setValue( "vertical", true );
				break;
		}
		
		Bitmap dest = source;
		// A JSONException is logged and the source is returned unflipped.
		try {
			dest = NativeFilterProxy.executeAction( action, source );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return dest;
	}
	
}
