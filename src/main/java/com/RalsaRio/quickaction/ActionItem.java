/*
 * Plain mutable holder with no checks; any field may be null, and selected is a Boolean so it has
 * three states: unset, true and false.
 */
package com.RalsaRio.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a ChatQuickAction: title, icon, click listener and whether it shows selected.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;
	private Boolean selected = null;

	public void setTitle(String title) { this.title = title; }
	public String getTitle() { return title; }
	public void setIcon(Drawable icon) { this.icon = icon; }
	public Drawable getIcon() { return icon; }
	public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }
	public View.OnClickListener getListener() { return listener; }
	public void setSelected(Boolean selected) { this.selected = selected; }
	/**
	 * Null until setSelected is called.
	 */
	public Boolean getSelected() { return selected; }
}
