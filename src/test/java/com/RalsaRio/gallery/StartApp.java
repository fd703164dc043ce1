/*
 * Loads the picture files from the folder named by the photos system property into the test media
 * store, then starts the app's launcher activity and follows the activity it starts. With the
 * login property set, it also starts a local media server, signs in with that email, uploads every
 * photo to the user's blog and opens the blog album instead. After running the main looper for a
 * while, it draws the reached screen's decor view into target/screen.png. It then prints which
 * activity and title it reached.
 */
package com.RalsaRio.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.RalsaRio.BlogAlbum;
import com.RalsaRio.FFMApp;
import com.RalsaRio.FFMHttpUtil;
import com.RalsaRio.TestPhotos;
import com.RalsaRio.library.IImageList;
import com.RalsaRio.library.ImageManager;
import com.RalsaRio.object.User;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;

import standin.MediaServer;

/**
 * Starts the app as the phone's launcher does, under Robolectric, with the media store stand-in
 * holding the pictures of the folder -Dphotos names (JPEG, PNG, GIF), and writes the screen it
 * reaches to target/screen.png. Run: mvn -q test -Dtest=StartApp -Dphotos=FOLDER
 * With -Dlogin=EMAIL the media server stand-in runs too, that user signs in, the pictures are
 * uploaded to the user's blog, and the screen is the blog album that shows what the server stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The casts of Class.forName results to Activity classes are unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		TestPhotos.registerMediaStore();
		// Defaults to a photos folder in the working directory; listFiles gives null when the
		// folder is missing, and then no pictures are added.
		File[] files = new File(System.getProperty("photos", "photos")).listFiles();
		if (files != null) {
			// Sorted so rows are inserted in file-name order, which fixes the order the gallery
			// lists them in.
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName().toLowerCase();
				// The lowercased extension chooses the MIME type; any other file is skipped.
				String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
						: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
				if (mime != null)
					TestPhotos.addFile(f.getName(), mime, Files.readAllBytes(f.toPath()), null);
			}
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		// The launcher activity forwards to the next screen; next is null if it started none, and
		// then the launcher itself stays the screen.
		Intent next = shadowOf(screen).getNextStartedActivity();
		MediaServer server = null;
		String email = System.getProperty("login");
		if (email != null) {
			// a signed-in user whose pictures were uploaded: the blog album shows what the server stored
			server = new MediaServer(new File("target/server"));
			server.start();
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("email", email);
			params.put("password", "start");
			// SaveLogin writes the server's JSON answer into the preferences the app reads, and
			// getLoginUser then gives the user whose blog URL and cookies the uploads use.
			FFMApp.SaveLogin(new JSONObject(FFMHttpUtil.ffmHttpPost("http://media.example/api/loginApi.php", null, params)),
					app.getSharedPreferences("RalsaRio", Context.MODE_PRIVATE));
			User user = FFMApp.getLoginUser();
			IImageList photos = ImageManager.makeImageList(app.getContentResolver(), ImageManager.DataLocation.ALL, 1, 2, null);
			// Each picture in the media store is uploaded by its full-size Uri.
			for (int i = 0; i < photos.getCount(); i++)
				new FFMHttpUtil(screen).uploadMedia("SS25", 101, "3", user.getBlogURL(), photos.getImageAt(i).fullSizeImageUri(), user.getRequireCookies(), false, false);
			// Replaces the launcher's target, so the screen built next is this user's blog album.
			next = new Intent(app, BlogAlbum.class).putExtra("user_id", user.uid).putExtra("hash_code", user.hash)
					.putExtra("item_type", "SS").putExtra("source", BlogAlbum.MANAGE_BLOG).putExtra("public", false);
		}
		if (next != null)
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		// Forty rounds of a 25 ms real sleep plus 50 ms of looper time give background work about
		// one second of real time and two seconds of main-looper time to post results before the
		// shot.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View root = screen.getWindow().getDecorView();
				// Sized from the decor view, which setup() has already laid out.
				Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		if (server != null)
			server.stop();
		// The title id depends on which screen was reached; findViewById gives null when the
		// screen lacks it, and then no title is printed.
		TextView title = (TextView) screen.findViewById(email == null ? R.id.photoListTitle : R.id.blogAlbumTitle);
		System.out.println("Reached " + screen.getClass().getSimpleName()
				+ (title != null ? " titled \"" + title.getText() + "\"" : "") + "; screen in " + png.getAbsolutePath());
	}
}
