/*
 * Plays a video full screen, with standard media controls, from the URI the activity was started
 * with after rewriting its scheme text. A progress dialog that can't be cancelled covers the
 * loading. onPrepared or onError dismiss it, and onDestroy dismisses it too if it was created. An
 * error sets playerror, so the completion callback that follows closes the activity, while a
 * normal end leaves it open.
 */
package com.RalsaRio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.RalsaRio.gallery.R;

public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private boolean playerror = false;
	private ProgressDialog mProgressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Intent newIntent = getIntent();
		if (newIntent != null) {
			Uri data = newIntent.getData();

			// With no data URI there is nothing to play, so the activity finishes before any
			// layout is set.
			if (data == null) {
				finish();
			} else {
				// Must come before setContentView.
				requestWindowFeature( Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

						
	            String mUrl = data.toString().replaceAll("ffmvpl", "http" );
	
				setContentView(R.layout.videoplayer);

				final VideoView videoView = (VideoView) findViewById(R.id.VideoView);
				videoView.setOnPreparedListener(this);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);

				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);

				Uri video = Uri.parse(mUrl);
				videoView.setMediaController(mediaController);
				videoView.setVideoURI(video);
				// Called before preparation ends; VideoView starts playing once the media is
				// prepared.
				videoView.start();

				mProgressDialog = new ProgressDialog(VideoPlayer.this);
				mProgressDialog.setTitle( "Loading Video");
				mProgressDialog.setMessage("Loading Video ..., Please Wait");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playerror) {
			finish();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mProgressDialog.dismiss();
		// signal the oncompletion method to close
		// the activity
		playerror = true;
		// Returning false makes MediaPlayer call onCompletion next, and that finishes the activity
		// because playerror is now set.
		return false;
	}
}
