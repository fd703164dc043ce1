/*
 * Stand-in for the image editor program (Aviary's FeatherActivity), which can't be had here: it
 * hands back the picture it was given, unchanged, with RESULT_OK.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.setData(getIntent().getData());
		setResult(RESULT_OK, result);
		finish();
	}
}
