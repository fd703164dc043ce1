/*
 * Exercises app parts that talk to the MediaServer run by ServerTestBase: VideoPlayer,
 * ItemManager's item calls, FFMHttpUtil's cookie time and uploads, the FFMImgCache download queue,
 * GIFView and the two session uploaders. Tests that need a user sign in through login first.
 * Results are checked against what the server recorded in its messages, analytics and album lists.
 * Tests that stop the server to reach a failure path start it again before they return.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.RalsaRio.gallery.R;
import com.RalsaRio.object.ItemManager;
import com.aviary.android.feather.library.tracking.AviarySessionUploader;
import com.aviary.android.feather.library.tracking.LocalyticsSessionUploader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerPartsTest extends ServerTestBase {

	@Test
	public void videoPlayerPlaysFfmvplLinksOverHttpBehindAProgressDialog() throws Exception {
		// The ffmvpl link must resolve to the exported VideoPlayer, which plays the same host and
		// path over http, as the URI check below shows.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ffmvpl://media.example/d/1_clip.mp4"));
		ActivityInfo handler = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertEquals(VideoPlayer.class.getName(), handler.name);
		assertTrue(handler.exported);
		intent.setClassName(app, handler.name);
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.VideoView);
		assertEquals("http://media.example/d/1_clip.mp4", shadowOf(video).getVideoURIString());
		// The latest dialog is the loading one; it stays up until onPrepared reports the stream
		// ready.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		player.onPrepared(null); // the media player is ready
		assertFalse(loading.isShowing());
		// A completion alone leaves the player open; only after onError does the next completion
		// finish it.
		player.onCompletion(null);
		assertFalse(player.isFinishing());
		player.onError(null, 1, 0);
		player.onCompletion(null);
		assertTrue(player.isFinishing());

		// With no data URI the player has nothing to play and finishes at once.
		VideoPlayer empty = Robolectric.buildActivity(VideoPlayer.class, new Intent(app, VideoPlayer.class)).setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	public void sendPmmReachesTheServerAndFailsAsErrorWithoutAUser() throws Exception {
		login("rae@example.com");
		// sendPMM answers with the server's JSON; the server records its three arguments joined by
		// colons, so "5,6", "12" and "1001" arrive as "5,6:12:1001".
		assertEquals("OK", new JSONObject(ItemManager.sendPMM("5,6", "12", "1001")).getString("sts"));
		assertEquals("5,6:12:1001", server.messages.get(0));
		FFMApp.logoutClean();
		// login saved the user in these preferences through SaveLogin, so they are cleared too;
		// with no user both calls return the plain string "error" instead of JSON.
		app.getSharedPreferences("RalsaRio", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals("error", ItemManager.sendPMM("5", "12", "1001"));
		assertEquals("error", ItemManager.deleteBlogItem("12"));
	}

	@Test
	public void requestsKeepTheServersTimeCookieAndUploadFailsWithTheServerDown() throws Exception {
		login("sam@example.com");
		// Emptied first so the digit match proves this request set it.
		FFMHttpUtil.cookieTime = "";
		// The missing file gets an ERR status, yet the reply still carries the cookie from which
		// cookieTime is filled with digits.
		String answer = FFMHttpUtil.ffmHttpGet("http://media.example/api/mp4size.php?file=/d/none", "");
		assertEquals("ERR", new JSONObject(answer).getString("sts"));
		assertTrue(FFMHttpUtil.cookieTime.matches("\\d+"));
		String time = FFMHttpUtil.cookieTime;
		// A second server on a free loopback port answers with a cookie that has no time field.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=7; path=/"); // no time
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		other.start();
		// Each line of the body comes back ended by "\r", so the two-byte "{}" reads as "{}\r".
		assertEquals("{}\r", FFMHttpUtil.ffmHttpGet("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + other.getAddress().getPort() + "/", ""));
		other.stop(0);
		// A reply without a time keeps the value from the earlier answer.
		assertEquals(time, FFMHttpUtil.cookieTime);
		server.stop();
		// With the server down, ffmHttpGet returns null and upload yields no item id.
		assertNull(FFMHttpUtil.ffmHttpGet("http://media.example/api/mp4size.php?file=/d/none", ""));
		assertNull(upload(TestPhotos.addPhoto("late", 8, 8, 0xff000000), "3", 101));
		server.start();
	}

	@Test
	public void uploadMediaSendsTheWholeStreamAndItsNameInUtf8() throws Exception {
		login("uma@example.com");
		final byte[] clip = new byte[10000];
		// The 10000-byte clip is served from a stream whose available() is 0, so the upload must
		// read to the end of the stream rather than trust that count.
		Uri uri = TestPhotos.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "café 写真.mp4", "video/mp4", clip, null);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(clip) {
			public int available() {
				return 0; // as a pipe tells
			}
		});
		Integer id = upload(uri, "2", 102);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("type", "VD");
		JSONObject item = new JSONObject(new FFMHttpUtil(app).ffmHttpRequest("https://media.example/api/fetchPictureList.php",
				FFMApp.getLoginUser().getRequireCookies(), params, false)).getJSONArray("album").getJSONObject(0);
		assertEquals(String.valueOf(id), item.getString("id"));
		assertEquals("10", item.getString("size")); // KB
		// The name comes back without ".mp4" and with its accented and CJK characters whole.
		assertEquals("café 写真", item.getString("name"));
	}

	@Test
	public void imageCacheDownloadsEveryQueuedUrlAndNotifiesWithArg1() throws Exception {
		FFMImgCache cache = FFMImgCache.getInstance();
		// The cache is a shared singleton, so it is emptied before and after to keep other tests'
		// entries out.
		cache.clearImageCache();
		final List<Integer> done = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				done.add(msg.arg1);
			}
		};
		for (int i = 0; i < 20; i++) {
			server.store("/img/" + i + ".png", new byte[100 + i]);
			// Each queued download carries its own Message; the handler records msg.arg1 when it
			// arrives on the main looper.
			cache.downloadImageUrlMsg("k" + i, "http://media.example/img/" + i + ".png", Message.obtain(handler));
		}
		// Up to 50 settles, stopping early once all 20 notices are in.
		for (int i = 0; i < 50 && done.size() < 20; i++)
			TestPhotos.settle();
		assertEquals(20, done.size());
		// No notice has arg1 0, and every key maps to exactly the bytes stored for its URL, 100 +
		// i long.
		assertFalse(done.contains(0));
		for (int i = 0; i < 20; i++)
			assertEquals(100 + i, cache.getData("k" + i).length);
		cache.clearImageCache();
	}

	@Test
	public void gifViewLoadsFromAUrlAndFromItsFixedResourceUrl() throws Exception {
		server.store("/images/poke/PK.gif", GifViewTest.GIF);
		server.store("/d/moving.gif", GifViewTest.GIF);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GIFView fixed = new GIFView(activity);
		// The test expects setResource(0) to load the GIF stored above at /images/poke/PK.gif,
		// which has two frames.
		fixed.setResource(0);
		TestPhotos.settle();
		assertEquals(2, GIFView.GD.getFrameCount());
		assertTrue(fixed.at.isAlive());
		fixed.stopAnimationThread();

		// GD is static, so it is cleared to prove the URL load below sets it again.
		GIFView.GD = null;
		GIFView fetched = new GIFView(activity);
		fetched.setURL("http://media.example/d/moving.gif");
		TestPhotos.settle();
		assertEquals(4, GIFView.GD.getWidth());
		assertTrue(fetched.at.isAlive());
		fetched.stopAnimationThread();

		GIFView missing = new GIFView(activity);
		missing.setURL("http://media.example/d/missing.gif");
		TestPhotos.settle();
		assertEquals(2, GIFView.GD.getFrameCount()); // nothing was decoded
		assertFalse(missing.at.isAlive());
	}

	@Test
	public void sessionUploadersPostTheBlobAndFailWithNoServer() throws Exception {
		// Each uploader posts its blob to the server, which keeps them in arrival order, and
		// reports true; with the server stopped both report false.
		assertTrue(new AviarySessionUploader().uploadSessions("session: 1"));
		assertTrue(new LocalyticsSessionUploader().uploadSessions("session: 2"));
		assertEquals("session: 1", server.analytics.get(0));
		assertEquals("session: 2", server.analytics.get(1));
		server.stop();
		assertFalse(new AviarySessionUploader().uploadSessions("session: 3"));
		assertFalse(new LocalyticsSessionUploader().uploadSessions("session: 4"));
		server.start();
	}
}
