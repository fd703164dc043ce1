/*
 * Stand-in for the image editor SDK's bridge to its native engine (Aviary's Moa, whose libraries
 * can't be had): does what the engine does for the actions the filters send, in Java, on a copy
 * of the bitmap.
 */
package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.utils.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeFilterProxy {

	public static Bitmap executeAction(Action action, Bitmap source) throws JSONException {
		JSONObject json = action.toJSON();
		String name = json.getString("name");
		JSONObject values = json.getJSONObject("values");
		if (name.equals("brightnesscontrast")) {
			// brightness scales each channel, then contrast scales it around mid-grey
			float b = (float) values.getDouble("brightnessvalue");
			float c = (float) values.getDouble("contrastvalue");
			float k = b * c;
			float offset = 128 * (1 - c);
			return BitmapUtils.applyColorMatrix(source, new float[] {
					k, 0, 0, 0, offset,
					0, k, 0, 0, offset,
					0, 0, k, 0, offset,
					0, 0, 0, 1, 0 });
		}
		if (name.equals("flip"))
			return BitmapUtils.transform(source, values.getBoolean("horizontal"), values.getBoolean("vertical"), 0);
		if (name.equals("rotate90"))
			return BitmapUtils.transform(source, false, false, values.getInt("angle") / 90);
		throw new JSONException("unknown action " + name);
	}
}
