/*
 * Small checks of separate parts: User's phone flags read from the confirmed code, ZoomState's
 * change flag, and the thumbnail helper chosen for the SDK that Robolectric runs.
 */
package com.RalsaRio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.RalsaRio.object.User;
import com.RalsaRio.util.FFMThumbUtil;
import com.RalsaRio.util.FFMThumbUtil5;
import com.RalsaRio.util.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

	@Test
	public void userFlagsReadTheConfirmedCode() {
		User user = new User();
		// Code "2" reads as confirmed and not blocked; "3" reads as blocked and not confirmed.
		user.setConfirmed("2");
		assertTrue(user.isPhoneNumberConfirmed());
		assertFalse(user.isPhoneNumberBlocked());
		user.setConfirmed("3");
		assertFalse(user.isPhoneNumberConfirmed());
		assertTrue(user.isPhoneNumberBlocked());
	}

	@Test
	public void zoomStateChangesOnlyOnANewValue() {
		ZoomState zoom = new ZoomState();
		// A new ZoomState set to 0 reports no change, while setting it to 2 does.
		zoom.setZoom(0);
		assertFalse(zoom.hasChanged());
		zoom.setZoom(2);
		assertTrue(zoom.hasChanged());
	}

	@Test
	public void thumbUtilOfThisSdkMakesThumbnailsFromTheMediaStore() throws Exception {
		TestPhotos.registerMediaStore();
		Uri photo = TestPhotos.addPhoto("thumb", 400, 300, 0xff336699);
		FFMThumbUtil util = FFMThumbUtil.getAPI();
		assertTrue(util instanceof FFMThumbUtil5);
		// The thumbnail is requested by the photo's id, the Uri's last segment. Its middle must
		// stay within 8 of the source's 0x33 red and 0x99 blue, allowing for compression.
		Bitmap thumb = util.generateThumbNail(RuntimeEnvironment.getApplication(), photo.getLastPathSegment());
		assertTrue(thumb.getWidth() <= 400);
		int c = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		assertTrue(Math.abs(((c >> 16) & 0xff) - 0x33) < 8 && Math.abs((c & 0xff) - 0x99) < 8);
	}
}
