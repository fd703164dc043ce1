/*
 * A LinearLayout that can be handed a popup through setViewObj; once set, the first touch-down it
 * receives dismisses that popup and consumes the event, while other touches pass through
 * unhandled. Both constructors install the same listener, so this holds whether the view is built
 * in code or inflated from XML.
 */
package com.RalsaRio.quickaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ContainedGridView extends LinearLayout {

	/**
	 * Held as Object but cast to CustomPopupWindow on touch-down, so any other type set here
	 * throws ClassCastException at the next press.
	 */
	private Object _viewobj = null;

	public ContainedGridView(Context context) {
		super(context);
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				if (_viewobj != null) {
					final int action = ev.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						((CustomPopupWindow) _viewobj).dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	public ContainedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				if (_viewobj != null) {
					final int action = ev.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						((CustomPopupWindow) _viewobj).dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	public Object getViewObj() {
		return _viewobj;
	}

	public void setViewObj(Object obj) {
		_viewobj = obj;
	}
}
