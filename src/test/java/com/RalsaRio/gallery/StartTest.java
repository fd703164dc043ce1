/*
 * Checks the app's start under Robolectric: the launcher activity must finish and forward to the
 * gallery in manage mode, which then lists the two seeded photos. A second test drives FFMApp's
 * login storage through SaveLogin, logoutClean and onCreate, then its user settings, version
 * suffix and phone number.
 */
package com.RalsaRio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.os.Looper;

import com.RalsaRio.FFMApp;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.TestPhotos;
import com.RalsaRio.object.User;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@SuppressWarnings("unchecked")
	@Test
	public void launcherOpensTheGalleryInManageMode() throws Exception {
		TestPhotos.registerMediaStore();
		TestPhotos.addPhoto("one", 64, 48, 0xffff0000);
		TestPhotos.addPhoto("two", 48, 64, 0xff00ff00);
		Context app = RuntimeEnvironment.getApplication();
		// The test application is the app's FFMApp, and its image cache already exists once the
		// app has started.
		assertTrue(app instanceof FFMApp);
		assertNotNull(FFMImgCache.getInstance());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		// The launcher finishes at once and only forwards.
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(ManagePhotos.class.getName(), next.getComponent().getClassName());
		assertEquals(ManagePhotos.MANAGE_PHOTO, next.getIntExtra("manage", 0));

		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, next).setup().get();
		// Polls up to 50 times, advancing the main looper 50 ms each time, until the title shows
		// both photos; the assertions below fail if they never load.
		for (int i = 0; i < 50 && !gallery.titlebar.getText().toString().endsWith("(2)"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals("All Images (2)", gallery.titlebar.getText().toString());
		assertEquals(2, gallery.gridview.getAdapter().getCount());
	}

	@Test
	public void appSavesAndRestoresTheLoginAndKeepsItsSettings() throws Exception {
		FFMApp app = (FFMApp) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("RalsaRio", Context.MODE_PRIVATE);
		try {
			// An answer missing the other fields throws JSONException, and the check that sdir is
			// absent shows nothing was written before the throw.
			FFMApp.SaveLogin(new JSONObject("{sdir: '7', h: 'ab'}"), prefs);
			fail();
		} catch (JSONException expected) {
		}
		assertFalse(prefs.contains("sdir"));
		FFMApp.SaveLogin(new JSONObject("{sdir: '7', h: 'ab', n: 'n1', blog: 'B/', tone: 't', pix: 'p', video: 'v', confirmed: '2'}"), prefs);
		User user = FFMApp.getLoginUser();
		// The cookie string joins sdir, h and n as name=value pairs, in that order.
		assertEquals("sdir=7;h=ab;name=n1", user.getRequireCookies());
		// myblogUrl is the blog field followed by the path, with the sdir value as uid.
		assertEquals("B/iui/wblog.php?uid=7&", user.myblogUrl);
		assertTrue(user.isPhoneNumberConfirmed());
		// logoutClean clears the login in memory but leaves the preferences, since onCreate can
		// restore it.
		FFMApp.logoutClean();
		assertFalse(FFMApp.isUserLogin());
		app.onCreate(); // the next start restores the saved login
		assertTrue(FFMApp.isUserLogin());

		app.setUserPrefBoolean(FFMApp.IS_USER_ALLOW_TALK_POPUP, false);
		// onPostExecute(null) records in the preferences that the preset input was added.
		app.onPostExecute(null);
		assertTrue(prefs.getBoolean(FFMApp.IS_PRESET_INPUT_ADDED, false));
		// setLoginUser rebuilds the user from the preferences, so it sees the talk popup flag just
		// stored as false.
		FFMApp.setLoginUser(prefs);
		assertFalse(FFMApp.getLoginUser().isAllowTalkPopup());
		assertEquals("&v=1.21", FFMApp.getVersionNameURLAppend());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
		assertEquals("5550100", app.getMyPhoneNumber());
	}
}
