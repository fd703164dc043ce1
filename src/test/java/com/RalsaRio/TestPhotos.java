/*
 * Test helpers around the media store provider and the main looper: inserting picture or file
 * rows, counting rows, waiting for background work to settle and checking that buttons fit the
 * screen. addFile inserts the row first and then writes its content through openOutputStream, so
 * the returned Uri reads back like any media store item.
 */
package com.RalsaRio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts pictures into the media store stand-in, as the phone's camera or a download would.
 */
public class TestPhotos {

	public static void registerMediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Lets background tasks finish and the main looper run what they posted: at least 0.5 s of
	 * the looper's clock, longer while AsyncTasks or image downloads still run (10 s at most).
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		// At least 10 rounds of 50 ms looper time (0.5 s), then stop after two quiet rounds in a
		// row, capped at 200 rounds (10 s); work busy up to round 15 gives quiet rounds 16 and 17,
		// so 18 rounds run.
		for (int i = 0; i < 200 && (i < 10 || quiet < 2); i++) {
			// The real sleep lets pool threads run; idleFor only moves the looper's clock and runs
			// what was posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Busy while an AsyncTask runs or waits, or while FFMImgCache still counts a download
			// thread.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || FFMImgCache._thread_count > 0;
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Every shown button under view lies whole on the screen, its word on one line. */
	public static void assertButtonsFitTheScreen(View view) {
		// Pending layout and posts run first so positions and sizes are current.
		shadowOf(Looper.getMainLooper()).idle();
		if (view instanceof Button && view.isShown()) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			DisplayMetrics screen = view.getResources().getDisplayMetrics();
			// The message names the button's text and bounds so a failure shows which one is off.
			String where = ((Button) view).getText() + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
			assertEquals(where, 1, ((Button) view).getLineCount());
			assertTrue(where, at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			assertButtonsFitTheScreen(((ViewGroup) view).getChildAt(i));
	}

	public static int count(Uri uri) {
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	public static Uri addPhoto(String name, int width, int height, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return addFile(name + ".jpg", "image/jpeg", null, bm);
	}

	public static Uri addFile(String displayName, String mime, byte[] data, Bitmap bm) throws Exception {
		return addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, displayName, mime, data, bm);
	}

	public static Uri addFile(Uri table, String displayName, String mime, byte[] data, Bitmap bm) throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		Uri uri = cr.insert(table, values);
		OutputStream os = cr.openOutputStream(uri);
		// A bitmap, when given, is written as JPEG at quality 90; otherwise data must be non-null.
		if (bm != null)
			bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
		else
			os.write(data);
		os.close();
		return uri;
	}
}
