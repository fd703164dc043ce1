/*
 * Contrast presets keyed by index 0 to 3, used both for a color-matrix thumbnail preview and for
 * the native brightnesscontrast action with brightness held at 1.
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;

import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.utils.BitmapUtils;

import org.json.JSONException;

class ContrastFilter extends AbstractColorMatrixFilter {

	@Override
	public Bitmap getThumbnail( int index, int max, Bitmap source, int thumbWidth, int thumbHeight, int borderColor ) {
		float k = getAmount( index, max );
		ColorMatrixColorFilter filter = apply( k );
		return BitmapUtils.createThumbnail( source, thumbWidth, thumbHeight, filter, borderColor );		
	}

	@Override
	public Bitmap execute( Bitmap source, int index, int max ) {
		
		Action action = new Action( "brightnesscontrast" );
		action.setValue( "brightnessvalue", 1 );	// brightness
		action.setValue( "contrastvalue", getAmount( index, max ) );	// contrast
		
		Bitmap dest = source;
		// If the action throws JSONException, the untouched source is returned.
		try {
			dest = NativeFilterProxy.executeAction( action, source );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return dest;
	}
	@Override
	public float getAmount( int index, int max ) {
		// Factors run from 0.66 to 1.32, none exactly neutral; max is ignored and an unknown index
		// gives 0.
		float f = 0;
		switch ( index ) {
			case 0:
				f = 0.66f;
				break;
			case 1:
				f = 0.88f;
				break;
			case 2:
				f = 1.1f;
				break;
			case 3:
				f = 1.32f;
				break;
		}
		return f;
	}

	@Override
	protected float[] getArray( float contrast ) {
		// The offset keeps mid-gray fixed: with contrast 0.66, mul = 128 × 0.34 = 43.52, so 128
		// stays 128 while 200 becomes 200 × 0.66 + 43.52 = 175.52.
		float mul = 128 * (1-contrast);
		float[] array = new float[] { 	contrast, 		0, 				0, 				0, 		mul, 
										0, 				contrast, 		0, 				0, 		mul, 
										0, 				0, 				contrast, 		0, 		mul, 
										0, 				0, 				0, 				1, 		0 };
		return array;
	}

}
