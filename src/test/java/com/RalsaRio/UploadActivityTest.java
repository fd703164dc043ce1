/*
 * Drives UploadActivity with a signed-in user and a running MediaServer: spinners filled from the
 * extras and the server's album list, the result returned by go or cancel, choices kept over a
 * rotation, album creation through AlbumDialog, and voice input with and without a speech
 * recognizer. open starts it with the same picture extras every time and settles so the album list
 * has loaded before any check.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.RalsaRio.gallery.R;
import com.RalsaRio.object.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest extends ServerTestBase {

	/**
	 * Creates the album on the server through fetchAlbumList, with the sdir and h cookie built
	 * from the user; the "sel" value it returns is the id later expected as the result's album.
	 */
	private String createAlbum(User user, String name) throws Exception {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("album_name", name);
		String json = new FFMHttpUtil(app).ffmHttpRequest("https://www.mediashare.example/api/fetchAlbumList.php",
				"sdir=" + user.uid + ";h=" + user.hash, params, false);
		return new JSONObject(json).getString("sel");
	}

	private ActivityController<UploadActivity> open() throws Exception {
		Intent intent = new Intent(app, UploadActivity.class);
		intent.putExtra("type", UploadActivity.UPLOAD_TYPE_PIX);
		intent.putExtra("title", "sunrise");
		// The sizes offered, comma-separated; the size spinner shows them in order and the result
		// carries the chosen index.
		intent.putExtra("tag", "960x720,2000x1500");
		intent.putExtra("album", "101");
		ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, intent).setup();
		TestPhotos.settle();
		return controller;
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void addRecognizer(Activity a) {
		// Registers an activity with a DEFAULT-category filter for ACTION_RECOGNIZE_SPEECH, so a
		// speech request sent by the voice buttons resolves to it.
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Listen");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(recognizer);
		IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
	}

	private static Intent heard(String words) {
		// A recognizer result with one heard phrase in EXTRA_RESULTS.
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
	}

	@Test
	public void goReturnsTheChoicesWithTheServersSelectedAlbum() throws Exception {
		// The album is made before open so the activity's fetch already lists it.
		String trips = createAlbum(login("ed@example.com"), "Trips");
		UploadActivity upload = open().get();
		Spinner albums = spinner(upload, R.id.blogalbums);
		// Two entries, "Mobile Picture" first, and the one the server returned as selected is
		// shown chosen.
		assertEquals(2, albums.getCount());
		assertEquals("Mobile Picture", albums.getItemAtPosition(0));
		assertEquals("Trips", albums.getSelectedItem());
		assertEquals("Personal", spinner(upload, R.id.upload_category).getSelectedItem());
		assertEquals("960x720", spinner(upload, R.id.upload_size).getSelectedItem());
		spinner(upload, R.id.upload_type).setSelection(UploadActivity.UPLOAD_KIND_PRIVATE);
		upload.findViewById(R.id.upload_go).performClick();
		assertTrue(upload.isFinishing());
		Intent result = shadowOf(upload).getResultIntent();
		assertEquals("Private", result.getStringExtra("type"));
		// With category left on "Personal" and size on the first tag entry, the result carries
		// "SS25" and size 0, the index of 960x720.
		assertEquals("SS25", result.getStringExtra("category"));
		assertEquals(trips, result.getStringExtra("album"));
		assertEquals("sunrise", result.getStringExtra("title"));
		assertEquals(0, result.getIntExtra("size", -1));
	}

	@Test
	public void cancelReturnsNothingAndARotationKeepsTheChoices() throws Exception {
		login("fay@example.com");
		ActivityController<UploadActivity> controller = open();
		UploadActivity upload = controller.get();
		spinner(upload, R.id.upload_type).setSelection(1);
		spinner(upload, R.id.upload_category).setSelection(3);
		spinner(upload, R.id.upload_size).setSelection(1);
		((EditText) upload.findViewById(R.id.filename)).setText("renamed");
		Configuration turned = new Configuration(upload.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The same activity instance survives the change, so the four choices are still in place.
		assertEquals(upload, controller.get());
		assertEquals(1, spinner(upload, R.id.upload_type).getSelectedItemPosition());
		assertEquals(3, spinner(upload, R.id.upload_category).getSelectedItemPosition());
		assertEquals(1, spinner(upload, R.id.upload_size).getSelectedItemPosition());
		assertEquals("renamed", ((EditText) upload.findViewById(R.id.filename)).getText().toString());
		upload.findViewById(R.id.upload_cancel).performClick();
		assertTrue(upload.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
	}

	@Test
	public void newAlbumIsSavedOnceAndListedSelected() throws Exception {
		login("gus@example.com");
		UploadActivity upload = open().get();
		upload.findViewById(R.id.CreateAlbumButton).performClick();
		AlbumDialog dialog = (AlbumDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.albumname)).setText("Party");
		View save = dialog.findViewById(R.id.create_album);
		// A second tap on save still yields only one new album, as the count of two below shows.
		save.performClick();
		save.performClick();
		TestPhotos.settle();
		assertFalse(dialog.isShowing());
		Spinner albums = spinner(upload, R.id.blogalbums);
		assertEquals(2, albums.getCount());
		assertEquals("Party", albums.getSelectedItem());

		upload.findViewById(R.id.CreateAlbumButton).performClick();
		dialog = (AlbumDialog) ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and the list stays at two.
		dialog.findViewById(R.id.create_cancel).performClick();
		TestPhotos.settle();
		assertFalse(dialog.isShowing());
		assertEquals(2, albums.getCount());
	}

	@Test
	public void voiceInputFillsTheTitleAndTheAlbumName() throws Exception {
		login("hal@example.com");
		UploadActivity upload = open().get();
		// Added after open, on the activity's package manager, before the voice button is tapped.
		addRecognizer(upload);
		upload.findViewById(R.id.UploadSpeechRecogButton).performClick();
		Intent listen = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
		// The result goes back through the activity; the heard word replaces the filename text.
		shadowOf(upload).receiveResult(listen, Activity.RESULT_OK, heard("sunset"));
		assertEquals("sunset", ((EditText) upload.findViewById(R.id.filename)).getText().toString());

		upload.findViewById(R.id.CreateAlbumButton).performClick();
		AlbumDialog dialog = (AlbumDialog) ShadowDialog.getLatestDialog();
		// The dialog's button also starts its request from the activity, and the reply fills the
		// dialog's album name instead.
		dialog.findViewById(R.id.UploadSpeechRecogButton).performClick();
		listen = shadowOf(upload).getNextStartedActivityForResult().intent;
		shadowOf(upload).receiveResult(listen, Activity.RESULT_OK, heard("summer"));
		assertEquals("summer", dialog.getEditText());
	}

	@Test
	public void withoutARecognizerVoiceButtonsWarnAndTurnOff() throws Exception {
		login("ida@example.com");
		UploadActivity upload = open().get();
		View voice = upload.findViewById(R.id.UploadSpeechRecogButton);
		voice.performClick();
		// With no recognizer the tap shows this toast and disables the button, and the dialog's
		// button does the same.
		assertEquals("Voice recognition is not available on this phone.", ShadowToast.getTextOfLatestToast());
		assertFalse(voice.isEnabled());
		upload.findViewById(R.id.CreateAlbumButton).performClick();
		View dialogVoice = ShadowDialog.getLatestDialog().findViewById(R.id.UploadSpeechRecogButton);
		dialogVoice.performClick();
		assertFalse(dialogVoice.isEnabled());
	}
}
