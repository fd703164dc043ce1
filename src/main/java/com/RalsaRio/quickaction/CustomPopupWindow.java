/*
 * Wraps one FFMPopupWindow made from the anchor's context and keeps the view given to
 * setContentView. preShow sets the window to wrap its content, take focus and touches, and show no
 * background, then attaches the root again. It throws if setContentView hasn't been called first.
 * dismiss and the dismiss listener go straight to the window.
 */
package com.RalsaRio.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Base of the app's popups: a content view shown in an FFMPopupWindow near an anchor view.
 * Subclasses call preShow() and then window.showAtLocation().
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected final FFMPopupWindow window;
	protected final WindowManager windowManager;
	private View root;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new FFMPopupWindow(anchor.getContext());
		this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * A touch outside the popup dismisses it.
	 */
	protected void preShow() {
		if (root == null)
			throw new IllegalStateException("setContentView was not called");
		// Colour 0 is fully transparent, so only the content view's own drawing shows.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setOnDismissListener(FFMPopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void dismiss() {
		window.dismiss();
	}
}
