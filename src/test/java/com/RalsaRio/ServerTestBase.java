/*
 * Gives each test a running MediaServer over a fresh "server" folder inside a TemporaryFolder and
 * a registered media store provider, and stops the server after the test. login and upload are
 * shared steps: login signs in and saves the user as the app would, and upload sends a media store
 * row through FFMHttpUtil for that user.
 */
package com.RalsaRio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.RalsaRio.object.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import standin.MediaServer;

/**
 * Runs the media server stand-in and the media store stand-in for a test.
 */
public abstract class ServerTestBase {
	/**
	 * The JUnit rule deletes the folder after each test, so no stored file reaches the next test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected MediaServer server;
	protected Context app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestPhotos.registerMediaStore();
		server = new MediaServer(folder.newFolder("server"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs in through the server and saves the login as the app does. */
	protected User login(String email) throws Exception {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("email", email);
		params.put("password", "secret");
		String json = FFMHttpUtil.ffmHttpPost("http://media.example/api/loginApi.php", null, params);
		FFMApp.SaveLogin(new JSONObject(json), app.getSharedPreferences("RalsaRio", Context.MODE_PRIVATE));
		return FFMApp.getLoginUser();
	}

	/** Uploads a media store row with the app's FFMHttpUtil; the server's item id. */
	protected Integer upload(Uri uri, String type, int album) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		User user = FFMApp.getLoginUser();
		// login must run first, since the blog URL and cookies come from the saved user; the
		// result is null when the upload fails.
		return new FFMHttpUtil(activity).uploadMedia("SS25", album, type, user.getBlogURL(), uri, user.getRequireCookies(), false, false);
	}
}
