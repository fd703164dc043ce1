package com.RalsaRio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.RalsaRio.FFMApp;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.TestPhotos;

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
		assertTrue(app instanceof FFMApp);
		assertNotNull(FFMImgCache.getInstance());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(ManagePhotos.class.getName(), next.getComponent().getClassName());
		assertEquals(ManagePhotos.MANAGE_PHOTO, next.getIntExtra("manage", 0));

		ManagePhotos gallery = Robolectric.buildActivity(ManagePhotos.class, next).setup().get();
		for (int i = 0; i < 50 && !gallery.titlebar.getText().toString().endsWith("(2)"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals("All Images (2)", gallery.titlebar.getText().toString());
		assertEquals(2, gallery.gridview.getAdapter().getCount());
	}
}
