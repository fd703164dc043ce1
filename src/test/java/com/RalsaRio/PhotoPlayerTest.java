/*
 * Drives PhotoPlayer over three photos in the shadow media store. It covers paging by fling, the
 * timed panels, the slideshow and its interval setting, and the panel and menu actions: wallpaper,
 * share, delete, rotate and edit. Time moves only through advance, which runs the main looper's
 * delayed tasks, so timers are checked to the second. WallpaperShadow captures the bitmap set as
 * wallpaper. The title shows the window title and the position, such as All Images (2 / 3), and
 * the tests follow the viewer by it.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.RalsaRio.gallery.R;
import com.RalsaRio.util.GallerySettings;
import com.aviary.android.feather.FeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class PhotoPlayerTest {
	private Context app;
	/** newest first, as the viewer lists them */
	private Uri[] photos = new Uri[3];

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestPhotos.registerMediaStore();
		// Photos are added from index 2 down to 0, so photos[0] is the newest and comes first.
		// Widths 60, 61 and 62 tell them apart, and the rotate test relies on the 62-pixel width
		// of photos[2].
		for (int i = 2; i >= 0; i--)
			photos[i] = TestPhotos.addPhoto("photo" + i, 60 + i, 40, 0xff102030 * (i + 1));
	}

	/**
	 * windowTitle becomes the first part of the title text, and pos is the zero-based start shown
	 * as pos + 1.
	 */
	private PhotoPlayer open(int pos, int mode) throws Exception {
		Intent intent = new Intent(app, PhotoPlayer.class);
		intent.putExtra("volume", "external");
		intent.putExtra("windowTitle", "All Images");
		intent.putExtra("pos", pos);
		intent.putExtra("mode", mode);
		intent.setData(photos[pos]);
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
		TestPhotos.settle();
		return player;
	}

	private static String title(PhotoPlayer player) {
		return ((TextView) player.findViewById(R.id.flippertitle)).getText().toString();
	}

	private static void fling(PhotoPlayer player, float fromX, float toX) {
		// Velocity is ten times the distance moved. A fling from 300 to 100 is therefore a fast
		// leftward fling, which goes to the next photo; 100 to 300 goes back.
		player.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0), (toX - fromX) * 10, 0);
	}

	private static void advance(long ms) {
		// idleFor runs every task posted to the main looper that falls due within ms of simulated
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ViewGroup quickActionItems() {
		// The quick-action popup holds its choices under R.id.tracks, in the order shown.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
	}

	@Test
	public void swipesMoveThroughThePhotosAndStopAtTheEnds() throws Exception {
		PhotoPlayer player = open(0, PhotoPlayer.MODE_NORMAL);
		assertEquals("All Images (1 / 3)", title(player));
		fling(player, 300, 100);
		assertEquals("All Images (2 / 3)", title(player));
		assertEquals(photos[1], player._photouri);
		// The second fling back is refused at the first photo with a toast. Three forward flings
		// from the first photo overshoot the last once, and that fling is refused the same way.
		fling(player, 100, 300);
		fling(player, 100, 300);
		assertEquals("All Images (1 / 3)", title(player));
		assertEquals("No more picture to show", ShadowToast.getTextOfLatestToast());
		fling(player, 300, 100);
		fling(player, 300, 100);
		fling(player, 300, 100);
		assertEquals("All Images (3 / 3)", title(player));
		assertEquals("No more picture to show", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapShowsThePanelsWhichHideAfterSevenSeconds() throws Exception {
		PhotoPlayer player = open(0, PhotoPlayer.MODE_NORMAL);
		View titleBar = player.findViewById(R.id.player_title_bar);
		// The panels hide 7 seconds after the viewer opens. A tap shows them again and restarts
		// the 7 seconds, so they are still up at 6 s and gone at 7 s.
		advance(7000);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
		player.onSingleTapUp(null);
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.flipper_action_panel).getVisibility());
		advance(6000);
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		advance(1000);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
	}

	@Test
	public void settingsFromTheMenuSetTheSlideshowInterval() throws Exception {
		PhotoPlayer player = open(0, PhotoPlayer.MODE_NORMAL);
		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(1)).click();
		Intent settings = shadowOf(player).getNextStartedActivity();
		assertEquals(GallerySettings.class.getName(), settings.getComponent().getClassName());

		GallerySettings screen = Robolectric.buildActivity(GallerySettings.class, settings).setup().get();
		ListPreference interval = (ListPreference) screen.findPreference("pref_gallery_slideshow_interval_key");
		ListPreference transition = (ListPreference) screen.findPreference("pref_gallery_slideshow_transition_key");
		assertEquals(4, transition.getEntries().length);
		// With interval "1" and transition "0", the slideshow moves one photo per 3 seconds of
		// simulated time.
		interval.setValue("1");
		transition.setValue("0");

		PhotoPlayer show = open(0, PhotoPlayer.MODE_SLIDESHOW);
		assertEquals("All Images (1 / 3)", title(show));
		advance(3000);
		assertEquals("All Images (2 / 3)", title(show));
		advance(3000);
		assertEquals("All Images (3 / 3)", title(show));
	}

	@Test
	public void slideshowFromThePanelOrMenuEndsOnTapFlingOrBack() throws Exception {
		PhotoPlayer player = open(0, PhotoPlayer.MODE_NORMAL);
		// Starting the slideshow from the panel moves on at once, from 1 to 2. A tap then ends it,
		// so 20 seconds bring no change.
		player.findViewById(R.id.start_slide_show).performClick();
		assertEquals("All Images (2 / 3)", title(player));
		player.onSingleTapUp(null);
		advance(20000);
		assertEquals("All Images (2 / 3)", title(player));

		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		assertEquals("All Images (3 / 3)", title(player));
		fling(player, 100, 300);
		assertEquals("All Images (2 / 3)", title(player));
		advance(20000);
		assertEquals("All Images (2 / 3)", title(player));

		player.findViewById(R.id.start_slide_show).performClick();
		// Back during a slideshow closes the viewer.
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}

	@Test
	public void setAsWallpaper() throws Exception {
		PhotoPlayer player = open(1, PhotoPlayer.MODE_NORMAL);
		// The field is cleared first so that the bitmap checked must come from this click; its
		// height must equal FFMImgCache.screenHeight.
		WallpaperShadow.wallpaper = null;
		player.findViewById(R.id.setas).performClick();
		assertEquals(FFMImgCache.screenHeight, WallpaperShadow.wallpaper.getHeight());
		assertEquals("Your Wallpaper has been set.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareGoesToTheMessagingAppOrOffersTheStore() throws Exception {
		PhotoPlayer player = open(1, PhotoPlayer.MODE_NORMAL);
		player.findViewById(R.id.share).performClick();
		// With no messaging app installed, share shows a dialog. Accepting it opens the store
		// search for that app and closes the viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhotos.settle();
		Intent store = shadowOf(player).getNextStartedActivity();
		assertEquals("http://market.android.com/search?q=pname:com.RalsaRio.mms", store.getDataString());
		assertTrue(player.isFinishing());

		// Once that app's ConversationList activity exists, share goes straight to sendPMM with
		// the photo's Uri in the url extra.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.RalsaRio.mms", "com.RalsaRio.mms.ConversationList"));
		player = open(1, PhotoPlayer.MODE_NORMAL);
		player.findViewById(R.id.share).performClick();
		Intent share = shadowOf(player).getNextStartedActivity();
		assertEquals("com.RalsaRio.mms.sendPMM", share.getComponent().getClassName());
		assertEquals(photos[1].toString(), share.getStringExtra("url"));
	}

	@Test
	public void deleteAsksNoOrYes() throws Exception {
		PhotoPlayer player = open(1, PhotoPlayer.MODE_NORMAL);
		player.findViewById(R.id.delete).performClick();
		// Item 0 of the quick actions is no and item 1 is yes. Only yes deletes, and only the
		// photo on screen, after which the viewer closes.
		quickActionItems().getChildAt(0).performClick(); // no
		assertEquals(1, TestPhotos.count(photos[1]));
		assertFalse(player.isFinishing());

		player.findViewById(R.id.delete).performClick();
		quickActionItems().getChildAt(1).performClick(); // yes
		assertEquals(0, TestPhotos.count(photos[1]));
		assertEquals(1, TestPhotos.count(photos[0]));
		assertTrue(player.isFinishing());
		List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app.getContentResolver()).getDeleteStatements();
		assertEquals("image_id=" + photos[1].getLastPathSegment(), deletes.get(deletes.size() - 1).getWhere()); // its own thumbnails
	}

	@Test
	public void rotateFromTheLongPressMenuReplacesThePhotoWithATurnedCopy() throws Exception {
		PhotoPlayer player = open(2, PhotoPlayer.MODE_NORMAL);
		// Long press opens a list whose item 3 is Rotate. Rotating deletes the photo and points
		// the viewer at a new copy, turned from 62 x 40 to 40 x 62.
		player.onLongPress(null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		assertEquals("Rotate", menu.getListView().getAdapter().getItem(3));
		shadowOf(menu).clickOnItem(3);
		assertEquals(0, TestPhotos.count(photos[2]));
		Uri turned = player._photouri;
		assertEquals(1, TestPhotos.count(turned));
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		InputStream is = app.getContentResolver().openInputStream(turned);
		BitmapFactory.decodeStream(is, null, opt);
		is.close();
		assertEquals(40, opt.outWidth);
		assertEquals(62, opt.outHeight);
	}

	@Test
	public void editHandsThePictureToTheEditorAndShowsWhatComesBack() throws Exception {
		PhotoPlayer player = open(1, PhotoPlayer.MODE_NORMAL);
		player.findViewById(R.id.edit).performClick();
		// Edit starts FeatherActivity for a result. Built with that intent, the editor finishes at
		// once, and its result is handed back to the player by hand.
		Intent edit = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
		assertTrue(editor.isFinishing());
		shadowOf(player).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Afterwards the viewer still holds photos[1], now counted as 1 / 3, and the media scanner
		// was given that photo's file path.
		assertEquals(photos[1], player._photouri);
		assertEquals("All Images (1 / 3)", title(player));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(player.ffmutil.uriTofilename(photos[1], true)));
	}
}
