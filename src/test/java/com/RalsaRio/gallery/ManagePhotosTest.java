/*
 * Drives the photo gallery activity under Robolectric against a media store seeded with two
 * photos: an older 640 x 480 one added first and a newer 64 x 48 one added second. Each test opens
 * the activity through open, either in manage mode with a window title or in select mode with no
 * extras, and then taps grid pictures. In manage mode a tap raises a popup whose buttons set the
 * wallpaper, delete, share or open the viewer. In select mode a tap returns the picked photo.
 * Results are read back from Robolectric's records of started activities, popups, toasts and
 * dialogs, and from row counts in the media store.
 */
package com.RalsaRio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.RalsaRio.ClickableImage;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.PhotoPlayer;
import com.RalsaRio.TestPhotos;
import com.RalsaRio.WallpaperShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * NATIVE graphics gives bitmaps real pixels and sizes, which the size text and the wallpaper width
 * checks need; the shadow captures the wallpaper bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class ManagePhotosTest {
	private Context app;
	private Uri older;
	private Uri newer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestPhotos.registerMediaStore();
		// Added in this order, so the newest-first grid puts newer at position 0 and older at 1;
		// the two sizes and colours tell them apart.
		older = TestPhotos.addPhoto("older", 640, 480, 0xffff0000);
		newer = TestPhotos.addPhoto("newer", 64, 48, 0xff0000ff);
	}

	/**
	 * Shared by both modes: setup() takes the activity through create, start and resume, and
	 * TestPhotos.settle() runs before the caller reads the grid or title.
	 */
	private ManagePhotos open(Intent intent) throws Exception {
		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, intent).setup().get();
		TestPhotos.settle();
		return gallery;
	}

	private ManagePhotos openManage() throws Exception {
		Intent intent = new Intent(app, ManagePhotos.class);
		// MANAGE_PHOTO makes a tap raise the popup; the window title becomes the title's prefix,
		// so two photos read All Images (2).
		intent.putExtra("manage", ManagePhotos.MANAGE_PHOTO);
		intent.putExtra("windowTitle", "All Images");
		return open(intent);
	}

	private ClickableImage picture(ManagePhotos gallery, int position) {
		// getChildAt indexes visible children, which matches the adapter position only while the
		// grid is unscrolled; these tests never scroll it.
		return (ClickableImage) gallery.gridview.getChildAt(position).findViewById(R.id.albumImage);
	}

	/** Taps the picture at position and returns the SelectPhotoPopup's view. */
	private View tapPicture(ManagePhotos gallery, int position) {
		picture(gallery, position).performClick();
		// The popup is looked up as the application's latest PopupWindow, so a later popup such as
		// the delete question replaces it for the next lookup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void gridListsNewestFirstWithTheCountInTheTitle() throws Exception {
		ManagePhotos gallery = openManage();
		assertEquals("All Images (2)", gallery.titlebar.getText().toString());
		// getImageObj holds the media store id, the last path segment of the Uri, so the order
		// checks compare ids.
		assertEquals(newer.getLastPathSegment(), picture(gallery, 0).getImageObj());
		assertEquals(older.getLastPathSegment(), picture(gallery, 1).getImageObj());
		// A BitmapDrawable shows the thumbnail was decoded and set by the time open returned.
		assertTrue(picture(gallery, 0).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void manageTapShowsThePreviewWithSizeAndKilobytes() throws Exception {
		View popup = tapPicture(openManage(), 1);
		String info = ((TextView) popup.findViewById(R.id.imageSize)).getText().toString();
		// The kilobyte count depends on the encoded file, so only its digits are matched; the
		// dimensions are older's 640 x 480, after two spaces.
		assertTrue(info, info.matches("\\d+KB  640 x 480"));
		assertTrue(((ClickableImage) popup.findViewById(R.id.photoImage)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.rowTwo).getVisibility());
		TestPhotos.assertButtonsFitTheScreen(popup);
	}

	@Test
	public void popupSetsTheWallpaperAndCancelCloses() throws Exception {
		ManagePhotos gallery = openManage();
		tapPicture(gallery, 1).findViewById(R.id.wallpaperButton).performClick();
		// The wallpaper comes out twice the screen width whatever the source size, here from a
		// photo 640 pixels wide.
		assertEquals(FFMImgCache.screenWidth * 2, WallpaperShadow.wallpaper.getWidth());
		assertEquals("Your Wallpaper has been set.", ShadowToast.getTextOfLatestToast());

		// Position 0 is newer; Cancel must close the popup it raised, which is still the latest
		// one.
		tapPicture(gallery, 0).findViewById(R.id.cancelButtonT).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void popupDeleteAsksNoOrYes() throws Exception {
		ManagePhotos gallery = openManage();
		tapPicture(gallery, 0).findViewById(R.id.deleteButtonT).performClick();
		// Delete opens a second popup whose tracks hold the answers: child 0 is No and child 1 is
		// Yes.
		ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		tracks.getChildAt(0).performClick(); // no
		// No leaves the row in the media store.
		assertEquals(1, TestPhotos.count(newer));

		tapPicture(gallery, 0).findViewById(R.id.deleteButtonT).performClick();
		tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		tracks.getChildAt(1).performClick(); // yes
		assertEquals(0, TestPhotos.count(newer));
		assertEquals(1, TestPhotos.count(older));
		assertEquals("This photo has been deleted from your phone", ShadowToast.getTextOfLatestToast());
		// The grid reloads after the delete, so settle runs before its children are counted; the
		// reloaded title uses a different prefix from the window title given in the intent.
		TestPhotos.settle();
		assertEquals(1, gallery.gridview.getChildCount());
		assertEquals(older.getLastPathSegment(), picture(gallery, 0).getImageObj());
		assertEquals("Photo Gallery on Phone (1)", gallery.titlebar.getText().toString());
	}

	@Test
	public void shareOffersTheStoreWithoutTheMessagingApp() throws Exception {
		// Without the messaging app installed, Share shows a dialog whose positive button opens a
		// store search for that app's package.
		ManagePhotos gallery = openManage();
		tapPicture(gallery, 0).findViewById(R.id.shareButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Get It Now
		TestPhotos.settle();
		Intent store = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/search?q=pname:com.RalsaRio.mms", store.getDataString());
	}

	@Test
	public void shareHandsThePhotoToTheMessagingApp() throws Exception {
		// Registering the messaging app's conversation list activity makes the package manager
		// report it as installed, so Share skips the dialog and starts its sendPMM activity with
		// the photo's Uri string and type 2.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.RalsaRio.mms", "com.RalsaRio.mms.ConversationList"));
		ManagePhotos gallery = openManage();
		tapPicture(gallery, 0).findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(gallery).getNextStartedActivity();
		assertEquals("com.RalsaRio.mms.sendPMM", share.getComponent().getClassName());
		assertEquals(newer.toString(), share.getStringExtra("url"));
		assertEquals(2, share.getIntExtra("type", 0));
	}

	@Test
	public void previewTapAndGridItemClickOpenTheViewer() throws Exception {
		ManagePhotos gallery = openManage();
		// performItemClick with position 1 and id 1 stands for a tap on older; the viewer gets its
		// Uri, its position and slideshow mode.
		gallery.gridview.performItemClick(gallery.gridview.getChildAt(1), 1, 1);
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(older, viewer.getData());
		assertEquals(1, viewer.getIntExtra("pos", -1));
		assertEquals(PhotoPlayer.MODE_SLIDESHOW, viewer.getIntExtra("mode", 0));

		// Tapping the preview image in the popup opens the same viewer class on the tapped photo.
		tapPicture(gallery, 1).findViewById(R.id.photoImage).performClick();
		viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PhotoPlayer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(older, viewer.getData());
		// the viewer stands at the photo it shows, so its Delete removes that one only
		PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, viewer).setup().get();
		// 2 / 2 is position 1 counted from one, out of two photos.
		assertEquals("All Images (2 / 2)", ((TextView) player.findViewById(R.id.flippertitle)).getText().toString());
		player.findViewById(R.id.delete).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick(); // yes
		assertEquals(0, TestPhotos.count(older));
		assertEquals(1, TestPhotos.count(newer));
	}

	@Test
	public void selectModeReturnsThePickedUrl() throws Exception {
		// Without the manage extra, the gallery opens in select mode with its own title.
		ManagePhotos gallery = open(new Intent(app, ManagePhotos.class));
		assertEquals("Select a Photo (2)", gallery.titlebar.getText().toString());
		picture(gallery, 1).performClick();
		// A tap finishes the activity with the photo's Uri string as the url result, and no popup
		// is ever made.
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(older.toString(), shadowOf(gallery).getResultIntent().getStringExtra("url"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/**
	 * The camera button starts the capture for a result; the returned intent is the one
	 * receiveResult later answers.
	 */
	private Intent takePicture(ManagePhotos gallery) {
		gallery.camerabutton.performClick();
		Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		return capture;
	}

	@Test
	public void cameraPhotoIsShownAndScanned() throws Exception {
		ManagePhotos gallery = openManage();
		Intent capture = takePicture(gallery);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream os = app.getContentResolver().openOutputStream(output);
		// Writing a 32 x 32 JPEG into the EXTRA_OUTPUT Uri does what a camera app would do before
		// returning RESULT_OK.
		Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, new Intent());
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(output, viewer.getData());
		assertEquals(1, TestPhotos.count(output));
		// The new photo keeps its row and opens in the viewer, and its file path from
		// uriTofilename reaches the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gallery.ffmutil.uriTofilename(output, true)));
	}

	@Test
	public void cameraCancelDeletesTheEmptyRow() throws Exception {
		ManagePhotos gallery = openManage();
		Intent capture = takePicture(gallery);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The row for the output Uri exists before the camera answers, so a cancel must remove it.
		assertEquals(1, TestPhotos.count(output));
		shadowOf(gallery).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertEquals(0, TestPhotos.count(output));
	}
}
