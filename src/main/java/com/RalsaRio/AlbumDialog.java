/*
 * Shows a title-less dialog where the user types or dictates an album name, and hands the typed
 * text back to the caller through a Message. The constructor runs init, which inflates the layout,
 * wires the save, cancel and speech buttons, and stores the Message. Save puts the field's text
 * into the Message's obj, sends it once and closes the dialog; cancel closes without sending
 * anything. The speech button starts a recognizer from the hosting Activity, and
 * SetEditTextFromSpeech puts a recognized phrase into the field.
 */
package com.RalsaRio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.RalsaRio.gallery.R;
import com.RalsaRio.popup.ManageKeyguard;

import java.util.ArrayList;
import java.util.List;

public class AlbumDialog extends Dialog {

	private EditText mAlbumname;
	private Context mContext;
	
	/**
	 * Request code for voice recognition activity; this can be any integer,
	 * so long as it's unique within this application.
	 */
	public static final int ALBUM_VOICE_RECOGNITION_REQUEST_CODE=3333;
	
	/**
	 * Sends the reply at most once: the null check and the clearing of mResponse afterwards mean a
	 * second tap finds nothing to send, and when no Message is held the dialog stays open.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (mResponse != null) {
            	// obj receives the field's Editable as returned by getText, not a String.
            	mResponse.obj = mAlbumname.getText();
            	try{
            		// Any exception from delivery is swallowed, so the Message is still cleared
            		// and the dialog still closes.
            		mResponse.sendToTarget();
            	}catch(Exception e){
            		//Just ignore.
            	}
            	
                // Clear out the response so we can't use it again.
                mResponse = null;
                
                // Will cancel the dialog
                dismiss();
            }
        }
    };
     private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Will cancel the dialog
            dismiss();
        }
    };

	private Message mResponse;

    void init(Context context, Resources resources, Message resp){
    	// With a null Message nothing is inflated or wired and mAlbumname stays null, which
    	// SetEditText and SetEditTextFromSpeech check for.
    	if(resp==null){
    		return;
    	}
    	mContext = context;
    	// Android requires window features to be requested before setContentView is called.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.album_dlg);
    	mAlbumname = (EditText)findViewById(R.id.albumname);
    	Button save = (Button)findViewById(R.id.create_album);
    	save.setOnClickListener(saveListener);
    	Button cancel = (Button)findViewById(R.id.create_cancel);
    	cancel.setOnClickListener(cancelListener);
    	
    	mResponse = resp;
    	
    	// Check to see if a recognition activity is present when the button is clicked
		ImageView SpeechRecogButton = (ImageView) findViewById(R.id.UploadSpeechRecogButton);
		SpeechRecogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				PackageManager pm = mContext.getPackageManager();
				// Recognition is offered only when some installed activity handles the speech
				// intent.
				List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
				
				if (activities.size() > 0) {
					// The recognizer launches only after the keyguard is exited; mContext must be
					// an Activity for the cast, and the result reaches that Activity's
					// onActivityResult with ALBUM_VOICE_RECOGNITION_REQUEST_CODE.
					ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
						public void LaunchOnKeyguardExitSuccess() {
							((Activity) mContext).startActivityForResult(intent,
									ALBUM_VOICE_RECOGNITION_REQUEST_CODE);
						}
					});
				} else {
					Toast.makeText(mContext, R.string.error_no_voice_recognition, Toast.LENGTH_LONG)
					.show();
					// Disabling the button stops further taps once no recognizer has been found.
					v.setEnabled(false);
				}
			}
			
		});
    }
    
    public void SetEditTextFromSpeech(Intent data){
		ArrayList<String> results = data.getStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS);
		// Takes the first candidate, so data must carry a non-empty EXTRA_RESULTS list.
		String SpeechText = results.get(0);
		
		if(mAlbumname != null && SpeechText != null){
			mAlbumname.setText(SpeechText);
			// Moves the cursor to the end of the new text; after "Trip", for example, the
			// selection sits at 4.
			mAlbumname.setSelection(SpeechText.length());
		}
	}
    
    public AlbumDialog(Context context, Resources resources, Message resp)
    {
    	super(context);
    	init(context, resources, resp);
    }
    
	public String getEditText() {
		// Requires init to have run with a non-null Message, otherwise mAlbumname is null.
		String edit= mAlbumname.getText().toString();
		return edit;
	}
	
	public void SetEditText(String setText) {
		
		if(mAlbumname != null && setText != null){
			mAlbumname.setText(setText);
			mAlbumname.setSelection(setText.length());
		}
	}
	
}
