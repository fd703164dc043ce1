/*
 * Brightness presets keyed by index 0 to 3: thumbnails are previewed with an Android color matrix,
 * while full images go through the native brightnesscontrast action.
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;

import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.utils.BitmapUtils;

import org.json.JSONException;

class BrightnessFilter extends AbstractColorMatrixFilter {

	@Override
	public float getAmount( int index, int max ) {
		// Indexes 0 to 3 map to factors from 0.33 to 1.66; max is ignored, and any other index
		// yields 0, which darkens the preview to black.
		float f = 0;
		switch ( index ) {
			case 0:
				f = 0.33f;
				break;
			case 1:
				f = 0.77f;
				break;
			case 2:
				f = 1.21f;
				break;
			case 3:
				f = 1.66f;
				break;
		}
		return f;
	}

	@Override
	protected float[] getArray( float v ) {
		// Scales R, G and B by v and keeps alpha; with v = 0.77 a channel value of 200 becomes
		// 154.
		return new float[] { 	v, 0, 0, 0, 0, 
								0, v, 0, 0, 0, 
								0, 0, v, 0, 0, 
								0, 0, 0, 1, 0 };
	}
	
	@Override
	public Bitmap getThumbnail( int index, int max, Bitmap source, int thumbWidth, int thumbHeight, int borderColor ) {
		float k = getAmount( index, max );
		ColorMatrixColorFilter filter = apply( k );
		return BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, filter, borderColor );
	}

	@Override
	public Bitmap execute( Bitmap source, int index, int max ) {
		
		Action action = new Action( "brightnesscontrast" );
		// Contrast is held at 1 so only brightness changes.
		action.setValue( "contrastvalue", 1 );	// contrast
		action.setValue( "brightnessvalue", getAmount( index, max ) );	// brightness
		
		Bitmap dest = source;
		// On JSONException the source bitmap is returned unchanged.
		try {
			dest = NativeFilterProxy.executeAction( action, source );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return dest;
	}
	
}
