/*
 * Builds a ChatQuickAction on a ContainedGridView in a bare activity, with two action items, and
 * checks what show() puts on screen. It checks the title, one row per item in tracks, the selected
 * item's background, the item click, and where and with which animation the window opens. The blog
 * item's icon is replaced by the user's saved logo image. Finally it shows that a touch dispatched
 * to the grid view closes the popup while the action is attached to it.
 */
package com.RalsaRio.quickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalsaRio.FFMHttpUtil;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickActionTest {

	/**
	 * Every item gets the same green ColorDrawable icon, so an icon that becomes a BitmapDrawable
	 * was replaced by the action.
	 */
	private static ActionItem item(String title, View.OnClickListener listener) {
		ActionItem item = new ActionItem();
		item.setTitle(title);
		item.setIcon(new ColorDrawable(0xff00ff00));
		item.setOnClickListener(listener);
		return item;
	}

	@Test
	public void showsTitledItemsWithTheSelectedLookAndTheUsersBlogLogo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContainedGridView anchor = new ContainedGridView(activity);
		activity.setContentView(anchor);
		ByteArrayOutputStream logo = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, logo);
		// Saved as logo_7.jpg, matching the user id 7 set below, so the blog item shows this file
		// as its icon.
		FFMHttpUtil.saveFileToPhone(activity, logo.toByteArray(), "logo_7.jpg");
		// An array, so the anonymous listener can record the click.
		final boolean[] clicked = { false };

		ChatQuickAction action = new ChatQuickAction(anchor);
		action.setMainTitle("Pick");
		action.setUserId("7");
		action.setImgCache(FFMImgCache.getInstance());
		action.addActionItem(item("blog", null));
		ActionItem chosen = item("share", new View.OnClickListener() {
			public void onClick(View v) {
				clicked[0] = true;
			}
		});
		// The selected item gets the action_item_btn_sel background and the other item gets
		// action_item_btn.
		chosen.setSelected(true);
		action.addActionItem(chosen);
		// This x position passes straight into the window's layout params.
		action.setDisplayPosX(5);
		action.setAnimStyle(ChatQuickAction.ANIM_GROW_FROM_RIGHT);
		action.show();

		assertTrue(action.window.isShowing());
		View root = action.window.getContentView();
		assertEquals("Pick", ((TextView) root.findViewById(R.id.mainTitle)).getText().toString());
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		LinearLayout blog = (LinearLayout) tracks.getChildAt(0);
		assertTrue(((ImageView) blog.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.action_item_btn, shadowOf(blog.getBackground()).getCreatedFromResId());
		LinearLayout share = (LinearLayout) tracks.getChildAt(1);
		assertTrue(((ImageView) share.findViewById(R.id.icon)).getDrawable() instanceof ColorDrawable);
		assertEquals(R.drawable.action_item_btn_sel, shadowOf(share.getBackground()).getCreatedFromResId());
		share.performClick();
		assertTrue(clicked[0]);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getRootView().getLayoutParams();
		assertEquals(5, params.x);
		// no room above an anchor at the top of the screen: it opens below it, with the PopDown style
		int[] at = new int[2];
		anchor.getLocationOnScreen(at);
		// The window's top sits at the anchor's bottom edge on screen.
		assertEquals(at[1] + anchor.getHeight(), params.y);
		assertEquals(R.style.Animations_PopDownMenu_Right, action.window.getAnimationStyle());

		// With the action attached, a touch on the grid dismisses the popup and is consumed; once
		// detached, the same touch is not consumed.
		anchor.setViewObj(action);
		assertTrue(anchor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertFalse(action.window.isShowing());
		anchor.setViewObj(null);
		assertFalse(anchor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}
}
