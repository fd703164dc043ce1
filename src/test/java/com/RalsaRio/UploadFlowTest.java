/*
 * Follows a picture from PhotoPlayer or ManagePhotos to the MediaServer: signing in first when no
 * user is saved, taking the UploadActivity choices as a result, uploading resized or as is, and
 * the closing dialog that opens a share link or the user's BlogAlbum. Results of started
 * activities are handed back with receiveResult, and settle waits for the background upload before
 * the server's picture list is read. Stored files are checked on disk under the test folder's
 * "server" directory.
 */
package com.RalsaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.GridView;

import com.RalsaRio.gallery.ManagePhotos;
import com.RalsaRio.gallery.R;
import com.RalsaRio.object.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadFlowTest extends ServerTestBase {

	/**
	 * Builds the extras UploadActivity returns; a null size leaves the extra out, and uploads here
	 * then send the file without resizing.
	 */
	private static Intent uploadChoices(String size) {
		Intent choices = new Intent();
		choices.putExtra("type", "Public");
		choices.putExtra("category", "SS25");
		choices.putExtra("album", "101");
		choices.putExtra("title", "beach");
		if (size != null)
			choices.putExtra("size", Integer.parseInt(size));
		return choices;
	}

	/** A content stream that reads in small pieces and tells nothing available, as a pipe does. */
	private static class PieceStream extends ByteArrayInputStream {
		PieceStream(byte[] data) {
			super(data);
		}

		public int available() {
			return 0;
		}

		/**
		 * Hands out at most 100 bytes a call, so a reader must loop until end of stream to get the
		 * whole file.
		 */
		public synchronized int read(byte[] b, int off, int len) {
			return super.read(b, off, Math.min(len, 100));
		}
	}

	/**
	 * Lists the user's pictures of type SS with the sdir and h cookie; the one upload in each test
	 * is element 0.
	 */
	private JSONArray serverPictures(User user) throws Exception {
		String cookie = "sdir=" + user.uid + ";h=" + user.hash;
		java.util.Hashtable<String, String> params = new java.util.Hashtable<String, String>();
		params.put("type", "SS");
		return new JSONObject(FFMHttpUtil.ffmHttpPost("http://media.example/api/fetchPictureList.php", cookie, params)).getJSONArray("album");
	}

	@Test
	public void viewerUploadLogsInFirstThenUploadsResizedAndOffersShareAndBlogAlbum() throws Exception {
		// Random pixels with a fixed seed make a large, hard-to-compress 2000x1500 JPEG that is
		// the same on every run.
		int[] noise = new int[2000 * 1500];
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < noise.length; i++)
			noise[i] = 0xff000000 | random.nextInt();
		Uri photo = TestPhotos.addFile("big.jpg", "image/jpeg", null, Bitmap.createBitmap(noise, 2000, 1500, Bitmap.Config.ARGB_8888));
		Intent intent = new Intent(app, PhotoPlayer.class);
		intent.putExtra("volume", "external");
		intent.setData(photo);
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
		// The user is signed out and the saved login cleared, so tapping upload must ask for a
		// sign-in first.
		FFMApp.logoutClean();
		app.getSharedPreferences("RalsaRio", Context.MODE_PRIVATE).edit().clear().commit();

		player.findViewById(R.id.upload).performClick();
		Intent login = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A real sign-in gives a uid and hash the server knows; the user is then signed out again,
		// and the reply is rebuilt in the JSON shape LoginActivity hands back.
		User user = login("bo@example.com");
		FFMApp.logoutClean();
		String json = new JSONObject().put("sdir", user.uid).put("h", user.hash).put("n", "bo").put("blog", user.blogUrl)
				.put("pix", user.pixUrl).put("tone", user.toneUrl).put("video", user.videoUrl).toString();
		shadowOf(player).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("json", json));
		// Taking the login result saves the user and goes straight on to UploadActivity.
		assertTrue(FFMApp.isUserLogin());
		Intent choose = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(UploadActivity.class.getName(), choose.getComponent().getClassName());
		// The offered sizes are 960x720 and the photo's own 2000x1500, and the title is its name
		// without ".jpg".
		assertEquals("960x720,2000x1500", choose.getStringExtra("tag"));
		assertEquals("big", choose.getStringExtra("title"));

		// Size index 0 picks 960x720, so the stored file decodes to exactly that.
		shadowOf(player).receiveResult(choose, Activity.RESULT_OK, uploadChoices("0"));
		TestPhotos.settle();
		JSONObject item = serverPictures(user).getJSONObject(0);
		assertEquals("beach", item.getString("name"));
		assertEquals("PUBLIC", item.getString("info"));
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Decoding bounds only reads the width and height of the file the server wrote.
		BitmapFactory.decodeFile(new File(folder.getRoot(), "server" + item.getString("file")).getPath(), opt);
		assertEquals(960, opt.outWidth);
		assertEquals(720, opt.outHeight);

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button opens a share link holding the new item's id.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPhotos.settle();
		Intent share = shadowOf(player).getNextStartedActivity();
		assertEquals("ffmsms://media.example/iui/wShare.php?i=" + item.getString("id") + "&s=3", share.getDataString());
		// The negative button opens BlogAlbum for this user with source 6.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestPhotos.settle();
		Intent album = shadowOf(player).getNextStartedActivity();
		assertEquals(BlogAlbum.class.getName(), album.getComponent().getClassName());
		assertEquals(user.uid, album.getStringExtra("user_id"));
		assertEquals(6, album.getIntExtra("source", 0));
	}

	@Test
	public void uploadFailsWithAToastWhenTheServerIsDown() throws Exception {
		Uri photo = TestPhotos.addPhoto("small", 64, 48, 0xff2060a0);
		login("cy@example.com");
		Intent intent = new Intent(app, PhotoPlayer.class);
		intent.setData(photo);
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
		player.findViewById(R.id.upload).performClick();
		Intent choose = shadowOf(player).getNextStartedActivityForResult().intent;
		// Stopped only after the choice screen has opened, so just the upload itself fails.
		server.stop();
		shadowOf(player).receiveResult(choose, Activity.RESULT_OK, uploadChoices(null));
		TestPhotos.settle();
		server.start();
		assertEquals("Your photo failed to be uploaded", ShadowToast.getTextOfLatestToast());

		// without resize the file goes as it is, from a stream that reads in pieces and tells
		// nothing available, with a title in UTF-8
		final byte[] raw = Files.readAllBytes(new File(player.ffmutil.uriTofilename(photo, true)).toPath());
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new PieceStream(raw));
		// The same choice result again, now with a title holding a non-ASCII letter.
		shadowOf(player).receiveResult(choose, Activity.RESULT_OK, uploadChoices(null).putExtra("title", "plage é"));
		TestPhotos.settle();
		JSONObject item = serverPictures(FFMApp.getLoginUser()).getJSONObject(0);
		assertEquals("plage é", item.getString("name"));
		assertArrayEquals(raw, Files.readAllBytes(new File(folder.getRoot(), "server" + item.getString("file")).toPath()));
	}

	@Test
	public void galleryUploadModeFromAViewLinkUploadsTheTappedPhoto() throws Exception {
		Uri photo = TestPhotos.addPhoto("tapped", 64, 48, 0xff2060a0);
		User user = login("di@example.com");
		// A view link whose path holds the album, the hash and the uid resolves to the exported
		// ManagePhotos.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example/101/" + user.hash + "/" + user.uid)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(ManagePhotos.class.getName(), handler.activityInfo.name);
		assertTrue(handler.activityInfo.exported);
		// the blog's own pages on that host are not upload links
		assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example//iui/wItem.php?uid=1&item=2")), 0));
		link.setClassName(app, handler.activityInfo.name).putExtra("com.android.browser.application_id", "browser"); // not ours
		java.io.InputStream in = app.getContentResolver().openInputStream(photo);
		final byte[] raw = in.readAllBytes();
		in.close();
		// The photo is read whole first, then served in 100-byte pieces with no available count.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new PieceStream(raw));
		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, link).setup().get();
		TestPhotos.settle();
		((GridView) gallery.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.albumImage).performClick();
		Intent choose = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(UploadActivity.class.getName(), choose.getComponent().getClassName());
		shadowOf(gallery).receiveResult(choose, Activity.RESULT_OK, uploadChoices(null).putExtra("title", "plage é"));
		TestPhotos.settle();
		JSONObject item = serverPictures(user).getJSONObject(0);
		assertEquals("plage é", item.getString("name"));
		assertArrayEquals(raw, Files.readAllBytes(new File(folder.getRoot(), "server" + item.getString("file")).toPath()));
		// The negative button of the closing dialog opens BlogAlbum with the user's hash.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestPhotos.settle();
		Intent album = shadowOf(gallery).getNextStartedActivity();
		assertEquals(BlogAlbum.class.getName(), album.getComponent().getClassName());
		assertEquals(user.hash, album.getStringExtra("hash_code"));
	}

	@Test
	public void galleryUploadModeWithoutAUserHandsTheLoginBack() throws Exception {
		TestPhotos.addPhoto("tapped", 64, 48, 0xff2060a0);
		Intent intent = new Intent(app, ManagePhotos.class);
		// Upload mode with no user signed in.
		intent.putExtra("manage", ManagePhotos.UPLOAD_PHOTO);
		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, intent).setup().get();
		TestPhotos.settle();
		((GridView) gallery.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.albumImage).performClick();
		Intent login = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login result is not kept here: the gallery finishes and passes json and free back
		// unchanged as its own result.
		shadowOf(gallery).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("json", "{\"sdir\":\"1\"}").putExtra("free", "1"));
		assertTrue(gallery.isFinishing());
		assertEquals("{\"sdir\":\"1\"}", shadowOf(gallery).getResultIntent().getStringExtra("json"));
		assertEquals("1", shadowOf(gallery).getResultIntent().getStringExtra("free"));
	}
}
