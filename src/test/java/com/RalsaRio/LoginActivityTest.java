/*
 * Drives LoginActivity against the test server from ServerTestBase. The form is filled in and sent
 * with login_go, and the activity's result shows whether login worked. On success the activity
 * finishes with RESULT_OK and the server's JSON in the json extra; on failure it stays open.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.RalsaRio.gallery.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest extends ServerTestBase {

	/**
	 * settle after the click gives the request and its answer time to complete before the caller
	 * checks the activity.
	 */
	private LoginActivity signIn(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_go).performClick();
		TestPhotos.settle();
		return login;
	}

	@Test
	public void goodCredentialsReturnTheServersAnswer() throws Exception {
		LoginActivity login = signIn("ann@example.com", "pw");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		JSONObject json = new JSONObject(shadowOf(login).getResultIntent().getStringExtra("json"));
		assertEquals("ann", json.getString("n"));
		assertEquals("http://media.example", json.getString("pix"));
	}

	@Test
	public void emptyRefusedOrUnansweredLoginsStayWithAToast() throws Exception {
		// An empty password gets the failure toast. With the server then stopped, a second try
		// gets no answer and must also leave the activity open. The server is started again before
		// the test ends.
		LoginActivity login = signIn("ann@example.com", "");
		assertFalse(login.isFinishing());
		assertEquals("Login failed, please check your email and password.", ShadowToast.getTextOfLatestToast());
		server.stop();
		login.findViewById(R.id.login_go).performClick();
		TestPhotos.settle();
		assertFalse(login.isFinishing());
		server.start();
	}

	@Test
	public void cancelReturnsNothing() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Cancel finishes the activity with RESULT_CANCELED and no data.
		login.findViewById(R.id.login_cancel).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}
}
