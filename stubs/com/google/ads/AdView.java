/*
 * Stand-in for the ad service's banner view (com.google.ads): an empty view, no ad is fetched.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	/**
	 * Without an ad the banner takes no room.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	/**
	 * The stand-in shows no ad: the view stays empty.
	 */
	public void loadAd(AdRequest request) {
	}
}
