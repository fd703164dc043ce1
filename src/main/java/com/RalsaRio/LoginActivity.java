/*
 * Shows the login form and posts the email and password off the main thread through LoginTask.
 * Back on the main thread, the answer is checked before it is handed to the caller. Only a reply
 * that parses as a JSON object holding every LOGIN_KEYS entry finishes the activity. Any
 * exception, whether from parsing or from a missing key, shows the toast and leaves the form open
 * for another try.
 */
package com.RalsaRio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.RalsaRio.gallery.R;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Signs the user in with email and password. A server answer that FFMApp.SaveLogin can take is
 * returned as the "json" extra with RESULT_OK; Cancel returns nothing.
 */
public class LoginActivity extends Activity {
	static final String LOGIN_URL = "http://media.example/api/loginApi.php";
	/**
	 * Every one of these must be present in the answer; a single missing key counts as a failed
	 * login.
	 */
	static final String[] LOGIN_KEYS = { "sdir", "h", "n", "blog", "tone", "pix", "video" };

	private EditText mEmail;
	private EditText mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		((Button) findViewById(R.id.login_go)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap starts its own task, so repeated taps send repeated posts.
				new LoginTask().execute(mEmail.getText().toString(), mPassword.getText().toString());
			}
		});
		((Button) findViewById(R.id.login_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private class LoginTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... args) {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("email", args[0]);
			params.put("password", args[1]);
			return FFMHttpUtil.ffmHttpPost(LOGIN_URL, null, params);
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				JSONObject jobj = new JSONObject(json);
				for (String key : LOGIN_KEYS) {
					if (!jobj.has(key))
						throw new Exception("login answer lacks " + key);
				}
				Intent intent = new Intent();
				// The raw reply string goes back, not the parsed object.
				intent.putExtra("json", json);
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				Toast.makeText(LoginActivity.this, "Login failed, please check your email and password.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
