/*
 * Exercises GIFView in three settings: PhotoPlayer paging and slideshow, the ManagePhotos select
 * popup, and a bare view fed bytes through setData. The test thread watches the animation by
 * sampling currentFrame. Each test then checks that the animation thread at ends within two
 * seconds. setUp puts a two-frame GIF and a JPEG into the shadow media store, and the viewer tests
 * open the JPEG first and move onto the GIF.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.RalsaRio.gallery.ManagePhotos;
import com.RalsaRio.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {
	/**
	 * Two 4 x 3 frames, all red then all blue, each lasting 5 hundredths of a second, so both
	 * frames come up many times within the one-second sampling window.
	 */
	static final byte[] GIF = new GifWriter(4, 3, GifDecoderTest.PALETTE)
			.frame(GifDecoderTest.fill(12, 0), 5, 0, -1, false)
			.frame(GifDecoderTest.fill(12, 2), 5, 0, -1, false).bytes();
	private Uri gif;
	private Uri jpeg;

	@Before
	public void setUp() throws Exception {
		TestPhotos.registerMediaStore();
		gif = TestPhotos.addFile("moving.gif", "image/gif", GIF, null);
		jpeg = TestPhotos.addPhoto("still", 40, 30, 0xff808080);
	}

	/**
	 * pos and mode tell PhotoPlayer where to start and whether to run as MODE_NORMAL or
	 * MODE_SLIDESHOW; settle runs after setup, before the caller checks anything.
	 */
	private PhotoPlayer open(Uri photo, int pos, int mode) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPlayer.class);
		intent.putExtra("volume", "external");
		intent.putExtra("pos", pos);
		intent.putExtra("mode", mode);
		intent.setData(photo);
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
		TestPhotos.settle();
		return player;
	}

	private static void assertShowsBothFrames(GIFView view) throws InterruptedException {
		boolean[] seen = new boolean[2];
		// Samples currentFrame every 10 ms for at most 100 rounds, about one second, and stops
		// early once frames 0 and 1 have both been seen. GD is read as a static field of GIFView,
		// and its two frames must differ in their first pixel, so seeing both indexes means the
		// picture really changed.
		for (int i = 0; i < 100 && !(seen[0] && seen[1]); i++) {
			Thread.sleep(10);
			seen[view.currentFrame] = true;
		}
		assertTrue(seen[0] && seen[1]);
		assertNotEquals(GIFView.GD.getPixels(0)[0], GIFView.GD.getPixels(1)[0]);
	}

	private static void assertStops(GIFView view) throws InterruptedException {
		// join waits up to 2000 ms, and the thread must be over by then.
		view.at.join(2000);
		assertFalse(view.at.isAlive());
	}

	@Test
	public void viewerAnimatesAGifWithoutEditAndStopsItWhenReplaced() throws Exception {
		PhotoPlayer player = open(jpeg, 0, PhotoPlayer.MODE_NORMAL);
		// A leftward fling from x 300 to 100 moves from the JPEG at position 0 to the next photo,
		// the GIF.
		player.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0), -2000, 0);
		GIFView view = (GIFView) player._currview;
		assertShowsBothFrames(view);
		// The edit button is hidden while the GIF is shown and comes back after a rightward fling
		// to the JPEG; leaving the GIF must also end its animation thread.
		assertEquals(View.GONE, player.findViewById(R.id.edit).getVisibility());
		player.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 100, 0), 2000, 0);
		assertEquals(View.VISIBLE, player.findViewById(R.id.edit).getVisibility());
		assertStops(view);
	}

	@Test
	public void slideshowEndsAtAGifAndBackStopsIt() throws Exception {
		PhotoPlayer player = open(jpeg, 0, PhotoPlayer.MODE_SLIDESHOW);
		// Nine simulated seconds carry the slideshow from the JPEG onto the GIF. The next thirty
		// seconds must bring neither a new toast nor another view, so the slideshow rests on the
		// GIF, and back must still stop the animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		GIFView view = (GIFView) player._currview;
		int toasts = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(view, player._currview);
		player.onBackPressed();
		assertStops(view);
	}

	@Test
	public void selectPopupAnimatesAGifWithItsSize() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagePhotos.class);
		intent.putExtra("manage", ManagePhotos.MANAGE_PHOTO);
		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, intent).setup().get();
		TestPhotos.settle();
		((android.widget.GridView) gallery.findViewById(R.id.gridview)).getChildAt(1).findViewById(R.id.albumImage).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GIFView view = (GIFView) popup.getContentView().findViewById(R.id.photoAnimation);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.photoImage).getVisibility());
		assertTrue(((TextView) popup.getContentView().findViewById(R.id.imageSize)).getText().toString().endsWith("4 x 3"));
		assertShowsBothFrames(view);
		popup.getContentView().findViewById(R.id.cancelButtonT).performClick();
		assertStops(view);
	}

	@Test
	public void setDataAnimatesBytesAndEndsQuietlyOnBadData() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GIFView view = new GIFView(activity);
		// setData on a bare view decodes into GD and starts animating; calling it again after
		// stopAnimationThread must start a fresh thread.
		view.setData(GIF);
		assertEquals(2, GIFView.GD.getFrameCount());
		assertShowsBothFrames(view);
		view.stopAnimationThread();
		assertStops(view);
		view.setData(GIF); // a second image in the same view animates too
		assertShowsBothFrames(view);
		view.stopAnimationThread();

		GIFView bad = new GIFView(activity);
		// Bytes that are not a GIF leave GD with no frames, and the view's thread must end without
		// stopAnimationThread being called.
		bad.setData("not a gif".getBytes());
		assertEquals(0, GIFView.GD.getFrameCount());
		assertStops(bad);
	}

	private static int centre(GIFView view) {
		// Renders the view alone into a bitmap of its own size and returns the colour at its
		// middle.
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void eachViewDrawsItsOwnGifWhereItStands() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		GIFView red = new GIFView(activity);
		GIFView green = new GIFView(activity);
		FrameLayout.LayoutParams lower = new FrameLayout.LayoutParams(40, 30);
		lower.leftMargin = 60;
		lower.topMargin = 50;
		frame.addView(red, new FrameLayout.LayoutParams(40, 30));
		frame.addView(green, lower);
		activity.setContentView(frame);
		// Idling the main looper lays out the frame, so both views have their 40 x 30 size before
		// data arrives.
		shadowOf(Looper.getMainLooper()).idle();
		red.setData(new GifWriter(4, 3, GifDecoderTest.PALETTE).frame(GifDecoderTest.fill(12, 0), 5, 0, -1, false).bytes());
		green.setData(new GifWriter(2, 2, GifDecoderTest.PALETTE).frame(GifDecoderTest.fill(4, 1), 5, 0, -1, false).bytes());
		// The two views get different GIFs, and the second sits 60, 50 into the frame. After 100
		// ms, each view drawn on its own must show its own colour at its centre: red for the
		// first, green for the second.
		Thread.sleep(100);
		assertEquals(0xffff0000, centre(red));
		assertEquals(0xff00ff00, centre(green));
		red.stopAnimationThread();
		green.stopAnimationThread();
	}
}
