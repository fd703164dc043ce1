/*
 * Drives BlogAlbum under Robolectric against the HTTP server from ServerTestBase. Each test logs a
 * user in, uploads items, opens the activity with the user's id, hash, item type and source as
 * extras, and calls TestPhotos.settle after every step that starts background work. Assertions
 * read the grid, title, album spinner, latest popup, toasts and the server's request log, so they
 * fix the exact texts and URLs the activity produces. Item types pair with upload types and
 * albums: SS with "3" and 101, VD with "2" and 102, RT with "1" and 103.
 */
package com.RalsaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalsaRio.gallery.R;
import com.RalsaRio.object.ItemManager;
import com.RalsaRio.object.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogAlbumTest extends ServerTestBase {
	/**
	 * Set by each test's login; open reads it, so login must come first.
	 */
	private User user;

	/**
	 * Uploads a new 48x32 single-colour photo as type "3" into the given album and returns the
	 * server's item id.
	 */
	private Integer uploadPicture(String name, int album) throws Exception {
		return upload(TestPhotos.addPhoto(name, 48, 32, 0xff40a040), "3", album);
	}

	/**
	 * setup runs the activity through create, start and resume; settle then lets its first list
	 * fetch finish before the test looks at it.
	 */
	private BlogAlbum open(String type, int source) throws Exception {
		Intent intent = new Intent(app, BlogAlbum.class);
		intent.putExtra("user_id", user.uid);
		intent.putExtra("hash_code", user.hash);
		intent.putExtra("item_type", type);
		intent.putExtra("source", source);
		intent.putExtra("public", false);
		BlogAlbum album = Robolectric.buildActivity(BlogAlbum.class, intent).setup().get();
		TestPhotos.settle();
		return album;
	}

	private static String title(BlogAlbum album) {
		return ((TextView) album.findViewById(R.id.blogAlbumTitle)).getText().toString();
	}

	/**
	 * getChildAt counts laid-out children, so position 0 is the first cell on screen.
	 */
	private static View cell(BlogAlbum album, int position) {
		return ((GridView) album.findViewById(R.id.gridview)).getChildAt(position);
	}

	private static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/**
	 * Passes once the view no longer shows the place_holder drawable, that is, once a loaded image
	 * has replaced it.
	 */
	private static void assertShowsADownloadedPicture(ImageView view) {
		assertNotEquals(R.drawable.place_holder, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void browseListsThumbnailsWithCountsAndReloads() throws Exception {
		user = login("jo@example.com");
		uploadPicture("first", 101);
		uploadPicture("second", 101);
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		// The title gives the shown range and the total: items 1 to 2 of 2.
		assertEquals("Blog Pictures (1-2 of 2)", title(album));
		assertShowsADownloadedPicture((ImageView) cell(album, 0).findViewById(R.id.albumImage));
		// Each cell's info line gives the size and then the visibility, here 1 KB and PUBLIC.
		assertEquals("1 KB PUBLIC", ((TextView) cell(album, 1).findViewById(R.id.itemInfo)).getText().toString());
		assertTrue(server.requests.contains("POST https://media.example/api/fetchPictureList.php")); // the cookie goes over TLS

		// reload_page fetches the list again and picks up an item uploaded after opening.
		uploadPicture("third", 101);
		album.findViewById(R.id.reload_page).performClick();
		TestPhotos.settle();
		assertEquals("Blog Pictures (1-3 of 3)", title(album));
	}

	@Test
	public void theLastShownItemFetchesTheNextFifty() throws Exception {
		user = login("kim@example.com");
		for (int i = 0; i < 52; i++)
			uploadPicture("p" + i, 101);
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		GridView grid = (GridView) album.findViewById(R.id.gridview);
		assertEquals(50, grid.getAdapter().getCount());
		// Building the view for position 49, the last of the first 50, asks the server for the
		// next page, which adds the remaining two.
		grid.getAdapter().getView(49, null, grid);
		TestPhotos.settle();
		assertEquals(52, grid.getAdapter().getCount());

		// Audio items under RT page the same way: 51 items give 50 and then one more. Each file
		// holds its own single byte.
		for (int i = 0; i < 51; i++)
			upload(TestPhotos.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "t" + i + ".mp3", "audio/mpeg", new byte[] { (byte) i }, null), "1", 103);
		grid = (GridView) open("RT", BlogAlbum.MANAGE_BLOG).findViewById(R.id.gridview);
		assertEquals(50, grid.getAdapter().getCount());
		grid.getAdapter().getView(49, null, grid);
		TestPhotos.settle();
		assertEquals(51, grid.getAdapter().getCount());
	}

	@Test
	public void withoutExtrasItClosesAndAFailedFetchHidesTheWheel() throws Exception {
		// Without the user and item extras, the activity finishes during create.
		assertTrue(Robolectric.buildActivity(BlogAlbum.class, new Intent(app, BlogAlbum.class)).create().get().isFinishing());
		user = login("ray@example.com");
		// With the server down, the first fetch fails; the fetching wheel must be hidden and the
		// network toast shown.
		server.stop();
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		assertEquals(View.GONE, album.findViewById(R.id.fetchingLayout).getVisibility());
		assertEquals("Network problem, please try later.", ShadowToast.getTextOfLatestToast());
		server.start();
	}

	@Test
	public void albumSpinnerListsOnlyThePickedAlbum() throws Exception {
		user = login("lee@example.com");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("album_name", "Trips");
		// Posting album_name to fetchAlbumList creates that album; its id comes back in the
		// answer's sel field.
		int trips = Integer.parseInt(new JSONObject(new FFMHttpUtil(app).ffmHttpRequest("https://www.mediashare.example/api/fetchAlbumList.php",
				user.getRequireCookies(), params, false)).getString("sel"));
		uploadPicture("home", 101);
		uploadPicture("away", trips);
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		Spinner albums = (Spinner) album.findViewById(R.id.blogalbums);
		assertEquals("All", albums.getItemAtPosition(0));
		// Spinner entries are All, then each album as its name and item count in the form "Trips (
		// 1 ) ", trailing space included.
		assertEquals("Trips ( 1 ) ", albums.getItemAtPosition(1));
		albums.setSelection(1);
		TestPhotos.settle();
		GridView grid = (GridView) album.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, albums.getSelectedItemPosition());
		assertEquals("Blog Pictures (1-1 of 1)", title(album));
		// Empty is created while the activity is open; the test picks All and then position 2,
		// where the spinner is expected to show it.
		params.put("album_name", "Empty");
		new FFMHttpUtil(app).ffmHttpRequest("https://www.mediashare.example/api/fetchAlbumList.php", user.getRequireCookies(), params, false);
		albums.setSelection(0);
		TestPhotos.settle();
		albums.setSelection(2);
		TestPhotos.settle();
		assertEquals("Empty ( 0 ) ", albums.getSelectedItem());
		assertEquals(0, grid.getChildCount());
		// An empty album leaves the grid with no children and switches the title to the My Blog
		// Pictures (count) form.
		assertEquals("My Blog Pictures (0)", title(album));
		albums.setSelection(0);
		TestPhotos.settle();
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Blog Pictures (1-2 of 2)", title(album));
	}

	@Test
	public void pickModeReturnsTheTappedItem() throws Exception {
		user = login("max@example.com");
		int id = uploadPicture("chosen", 101);
		// Source 2, unlike MANAGE_BLOG, opens the album for picking: a tap finishes the activity
		// with the item as its result.
		BlogAlbum album = open("SS", 2);
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, BlogAlbum.class), 0).exported); // other apps pick from it
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		assertTrue(album.isFinishing());
		Intent result = shadowOf(album).getResultIntent();
		assertEquals("SS", result.getStringExtra("type"));
		assertEquals("SS_" + id, result.getStringExtra("key"));
		assertEquals("chosen", result.getStringExtra("item_name"));
		assertEquals("1", result.getStringExtra("size"));
		// The result's url is the server prefix plus the item's file, and for a picture the thumb
		// is that same url.
		assertEquals(MediaServer.PREF + result.getStringExtra("file"), result.getStringExtra("url"));
		assertEquals(result.getStringExtra("url"), result.getStringExtra("thumb"));
	}

	@Test
	public void managePreviewShowsThePictureOrGifAndOpensMoreAndShare() throws Exception {
		user = login("ned@example.com");
		int id = uploadPicture("framed", 101);
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		TestPhotos.settle();
		View preview = popup();
		assertEquals("framed", ((TextView) preview.findViewById(R.id.itemName)).getText().toString());
		assertShowsADownloadedPicture((ImageView) preview.findViewById(R.id.photoImage));
		TestPhotos.assertButtonsFitTheScreen(preview);
		preview.findViewById(R.id.moreButton).performClick();
		// More opens the item's page on the server with the uid, item and v query parameters.
		assertEquals("http://media.example//iui/wItem.php?uid=" + user.uid + "&item=" + id + "&v=1.21",
				shadowOf(album).getNextStartedActivity().getDataString());
		preview.findViewById(R.id.shareButton).performClick();
		// Share opens an ffmsms URL with s=3 for a picture; the video test expects s=4.
		assertEquals("ffmsms://media.example/iui/wShare.php?i=" + id + "&s=3", shadowOf(album).getNextStartedActivity().getDataString());

		// A GIF item's preview must make the photoAnimation GIFView visible, and its static
		// decoder GD must hold both frames of GifViewTest.GIF.
		upload(TestPhotos.addFile("moving.gif", "image/gif", GifViewTest.GIF, null), "3", 101);
		album.findViewById(R.id.reload_page).performClick();
		TestPhotos.settle();
		cell(album, 1).findViewById(R.id.albumImage).performClick();
		TestPhotos.settle();
		GIFView gif = (GIFView) popup().findViewById(R.id.photoAnimation);
		assertEquals(View.VISIBLE, gif.getVisibility());
		assertEquals(2, GIFView.GD.getFrameCount());
		popup().findViewById(R.id.cancelButton).performClick();
	}

	@Test
	public void videoPreviewPlaysAndDownloadsIntoTheStore() throws Exception {
		user = login("olga@example.com");
		// 50000 bytes of a repeating pattern, so the download can be compared byte for byte.
		byte[] clip = new byte[50000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) (i * 7);
		upload(TestPhotos.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", clip, null), "2", 102);
		BlogAlbum album = open("VD", BlogAlbum.MANAGE_BLOG);
		assertEquals("Blog Videos (1-1 of 1)", title(album));
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		TestPhotos.settle();
		View preview = popup();
		TestPhotos.assertButtonsFitTheScreen(preview);
		preview.findViewById(R.id.shareButton).performClick();
		assertTrue(shadowOf(album).getNextStartedActivity().getDataString().endsWith("&s=4"));
		// Tapping the preview's video image starts VideoPlayer on an address under the server's
		// /d/ path.
		preview.findViewById(R.id.videoImage).performClick();
		Intent play = shadowOf(album).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getDataString().startsWith("http://media.example/d/"));
		// Cleared so the first request logged after the download tap can be checked: a GET to
		// mp4size.php.
		server.requests.clear();

		preview.findViewById(R.id.downloadButton).performClick();
		TestPhotos.settle();
		assertEquals("This Video has been downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals("GET http://media.example/api/mp4size.php", server.requests.get(0));
		Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_data", "title" }, "title = ?", new String[] { "clip" }, null);
		assertTrue(c.moveToFirst());
		// The download ends up as a video store row titled clip whose file holds exactly the
		// uploaded bytes.
		assertArrayEquals(clip, Files.readAllBytes(new File(c.getString(0)).toPath()));
		c.close();
	}

	@Test
	public void downloadSavesThePictureOnThePhoneAndInTheStore() throws Exception {
		user = login("pat@example.com");
		uploadPicture("keeper", 101);
		Hashtable<String, String> params = new Hashtable<String, String>(); // an item without a name
		params.put("type", "3");
		params.put("album", "u101");
		// Goes to uploadIphoneV.php through FFMHttpUtil with only type and album set, carrying an
		// 8x8 photo.
		new FFMHttpUtil(Robolectric.buildActivity(Activity.class).setup().get()).upload(user.getBlogURL() + "blog/uploadIphoneV.php", "3", params, TestPhotos.addPhoto("x", 8, 8, 0xff000000), user.getRequireCookies());
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		popup().findViewById(R.id.downloadButton).performClick();
		TestPhotos.settle();
		assertEquals("keeper has been downloaded to your phone.", ShadowToast.getTextOfLatestToast());
		// The newest image row titled keeper is the saved copy; its file must be non-empty, and it
		// is deleted afterwards.
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, "title = ?", new String[] { "keeper" }, "_id DESC");
		assertTrue(c.moveToFirst());
		File saved = new File(c.getString(0));
		c.close();
		assertTrue(saved.length() > 0);
		saved.delete();

		cell(album, 1).findViewById(R.id.albumImage).performClick();
		popup().findViewById(R.id.downloadButton).performClick();
		TestPhotos.settle();
		// A nameless item is downloaded under the name "download image".
		assertEquals("download image has been downloaded to your phone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksThenTheServerDeletesOrRefuses() throws Exception {
		user = login("quin@example.com");
		int first = uploadPicture("gone", 101);
		int second = uploadPicture("stays", 101);
		BlogAlbum album = open("SS", BlogAlbum.MANAGE_BLOG);
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		// Delete opens a confirmation popup whose tracks container holds the no choice first and
		// the yes choice second.
		popup().findViewById(R.id.deleteButton).performClick();
		ViewGroup tracks = (ViewGroup) popup().findViewById(R.id.tracks);
		tracks.getChildAt(0).performClick(); // no
		TestPhotos.settle();
		assertEquals(2, ((GridView) album.findViewById(R.id.gridview)).getAdapter().getCount());

		cell(album, 0).findViewById(R.id.albumImage).performClick();
		popup().findViewById(R.id.deleteButton).performClick();
		((ViewGroup) popup().findViewById(R.id.tracks)).getChildAt(1).performClick(); // yes
		TestPhotos.settle();
		assertEquals("Item is deleted.", ShadowToast.getTextOfLatestToast());
		// After a delete, the title switches to the My Blog Pictures (count) form.
		assertEquals("My Blog Pictures (1)", title(album));
		// Deleting the same id again through ItemManager gets an ERR status, which shows the
		// server really removed it.
		assertTrue(new JSONObject(ItemManager.deleteBlogItem(String.valueOf(first))).getString("sts").startsWith("ERR"));

		// second is deleted behind the activity's back, so the delete from the UI finds nothing
		// and shows the same network toast as a dead server.
		ItemManager.deleteBlogItem(String.valueOf(second));
		cell(album, 0).findViewById(R.id.albumImage).performClick();
		popup().findViewById(R.id.deleteButton).performClick();
		((ViewGroup) popup().findViewById(R.id.tracks)).getChildAt(1).performClick();
		TestPhotos.settle();
		assertEquals("Network problem, please try later.", ShadowToast.getTextOfLatestToast());
	}
}
