/*
 * Tests FFMHttpUtil against photos in the shadow media store and files in the app's storage. It
 * covers spotting photos added after a snapshot, resizing to 960 pixels, saving and loading bytes,
 * and judging animations and MIME types by file name. photoList is static, so setUp clears it to
 * keep one test's snapshot out of the next.
 */
package com.RalsaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpUtilTest {
	private Activity activity;
	private FFMHttpUtil util;

	@Before
	public void setUp() {
		TestPhotos.registerMediaStore();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		util = new FFMHttpUtil(activity);
		FFMHttpUtil.photoList.clear();
	}

	@Test
	public void newPhotosAreThoseMissingFromTheSnapshotAndExtrasAreCleanedUp() throws Exception {
		TestPhotos.addPhoto("known", 8, 8, 0xff000000);
		// buildImageUriList records the photos present now; getnewPhoto then returns a photo
		// missing from that record, or null when there is none.
		util.buildImageUriList();
		assertNull(util.getnewPhoto());
		Uri extra = TestPhotos.addPhoto("extra", 8, 8, 0xff000000);
		assertEquals(extra, util.getnewPhoto());
		Uri taken = TestPhotos.addPhoto("taken", 8, 8, 0xff000000);
		// cleanUpExtraImage keeps the Uri it is given and deletes the other photos added since the
		// snapshot, so extra goes and taken stays; with null it still returns true.
		assertTrue(util.cleanUpExtraImage(taken));
		assertEquals(0, TestPhotos.count(extra));
		assertEquals(1, TestPhotos.count(taken));
		assertTrue(util.cleanUpExtraImage(null));
	}

	@Test
	public void resizeFitsInto960AndKeepsSmallFilesAsTheyAre() throws Exception {
		Uri big = TestPhotos.addPhoto("big", 2000, 1000, 0xff336699);
		// Passing 0 for both bounds still fits the 2000 x 1000 photo into 960, scaling by 960 /
		// 2000 to 960 x 480. Only the bounds are decoded to check this.
		byte[] jpeg = util.getResizedImage(big, 0, 0);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);
		assertEquals(960, opt.outWidth);
		assertEquals(480, opt.outHeight);
		Uri small = TestPhotos.addPhoto("small", 40, 20, 0xff336699);
		// A 40 x 20 photo already fits, so its file's exact bytes come back unchanged.
		byte[] raw = Files.readAllBytes(new File(util.uriTofilename(small, true)).toPath());
		assertArrayEquals(raw, util.getResizedImage(small, 960, 960));
	}

	@Test
	public void filesAreSavedAndLoadedAndAnimationsToldByName() throws Exception {
		Uri photo = TestPhotos.addPhoto("over", 8, 8, 0xff000000);
		// Given a Uri, saveImageToPhone overwrites that photo's file and returns the Uri as a
		// string.
		assertEquals(photo.toString(), util.saveImageToPhone(new byte[] { 1, 2, 3 }, photo));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(util.uriTofilename(photo, true)).toPath()));
		// Saving under a new name needs external storage mounted. The extension comes back lower
		// case, and the file holds the single byte written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = util.saveImageToPhone(new byte[] { 4 }, null, "shot.PNG");
		assertTrue(path, path.endsWith(".png") && new File(path).length() == 1);
		assertEquals("a.jpg", util.saveImageToPhone(new byte[] { 4 }, "a.jpg", null).replaceFirst(".*/", ""));

		// An empty array is not saved and yields null, and loading a name that was never saved
		// also yields null.
		assertEquals("note", FFMHttpUtil.saveFileToPhone(activity, new byte[] { 9, 8 }, "note"));
		assertArrayEquals(new byte[] { 9, 8 }, FFMHttpUtil.loadFileFromPhone(activity, "note"));
		assertNull(FFMHttpUtil.loadFileFromPhone(activity, "missing"));
		assertNull(FFMHttpUtil.saveFileToPhone(activity, new byte[0], "empty"));
		assertArrayEquals(new byte[] { 5, 6 }, FFMHttpUtil.convertInputStreamToByteArray(new ByteArrayInputStream(new byte[] { 5, 6 })));

		// isAnimation goes by the .gif ending, and null is not an animation; mimeTypeFromFile
		// still finds image/jpeg in a name that contains a space.
		assertTrue(util.isAnimation("http://media.example/d/1_moving.gif"));
		assertFalse(util.isAnimation("photo.jpg"));
		assertFalse(util.isAnimation((String) null));
		assertEquals("image/jpeg", util.mimeTypeFromFile("my photo.jpg"));
	}
}
