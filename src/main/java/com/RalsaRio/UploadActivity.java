/*
 * Shows an upload form for a picture, a tone or a video, and hands the user's choices back to the
 * caller as result extras. onCreate reads the type, title, size tag and album from the launching
 * intent, builds the form with init, then starts an AlbumsDownloader. Its JSON reply flows through
 * processJsonAlbums into two parallel album lists, and activateAlbumSpinner redraws the album
 * spinner from them. init runs again on a configuration change, with the current spinner
 * positions, and a name typed in the new-album dialog triggers a fresh download. Save packs the
 * choices into a Bundle and finishes with RESULT_OK, while cancel finishes without setting a
 * result.
 */
package com.RalsaRio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.RalsaRio.gallery.R;
import com.RalsaRio.object.User;
import com.RalsaRio.popup.Log;
import com.RalsaRio.popup.ManageKeyguard;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity {

	/**
	 * Values of the "type" extra read in onCreate; init chooses the category arrays, the title and
	 * the default category from them.
	 */
	public static final int UPLOAD_TYPE_PIX = 1;
	public static final int UPLOAD_TYPE_TONE = 2;
	public static final int UPLOAD_TYPE_VIDEO = 3;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 8888;
	/**
	 * These are also positions in mTypeArray and in the type spinner.
	 */
	public static final int UPLOAD_KIND_PUBLIC = 0;
	public static final int UPLOAD_KIND_FRIEND = 1;
	public static final int UPLOAD_KIND_PRIVATE = 2;
	
	/**
	 * These are used as positions in the category spinner, not as keys: init passes them to
	 * setSelection, so 21 selects the 22nd category entry.
	 */
	public static final int UPLOAD_CATEGORY_PERSONAL = 21;
	public static final int UPLOAD_CATEGORY_PERSONAL_PHOTO = UPLOAD_CATEGORY_PERSONAL;
	public static final int UPLOAD_CATEGORY_PERSONAL_VIDEO = 13;
	public static final int UPLOAD_CATEGORY_PERSONAL_TONE = 16;
	
	/**
	 * Set once in onCreate; onConfigurationChanged and processJsonAlbums read it later.
	 */
	private int mType;
	/**
	 * Kept so that init can rebuild the size spinner after a configuration change.
	 */
	private String mSizetag;
	
	/**
	 * Parallel arrays from resources: the spinner shows the values, and save returns the key at
	 * the same position.
	 */
	private String[] mCategoryKeyArray;
	private String[] mCategoryValueArray;
	private ArrayList<String> mTypeArray;
	/**
	 * Stays null unless the size tag has a comma after its first character; save and
	 * onConfigurationChanged read the size spinner only when this is non-null.
	 */
	private ArrayList<String> mSizeArray=null;
	/**
	 * Category position to select; it starts as the per-type personal constant, and init's
	 * defaultCategory overrides it.
	 */
	private int mDefaultSelection;
	
    private Spinner mCategorySpinner;
    private Spinner mTypeSpinner;
    private Spinner mSizeSpinner;
    private EditText mFilename;
	private ImageView mNewAlbumButton;
    
	private TextView mAlbumsLabel;
	private Spinner mAlbumsSpinner;
	/**
	 * Parallel to mAlbumIdList, so one index gives the name and the id of the same album; index 0
	 * is the fixed album for the upload type.
	 */
	private ArrayList<String> mAlbumNameList;
	private ArrayList<String> mAlbumIdList;
	/**
	 * Set by the new-album dialog; once set, every later fetch sends it as album_name.
	 */
	private String mNewAlbum_name;

	
	/**
	 * Created with this activity; fetchAlbums uses it on the background thread.
	 */
	FFMHttpUtil ffmutil = new FFMHttpUtil( this );
	/**
	 * Maps each UPLOAD_KIND_* to the string that init puts in the type spinner at that position.
	 * Any other value gives "Unknown".
	 */
	static public String KindToName( int kind ){
		String s;
		switch ( kind ){
		case UPLOAD_KIND_PUBLIC:
			s = "Public";
			break;
		case UPLOAD_KIND_FRIEND:
			s = "Friend";
			break;
		case UPLOAD_KIND_PRIVATE:
			s = "Private";
			break;
		default:
			s = "Unknown";
			break;
		}
		return s;
	}

	/**
	 * A call with a String picks this overload over Activity.setTitle(CharSequence), so the text
	 * goes into the layout's uploadTitle view, not the window title.
	 */
	public void setTitle( String title ){
		TextView tv = (TextView)findViewById( R.id.uploadTitle );
		if ( tv != null )
			tv.setText( title );

	}
	
	/**
	 * Rebuilds the whole layout. onCreate passes -1 for every default, meaning "use the default".
	 * onConfigurationChanged passes the current spinner positions so they survive the rebuild. An
	 * unknown type returns right after setContentView, and no widgets are wired.
	 */
	void init( Resources resources, int type, String title, String sizetag, int defaultCategory, int defaultKind, int defaultSize, int defaultAlbum ){
		
		// A null Resources leaves the current layout untouched.
		if ( resources != null ){
			// This replaces the whole view tree, so every widget field below must be looked up
			// again.
			setContentView( R.layout.upload_dlg );
			
			switch ( type ){
			case UPLOAD_TYPE_PIX:
				mCategoryKeyArray = resources.getStringArray( R.array.ss_category_keys );		
				mCategoryValueArray = resources.getStringArray( R.array.ss_category_values );		
				// A picture upload with a size tag gets the picture title; without a tag it gets
				// the generic one.
				if ( sizetag == null )
					setTitle( resources.getString( R.string.upload_dlg_title ) );
				else
					setTitle( resources.getString( R.string.upload_dlg_title_pix ) );
				mDefaultSelection = UPLOAD_CATEGORY_PERSONAL_PHOTO;
				break;
			case UPLOAD_TYPE_TONE:
				mCategoryKeyArray = resources.getStringArray( R.array.rt_category_keys );		
				mCategoryValueArray = resources.getStringArray( R.array.rt_category_values );		
				setTitle( resources.getString( R.string.upload_dlg_title_tone ) );
				mDefaultSelection = UPLOAD_CATEGORY_PERSONAL_TONE;
				break;
			case UPLOAD_TYPE_VIDEO:
				mCategoryKeyArray = resources.getStringArray( R.array.vd_category_keys );		
				mCategoryValueArray = resources.getStringArray( R.array.vd_category_values );		
				setTitle( resources.getString( R.string.upload_dlg_title_video ) );
				mDefaultSelection = UPLOAD_CATEGORY_PERSONAL_VIDEO;
				break;
			default:
				return;
			}
			
			// After a rotation this is the current category position, which replaces the per-type
			// default.
			if ( defaultCategory != -1 )
				mDefaultSelection = defaultCategory;
			
	    	// upload types
	    	mTypeArray = new ArrayList<String>();
	    	// The order must match UPLOAD_KIND_*, because defaultKind and UPLOAD_KIND_PUBLIC are used
	    	// as positions. The chosen string itself is what gets returned as "type".
	    	mTypeArray.add( "Public" );
	    	mTypeArray.add( "Friend" );
	    	mTypeArray.add( "Private" );

	        mFilename = (EditText) findViewById(R.id.filename);
	        // After a rotation the title is the text typed so far, so edits survive the rebuild.
	        if ( title != null )
	        	mFilename.setText( title );
	        
	        // set type
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, mTypeArray);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        mTypeSpinner = (Spinner) findViewById(R.id.upload_type);
	        mTypeSpinner.setAdapter(adapter);
	        if ( defaultKind != -1 )
	        	mTypeSpinner.setSelection( defaultKind );
	        else
	        	mTypeSpinner.setSelection( UPLOAD_KIND_PUBLIC );
	        
	        // Set categories
	        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, mCategoryValueArray);
	        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mCategorySpinner = (Spinner) findViewById(R.id.upload_category);
	        mCategorySpinner.setAdapter(categoryAdapter);
			mCategorySpinner.setSelection( mDefaultSelection );

	        // Size
			if ( sizetag != null ){
				TextView sizelabel = (TextView) findViewById(R.id.upload_size_label);
    			mSizeSpinner = (Spinner) findViewById(R.id.upload_size);
    			// Splits at the first comma: "small,large" gives index 5 and the items "small" and
    			// "large". A tag that starts with a comma, or has none, gives 0 or -1 and hides
    			// the size widgets.
    			int index = sizetag.indexOf(",");
				if ( sizetag != null && index > 0 ){
					if ( sizelabel != null ) sizelabel.setVisibility( View.VISIBLE );
				    mSizeSpinner.setVisibility( View.VISIBLE );

					// Always two entries, so a size position is 0 or 1.
					mSizeArray = new ArrayList<String>();
					String size1 = sizetag.substring(0, index );
					String size2 = sizetag.substring( index+1 );
					mSizeArray.add( size1 );
					mSizeArray.add( size2 );
					ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, mSizeArray);
					sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSizeSpinner.setAdapter(sizeAdapter);
		        	if ( defaultSize != -1 )
		        		mSizeSpinner.setSelection( defaultSize );
		        	else
		        		mSizeSpinner.setSelection( 0 );

				}
				else{
					if ( sizelabel != null ) sizelabel.setVisibility( View.GONE  );
					mSizeSpinner.setVisibility( View.GONE );
				}
			}

	        Button save = (Button) findViewById(R.id.upload_go);
	        save.setOnClickListener(saveListener);

	        Button cancel = (Button) findViewById(R.id.upload_cancel);
	        cancel.setOnClickListener(cancelListener);

			// Checks first that some activity can handle speech recognition; if none can, a toast
			// is shown and the button is disabled so it can't be tried again.
			ImageView SpeechRecogButton = (ImageView) findViewById(R.id.UploadSpeechRecogButton);
			SpeechRecogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
			                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		    		PackageManager pm = getPackageManager();
		    		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		    		if (activities.size() > 0) {
		    			// The recognizer starts only from the keyguard-exit success callback, and
		    			// its result comes back to onActivityResult under
		    			// VOICE_RECOGNITION_REQUEST_CODE.
		    			ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
		    				public void LaunchOnKeyguardExitSuccess() {
		    					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE );
		    				}
		    			});
		    		} else {
		    			Toast.makeText(UploadActivity.this, R.string.error_no_voice_recognition, Toast.LENGTH_LONG).show();
		    			v.setEnabled(false);
		    		}
				}
			});

			mAlbumsSpinner = (Spinner) findViewById(R.id.blogalbums);
			mAlbumsLabel = (TextView)findViewById(R.id.blogalbums_label);
			
			mNewAlbumButton = (ImageView) findViewById(R.id.CreateAlbumButton);
			mNewAlbumButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNewAlbumDialog();
				}
			});
	        
	        // On the first init the album lists are still empty, so this does nothing until the
	        // download completes; after a rotation it rebuilds the spinner from the loaded lists.
	        activateAlbumSpinner();
	        
            // isShown checks the visibility of the spinner and its ancestors. When it passes, the
            // explicit position (or 0) replaces the one that activateAlbumSpinner chose from
            // m_Selected_Album.
            if (mAlbumsSpinner != null && mAlbumsSpinner.isShown()) {
	        	if ( defaultAlbum != -1 )
	        		mAlbumsSpinner.setSelection( defaultAlbum );
	        	else
	        		mAlbumsSpinner.setSelection( 0 );
            }

		}
	}
	
	/**
	 * Routes speech results by request code: the form's own code fills the file name, and the
	 * album dialog's code goes to the open dialog. Results other than RESULT_OK are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			SetEditTextFromSpeech( data ) ;
		}
        else if ( requestCode == AlbumDialog.ALBUM_VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK ){
        	if ( mAlbumdlg != null )
        		mAlbumdlg.SetEditTextFromSpeech(data);
        }
        
    }

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras nothing is set up, and no layout is set.
		if ( extras != null ){
			// getInt returns 0 when the key is missing, and 0 matches no UPLOAD_TYPE_*, so init
			// then returns right after setContentView.
			int type = extras.getInt( "type" );
			mType = type;
			String title = extras.getString( "title" );
			String sizetag = extras.getString( "tag" );
			String albumId = extras.getString( "album" );
			// The id must parse as an int, because getSelections compares it with each parsed
			// album id.
			if ( albumId != null)
				m_Selected_Album = Integer.parseInt( albumId) ;
			
			mSizetag = sizetag;
	
	        // Must come before the first setContentView, which happens inside init.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Created before init because activateAlbumSpinner reads mAlbumNameList.
			mAlbumNameList = new ArrayList<String>();
			mAlbumIdList = new ArrayList<String>();
			
			init( getResources(), type, title, sizetag, -1, -1, -1, -1 );
	
			// Runs fetchAlbums off the main thread; the string argument is not used.
			AlbumsDownloader dl = new AlbumsDownloader();
			dl.execute( "" );
		}
		
	}

	/**
	 * Android calls this in place of recreating the activity only for changes declared in the
	 * manifest. It saves the typed title and every spinner position first, because init replaces
	 * all the widgets and reloads the layout for the new configuration.
	 */
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		
		CharSequence tcs = mFilename.getText();
		String title = tcs.toString();

		int defaultSize = -1;
		// The size spinner has a selection only when mSizeArray was built.
		if ( mSizeArray != null )
			defaultSize = mSizeSpinner.getSelectedItemPosition();
		int defaultKind = mTypeSpinner.getSelectedItemPosition();
		int defaultCategory = mCategorySpinner.getSelectedItemPosition();	
		int defaultAlbum = mAlbumsSpinner.getSelectedItemPosition();
		
		init( getResources(), mType, title, mSizetag, defaultCategory, defaultKind, defaultSize,defaultAlbum );

	}
	        
	/**
	 * The caller gets the kind as its display string (for example "Friend"), the category key at
	 * the chosen position, the album id, the title and the size position.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View view) {
			CharSequence tcs;
			
			tcs = mFilename.getText();
			Bundle bundle = new Bundle();
			
			bundle.putString("type", mTypeArray.get(mTypeSpinner.getSelectedItemPosition()));
			bundle.putString("category", mCategoryKeyArray[mCategorySpinner.getSelectedItemPosition()]);
        	// With no albums the selected position is -1, so get throws and the catch leaves out
        	// the "album" extra.
        	try {
					bundle.putString("album", mAlbumIdList.get(mAlbumsSpinner.getSelectedItemPosition()));
			} catch (Exception e) {
			}
			if ( tcs != null )
				bundle.putString("title", tcs.toString());
			if ( mSizeArray != null )
				bundle.putInt("size", mSizeSpinner.getSelectedItemPosition());

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Uses only the first match, which is the recognizer's most confident one, and moves the
	 * cursor to the end of the new text.
	 */
	public void SetEditTextFromSpeech(Intent data) {
		
		ArrayList<String> matches = 
			data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		
		Log.v( "Voice recog text: " + matches.get(0));
		
		String editText =   matches.get(0);
		if (mFilename != null && editText != null) {
			mFilename.setText( editText );
			mFilename.setSelection(editText.length());

		}
	}

	/**
	 * Runs on the AsyncTask worker thread and blocks until the reply arrives. The login user's uid
	 * and hash go in as a cookie string, and album_name is sent only after the user has named a
	 * new album.
	 */
	public String fetchAlbums() {
		String serverUrl = "https://www.mediashare.example/api/fetchAlbumList.php";
		Hashtable<String, String> params = new Hashtable<String, String>();
		if ( this.mNewAlbum_name != null )
			params.put( "album_name", mNewAlbum_name );
		User user =	FFMApp.getLoginUser();
		String cookiestr = "sdir=" + user.uid + ";h=" + user.hash;

		String response = ffmutil.ffmHttpRequest(serverUrl, cookiestr, params, false);
		return ( response);
	}
	
	/**
	 * Rebuilds both lists: first the one fixed album for mType, then each server entry in order,
	 * so index i in both lists refers to the same album.
	 */
	public void processJsonAlbums( JSONObject jobject ) {
		// Parse result from server
		
		mAlbumNameList.clear();
		mAlbumIdList.clear();

		switch ( mType ){
		case UPLOAD_TYPE_PIX:
			mAlbumIdList.add( "101");	// for pictures;
			mAlbumNameList.add( "Mobile Picture" );
			break;
			
		case UPLOAD_TYPE_TONE:
			mAlbumIdList.add( "103" );	// for tones;
			mAlbumNameList.add( "Mobile Tone" );
			break;
			
		case UPLOAD_TYPE_VIDEO:
			mAlbumIdList.add( "102" );	// for video;
			mAlbumNameList.add( "Mobile Video" );
			break;

		}
		
	    // With no "albums" key only the fixed album remains; after a JSON error, the entries read
	    // before it are kept.
	    if (jobject.has("albums")){
	    	JSONArray albums;
			try {
				albums = jobject.getJSONArray("albums");
	            Integer fetch_cnt = albums.length();

				for ( Integer i=0; i < fetch_cnt; i++) {
					JSONObject  entry = albums.getJSONObject(i);
					mAlbumNameList.add( entry.getString("album_name") );
					mAlbumIdList.add( entry.getString("album_id") );
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    // redraw the spinner view
	    activateAlbumSpinner();

	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread. Any exception
	 * during the fetch becomes a null response, which onPostExecute ignores.
	 */
	private class AlbumsDownloader extends AsyncTask< String, Integer, String >
	{
	     protected String doInBackground( String... args ) {
	    	 String response = null;
	    	 try {
	    		 response = fetchAlbums();
			} catch (Exception e) {
			}
	         return response;
	     }

	     protected void onPostExecute(String json) {
	 		if ( json != null ){
				JSONObject jobject;
				try {
					// A parse error or a missing "sts" is caught and only logged, so the spinner
					// stays unchanged.
					jobject = new JSONObject(json);
					String status = jobject.getString("sts");
					
					// Only an "sts" of "OK" (after trimming) updates the list. "sel" is read
					// before processJsonAlbums so that getSelections can preselect that album id.
					if( status.trim().equals("OK") ){
						if ( jobject.has("sel") ){
							m_Selected_Album = Integer.valueOf( jobject.getString("sel") );
						}
						processJsonAlbums( jobject );
					}
				} catch (Exception e) {
					Log.v("getview exception" + e.toString());
				}
			}
	     }
	}

	/**
	 * Album id to preselect: -1 for none, otherwise the "album" extra or the server's "sel".
	 */
	private int m_Selected_Album = -1;
    public void activateAlbumSpinner(){
    	// Does nothing while the name list is empty, so the widgets stay as they were.
    	if ( mAlbumNameList != null && mAlbumNameList.size() != 0 ){
    		mAlbumsSpinner.setVisibility( View.VISIBLE );
    		mAlbumsLabel.setVisibility( View.VISIBLE );
    		mNewAlbumButton.setVisibility( View.VISIBLE );

	        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, mAlbumNameList);
	        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mAlbumsSpinner.setAdapter(categoryAdapter);
	        
	        int sel = getSelections();
	        mAlbumsSpinner.setSelection(sel);
	        
    	}
    }

	private int getSelections(){
		int selidx = 0;
		
		// Scans from the end, so the last duplicate id wins; with no match, or no preselected id,
		// the result is 0, the fixed album. For example, ids ["101","7","9"] with m_Selected_Album
		// 9 give 2.
		if (m_Selected_Album != -1){
			int sz = mAlbumIdList.size() -1;
			for ( int i=sz; i >= 0; i--){
				if ( m_Selected_Album == Integer.parseInt( mAlbumIdList.get(i) ) ){
					selidx = i;
					break;
				}
			}
		}
		
		return selidx;
	}
	
	/**
	 * Null until the first dialog is shown; onActivityResult checks for that.
	 */
	private AlbumDialog mAlbumdlg;
	/**
	 * The dialog replies through message.obj. A null reply means no name was given. A non-null
	 * reply refetches the albums with that name. The dialog is kept in mAlbumdlg so that a result
	 * under ALBUM_VOICE_RECOGNITION_REQUEST_CODE can reach it.
	 */
	public void showNewAlbumDialog(){

		// A no-argument Handler binds to the looper of the thread creating it, here the main
		// thread, so handleMessage can start the downloader there.
		Handler handler = new Handler() {
			public void handleMessage(Message response) {

				CharSequence newTitle = (CharSequence) response.obj;
				if (newTitle != null) {
					mNewAlbum_name  = newTitle.toString();
					AlbumsDownloader dl = new AlbumsDownloader();
					dl.execute( "" );
				}
			}
		};

		Message message = Message.obtain(handler);

		mAlbumdlg = new AlbumDialog(this, this.getResources(), message );
		mAlbumdlg.show();
	
	}

	private Message mResponse;

}
