/*
 * Forwards at once to ManagePhotos with the manage flag and the all-images title, then finishes,
 * so the launcher doesn't stay on the back stack.
 */
package com.RalsaRio.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the phone gallery in manage mode.
 */
public class GalleryLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, ManagePhotos.class);
		intent.putExtra("manage", ManagePhotos.MANAGE_PHOTO);
		intent.putExtra("windowTitle", getString(R.string.all_images));
		startActivity(intent);
		finish();
	}
}
