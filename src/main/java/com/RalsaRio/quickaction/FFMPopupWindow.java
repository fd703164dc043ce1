/*
 * Adds nothing to PopupWindow; it gives the app's popups a type of their own.
 */
package com.RalsaRio.quickaction;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * The popup window behind every CustomPopupWindow; callers name its OnDismissListener.
 */
public class FFMPopupWindow extends PopupWindow {

	public FFMPopupWindow(Context context) {
		super(context);
	}
}
