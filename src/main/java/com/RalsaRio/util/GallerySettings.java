/*
 * Shows the preference screen inflated from the gallery_preferences XML resource; the chosen
 * values go to the default shared preferences.
 */
package com.RalsaRio.util;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.RalsaRio.gallery.R;

/**
 * The slideshow settings PhotoPlayer reads: interval and transition.
 */
public class GallerySettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gallery_preferences);
	}
}
