/*
 * Shows device photos one at a time, full screen, in a ViewFlipper. It pages through an image list
 * built from ImageManager for one bucket and offers wallpaper, rotate, delete, edit, share and
 * upload actions on the photo on screen. Touches reach onFling, onSingleTapUp and onLongPress
 * through a GestureDetector. nextPhoto moves mCurrentPos and picks the transition animations, then
 * displayPhoto decodes the picture, swaps it into the flipper and, in slideshow mode, schedules
 * the next step on mHandler. The action methods share _photouri, mCurrentPos, mAllImages and the
 * mWidth/mHeight bounds, so each acts on whatever photo was displayed last. Upload runs as login,
 * then an upload form activity, then a multipart POST on an AsyncTask whose JSON reply opens a
 * share or album dialog.
 */
package com.RalsaRio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.RalsaRio.gallery.ManagePhotos;
import com.RalsaRio.gallery.R;
import com.RalsaRio.library.IImage;
import com.RalsaRio.library.IImageList;
import com.RalsaRio.library.ImageManager;
import com.RalsaRio.object.User;
import com.RalsaRio.quickaction.ActionItem;
import com.RalsaRio.quickaction.ChatQuickAction;
import com.RalsaRio.util.GallerySettings;
import com.RalsaRio.util.SingleMediaScanner;
import com.RalsaRio.util.ZoomState;
import com.aviary.android.feather.FeatherActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Serves as its own gesture listener (for the detector built in onCreate) and as the click
 * listener for every button in the action panel and the slideshow panel.
 */
public class PhotoPlayer extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener {

	
/**
 * Swipe thresholds in density-independent pixels; onFling multiplies each by densityDpi/160, so at
 * 240 dpi the minimum travel becomes 37 px, the off-path limit 375 px and the velocity threshold
 * 75 px/s.
 */
private static final int SWIPE_MIN_DISTANCE = 25;
private static final int SWIPE_MAX_OFF_PATH = 250;
private static final int SWIPE_THRESHOLD_VELOCITY = 50;
/**
 * The action panel and the title bar are the on-screen controls that showMenu fades in and
 * hideOnScreenControls fades out; each button inside the panel is routed to onClick by its view
 * id.
 */
private LinearLayout  mActionPanel;
private LinearLayout mTitleBar;
private TextView mTitleTV;
private LinearLayout  mSetAs;
private LinearLayout  mShare;
private LinearLayout  mUpload;
private LinearLayout  mEdit;
private LinearLayout  mDelete;
/**
 * Panel holding the slideshow start button; it is hidden with the other controls but shown only by
 * the tap and long-press handlers, not by showMenu.
 */
private LinearLayout  mSlideShow;
ImageView mStartslideshow;
private LinearLayout  mZoomin;
private LinearLayout  mZoomout;

/**
 * Side length in pixels above which rotateImage downsamples and rescales before rotating.
 */
private static final int ROTATE_MAX_SIZE=1500;
Context _context=this;
private GestureDetector gestureScanner;
ViewFlipper flipper;
AlertDialog photomenu;
private float mZoomfactor = 1;
/**
 * Title and description of the current photo: getImageInfo fills them for the rotated copy, and
 * uriToimginfo overwrites mTitle before the upload form opens.
 */
String mTitle;
String mDesc;
/**
 * Storage volume from the launching intent; onCreate reduces any value other than "phoneStorage"
 * to "external", and getCursor queries that volume.
 */
String VOLUME_NAME;
private Bitmap mBitmap;
/**
 * A single shared toast, so each new message cancels the previous one instead of queuing behind
 * it.
 */
Toast toast=null;
FFMImgCache imgcache;
FFMHttpUtil ffmutil=new FFMHttpUtil(this);
/**
 * Carries both delayed runnables, the control auto-hide and the slideshow step; removeCallbacks on
 * it cancels whichever is pending.
 */
final GetterHandler mHandler = new GetterHandler();  
private ArrayList<String> photoList = new ArrayList<String>();
private ProgressDialog			mProgressDialog;
/**
 * The photo on screen and the target of every action; nextPhoto, rotateImage and the edit result
 * reassign it before calling displayPhoto.
 */
Uri _photouri;
/**
 * Upload album id, 101 until the upload form returns an "album" value; uploadPhoto sends it
 * prefixed with "u", as in "u101".
 */
Integer albumId=101;
/**
 * Written by uploadPhoto on the UI thread before the Uploader starts, then read by its background
 * thread.
 */
private Hashtable<String,String> parameters;
String hash_code;
String user_id;
/**
 * Bare file name from the photo's DATA path, set by uriToimginfo and sent as the multipart file
 * name; upload falls back to "upload.jpg" when it is null.
 */
private String mFilename;
private String requireCookies=null;
private Integer item_id;
private String blogUrl;
/**
 * Request codes for startActivityForResult; onActivityResult handles the editor, UPLOAD and LOG_IN
 * results and ignores SHARE.
 */
private static final int ACTION_REQUEST_FEATHER = 8888;
public static final int LOG_IN=88;
public static final int UPLOAD=333;
public static final int SHARE=5;
/**
 * Static, so the gesture tip appears once per process, not once per activity instance.
 */
public static boolean showTip=true;
public static final int JPEG_QUALITY = 80;
/**
 * Byte count below which getImageSizeTag reports no size tag, on the grounds that the file is
 * small enough already.
 */
public static final int IMG_RESIZE_LMT = 300000;
private ZoomState mObservable=new ZoomState();
protected String mBucketId;

protected String mName;
/**
 * Index into mAllImages of the photo on screen; it starts from the "pos" extra and nextPhoto
 * changes it only when the new index is in range.
 */
protected int mCurrentPos = 0;
/**
 * Milliseconds between slideshow steps and the chosen transition, both read by setMode when
 * slideshow starts; an index of -1 means a random transition for each step.
 */
private int mSlideShowInterval;
private int mAnimationIndex;
private IImageList mAllImages;
private SharedPreferences mPrefs;
/**
 * Preferences here hold numbers as strings, so the value is parsed; a missing key or an unparsable
 * string such as "abc" yields defaultValue.
 */
private static int getPreferencesInteger(SharedPreferences prefs, String key,
        int defaultValue) {
    String value = prefs.getString(key, null);
    if (value != null) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
    }
    return defaultValue;
}

private Bitmap mOldBitmap=null;

/**
 * Seeded from the clock; used only to pick a transition when mAnimationIndex is -1.
 */
private final Random mRandom = new Random(System.currentTimeMillis());
/**
 * Parallel arrays: the same index selects a matching in/out pair, so with three entries a stored
 * transition preference must be 0, 1 or 2.
 */
private Animation[] mSlideShowInAnimation;  
private Animation[] mSlideShowOutAnimation;
public static final int POSITION_SLIDESHOW = 13;
public static final int POSITION_GALLERY_SETTING = 16;

public static final int MODE_NORMAL = 1;

public static final int MODE_SLIDESHOW = 2;
/**
 * Starts as MODE_NORMAL; onCreate may switch it to the "mode" extra, and any other value than
 * MODE_SLIDESHOW behaves as normal mode.
 */
private int mMode = MODE_NORMAL;

/**
 * Acts only on a real change of mode. Entering slideshow reads the interval and transition from
 * preferences; any change drops a pending slideshow step. Calling it with the current mode does
 * nothing, which is why the slideshow menu item clears the runner itself.
 */
private void setMode(int mode) {

    if (mMode != mode) {

        mMode = mode;
        // Without this, a step posted before leaving slideshow would still fire and advance the
        // photo after the user took control.
        mHandler.removeCallbacks(mSlideShowRunner);
        if (mMode == MODE_SLIDESHOW) {
           // The stored value is multiplied by 3000, so the default of 3 gives a 9000 ms interval
           // and a stored "5" gives 15000 ms.
           mSlideShowInterval = getPreferencesInteger(mPrefs,
                    "pref_gallery_slideshow_interval_key",
                    3) * 3000;
            mAnimationIndex =  getPreferencesInteger(mPrefs,
                    "pref_gallery_slideshow_transition_key",
                    0);
            
        }
              

    }
    
}

private Animation makeInAnimation(int id) {
    return AnimationUtils.loadAnimation(this, id);
}

private Animation makeOutAnimation(int id) {
    return AnimationUtils.loadAnimation(this, id);
}

/**
 * Removing first makes each call restart the 7-second countdown rather than stacking several hide
 * callbacks.
 */
private void scheduleDismissOnScreenControls() {
	//dismiss the panels in 7 seconds
    mHandler.removeCallbacks(mDismissOnScreenControlRunner);
    mHandler.postDelayed(mDismissOnScreenControlRunner, 7000);
}

private final Runnable mDismissOnScreenControlRunner = new Runnable() {
    public void run() {
        hideOnScreenControls();
    }
};
   
/**
 * One slideshow step; displayPhoto posts this runnable again after each shown photo, which forms
 * the slideshow loop until the mode changes or the list ends.
 */
private final Runnable mSlideShowRunner = new Runnable() {
    public void run() {
    	nextPhoto(1);
    }
};

/**
 * Fades out each of the three panels that is visible over 500 ms; INVISIBLE keeps their layout
 * space, so the photo does not shift when they disappear.
 */
private void hideOnScreenControls() {
	if(mTitleBar.getVisibility()==View.VISIBLE)
    {
		Animation anim=new AlphaAnimation(1.0f,0.0f);
		anim.setDuration(500);
		mTitleBar.startAnimation(anim);
    	mTitleBar.setVisibility(View.INVISIBLE);
    }
	if(mActionPanel.getVisibility()==View.VISIBLE){
		Animation anim=new AlphaAnimation(1.0f,0.0f);
		anim.setDuration(500);
    	mActionPanel.startAnimation(anim);
    	mActionPanel.setVisibility(View.INVISIBLE);
    }
	if(mSlideShow.getVisibility()==View.VISIBLE)
    {
		Animation anim=new AlphaAnimation(1.0f,0.0f);
		anim.setDuration(500);
		mSlideShow.startAnimation(anim);
    	mSlideShow.setVisibility(View.INVISIBLE);
    }
}

//clicks on top of the screen - title & actionpanel
public void onClick(View v) {
	   switch(v.getId())
	   {
	   // Starting a slideshow hides the controls and advances at once, rather than waiting a full
	   // interval before the first change.
	   case R.id.start_slide_show:
		   setMode(MODE_SLIDESHOW);
		   hideOnScreenControls();
		   nextPhoto(1);
		   break;
	   case R.id.setas:
		   setWallPaper();
		   break;
	   case R.id.share:
		   onShare();
		   break;
	   case R.id.upload:
		   showUploadDialog();
		   break;
	   case R.id.edit:
		   onEdit();
		   break;
	   case R.id.delete:
		   // The auto-hide is cancelled so the panel stays up while the confirmation popup is
		   // anchored to it; the "no" choice schedules it again.
		   mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		   deleteConfirmation(_currview);
		   break;
	   }
	}

private void onZoom(boolean out)
{
	if(out && mZoomfactor>=2)
		mZoomfactor/=2;
	else
		mZoomfactor*=2;
	if(mZoomfactor>1)
	{
		mObservable.setZoom(mZoomfactor);
		mObservable.notifyObservers(mZoomfactor);
	}
}


/**
 * Reads the launch extras, builds the image list and the animation arrays, binds the views, shows
 * the first photo and then builds the long-press action dialog, in that order, since display needs
 * the list and the views.
 */
public void onCreate(Bundle savedInstanceState){
    	
	super.onCreate(savedInstanceState);


    // The bitmap cache is a process-wide singleton, created once and reused by later instances;
    // its screen size is what the decode methods compare against.
    if (FFMImgCache.getInstance() == null) {
        FFMImgCache.init(this);//init bitmap cache
    }
    imgcache = FFMImgCache.getInstance();

    Bundle extras = getIntent().getExtras();
    // Preferences are loaded only when extras are present, together with the bucket, title, start
    // position and mode.
    if (extras != null) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        VOLUME_NAME = extras.getString("volume");
        mBucketId = extras.getString("bucketId");
        mName = extras.getString("windowTitle");
        mCurrentPos = extras.getInt("pos");            
        int mode = extras.getInt("mode");
        setMode(mode);
    }
    // A null volume stays null; "phoneStorage" is kept and, for example, "sdcard" becomes
    // "external".
    if (VOLUME_NAME!=null)
    {
    	if (VOLUME_NAME.equals("phoneStorage") == false)
            VOLUME_NAME = "external";
    }
	// Must come before nextPhoto or displayPhoto, which read mAllImages for the count and the
	// title.
	buildPhotoList();
    
    //random animation
    mAnimationIndex=-1;
    mSlideShowInAnimation = new Animation[]{
            makeInAnimation(R.anim.transition_in),
            makeInAnimation(R.anim.slide_in),
            makeInAnimation(R.anim.slide_in_vertical),
    };
    mSlideShowOutAnimation = new Animation[]{
            makeOutAnimation(R.anim.transition_out),
            makeOutAnimation(R.anim.slide_out),
            makeOutAnimation(R.anim.slide_out_vertical),
    };


    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    setContentView(R.layout.photoflipper);
    
    Intent intent=getIntent();
    
    // An explicit photo uri in the intent is shown directly; otherwise the image at mCurrentPos of
    // the list is shown through nextPhoto(0).
    _photouri=intent.getData();
    
     
    if(mName==null)
    	mName=getResources().getString(R.string.all_images);
        
    flipper=(ViewFlipper) findViewById(R.id.flipper);
    
    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
    //top panel
    mTitleBar = (LinearLayout)findViewById(R.id.player_title_bar);
    mTitleTV=(TextView)findViewById(R.id.flippertitle);
    
    //action panel
    mActionPanel = (LinearLayout)findViewById(R.id.flipper_action_panel);
    mSetAs = (LinearLayout)findViewById(R.id.setas);
    mSetAs.setOnClickListener(this);
    mShare = (LinearLayout)findViewById(R.id.share);
    mShare.setOnClickListener(this);
    mUpload = (LinearLayout)findViewById(R.id.upload);
    mUpload.setOnClickListener(this);
    mEdit = (LinearLayout)findViewById(R.id.edit);
    mEdit.setOnClickListener(this);
   
    mDelete = (LinearLayout)findViewById(R.id.delete);
    mDelete.setOnClickListener(this);
    
    mSlideShow=(LinearLayout)findViewById(R.id.playslideshow);
    
    mStartslideshow= (ImageView) findViewById(R.id.start_slide_show);
    mStartslideshow.setOnClickListener(this);
    
    if(_photouri!=null)
    {
         displayPhoto();
    }
    else
    {
         nextPhoto(0);
    }
    
    // Shows the controls for the first photo and starts their 7-second auto-hide.
    showMenu();

    
    // The activity is both the context and the listener; onTouchEvent feeds every touch to this
    // detector.
    gestureScanner = new GestureDetector(this);
    AlertDialog.Builder menubuilder = new AlertDialog.Builder(this);
    menubuilder.setTitle("Pick an action");
    boolean isAnimation = ffmutil.isAnimation(_photouri);
    // SDK levels below 5 get menus without Share, and animated images get menus without Rotate,
    // giving four label sets.
    if(Integer.parseInt(Build.VERSION.SDK) < 5){
    	if(isAnimation) actitems=actitemsNA;
    	else actitems=actitemsN;
    }else{
    	if(isAnimation) actitems=actitemsWA;
    	else actitems=actitemsW;
    }
    menubuilder.setItems(actitems, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {

            if (item>=0 && item<actitems.length)
            {
                // Actions are chosen by comparing label text, so the strings in the actitems
                // arrays and the ones compared here must stay identical.
                CharSequence itemname=actitems[item];
                if(itemname.equals("Set Wallpaper"))
         	   		setWallPaper();
         	   else if(itemname.equals("Share"))
         		   onShare();
         	   else if(itemname.equals("Delete"))
        	   			deleteConfirmation(_currview);
                else if(itemname.equals("Rotate"))
                	rotateImage();
                else if(itemname.equals("Close"))
             	   	finish();
            }
           
        }
    });
    photomenu = menubuilder.create();
    FFMHttpUtil.adinsert(this);

}
    				

/**
 * Bounds of the last image measured by getResizedImage(Uri) or getResizedImage(Uri, boolean);
 * rotateImage and setWallPaper size their decodes from them.
 */
int mHeight;
int mWidth;
/**
 * Byte size as reported by available() in getResizedImage(Uri, boolean); reset to 0 on each call.
 */
long mFileSize=0;
CharSequence[] actitems;
/**
 * Suffix N omits Share for SDK levels below 5, W includes it, and the A variants leave out Rotate
 * for animated images.
 */
final CharSequence[] actitemsN = {"Set Wallpaper", "Delete","Rotate", "Close"};
final CharSequence[] actitemsW = {"Set Wallpaper", "Share","Delete","Rotate", "Close"};
final CharSequence[] actitemsNA={"Set Wallpaper","Delete", "Close"};
final CharSequence[] actitemsWA={"Set Wallpaper", "Share","Delete","Close"};
 /**
  * Adds two items, slideshow and settings, ordered by their POSITION constants (13 before 16).
  */
 public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuItem item;

    item = menu.add(0, 0, POSITION_SLIDESHOW, R.string.slide_show);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
        	setMode(MODE_SLIDESHOW);
        	// A running slideshow keeps its mode, so its pending step is dropped here.
        	mHandler.removeCallbacks(mSlideShowRunner);
        	nextPhoto(1);
            return true;
        }
    });
    item.setIcon(android.R.drawable.ic_menu_slideshow);
    
    item = menu.add(0, 0, POSITION_GALLERY_SETTING ,
            R.string.camerasettings);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
        	Intent preferences = new Intent();
        	preferences.setClass(PhotoPlayer.this, GallerySettings.class);
            startActivity(preferences);
            return true;
        }
    });
    item.setAlphabeticShortcut('p');
    item.setIcon(android.R.drawable.ic_menu_preferences);
  
    return true;
    
}

 /**
  * Leaving slideshow drops any pending step, and the GIF animation thread is stopped before the
  * activity goes away.
  */
 @Override
 public void onBackPressed() {
 	setMode(MODE_NORMAL);
 	if (mOldBitmap != null) {
        mOldBitmap.recycle();
        mOldBitmap = null;
    }
    if(_currview instanceof GIFView)
    	((GIFView)_currview).stopAnimationThread();
    super.onBackPressed();
 }

@Override
protected void onDestroy() {
	// Same cleanup as onBackPressed, covering exits that do not pass through the back key.
	setMode(MODE_NORMAL);
	if (mOldBitmap != null) {
        mOldBitmap.recycle();
        mOldBitmap = null;
    }
	if(_currview instanceof GIFView)
    	((GIFView)_currview).stopAnimationThread();
	super.onDestroy();
}

/**
 * Fades in the action panel and the title bar if hidden and restarts the auto-hide timer; the
 * slideshow panel is left to the tap handlers.
 */
public void showMenu()
{
	if(mActionPanel.getVisibility()!=View.VISIBLE)
	{
		Animation anim=new AlphaAnimation(0.0f,1.0f);
		anim.setDuration(500);
    	mActionPanel.startAnimation(anim);
		mActionPanel.setVisibility(View.VISIBLE);
	}
	if(mTitleBar.getVisibility()!=View.VISIBLE)
	{
		Animation anim=new AlphaAnimation(0.0f,1.0f);
		anim.setDuration(500);
    	mTitleBar.startAnimation(anim);
		mTitleBar.setVisibility(View.VISIBLE);
	}
	scheduleDismissOnScreenControls();
}
@Override
public boolean onDown(MotionEvent e) {
	return false;
}

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
	// Any fling ends a running slideshow before paging by hand.
	setMode(MODE_NORMAL);
	DisplayMetrics dm = getResources().getDisplayMetrics();
	int REL_SWIPE_MIN_DISTANCE = (int)(SWIPE_MIN_DISTANCE * dm.densityDpi / 160.0f);  
	int REL_SWIPE_MAX_OFF_PATH = (int)(SWIPE_MAX_OFF_PATH * dm.densityDpi / 160.0f);  
	int REL_SWIPE_THRESHOLD_VELOCITY= (int)(SWIPE_THRESHOLD_VELOCITY * dm.densityDpi / 160.0f);  
	
    try {
        // A gesture that drifts vertically more than the scaled off-path limit is not treated as a
        // horizontal swipe.
        if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
            return false;
        // right to left swipe
        if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
            nextPhoto(1);
        }  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
        	nextPhoto(-1);
        }
        
    } catch (Exception e) {
    	Log.v("GifFrame", e.toString());
    }
	// Returns true for every fling, including ones too short or too slow to page.
	return true;
}

/**
 * Moves by nextpos (-1, 0 or 1) within the list. For example, with 20 images and mCurrentPos 19, a
 * step of 1 gives 20, which is out of range, so only the "No more picture" toast appears; no step
 * is reposted and the slideshow stops advancing.
 */
private void nextPhoto(int nextpos)
{
	
	int tempos=mCurrentPos+nextpos;
	if(tempos>=0 && tempos<mAllImages.getCount())
    {
		mCurrentPos=tempos;
		IImage img=this.mAllImages.getImageAt(mCurrentPos);
        if(img!=null)
        {
		
			// Backward moves slide in from the left; forward moves use the slideshow transition in
			// slideshow mode and the push-left pair otherwise.
			if (nextpos<0)
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			 }
			else
			{
				if (mMode == MODE_SLIDESHOW){
					int animation = mAnimationIndex;

					// Pick an random Animation if it's not specified.
					if (mAnimationIndex == -1) {
						// With three transitions this yields 0, 1 or 2, matching both arrays.
						animation = mRandom.nextInt(mSlideShowInAnimation.length);
					}
					
					Animation aIn=mSlideShowInAnimation[animation];
					Animation aOut=mSlideShowOutAnimation[animation];
					
					flipper.setInAnimation(aIn);
					flipper.setOutAnimation(aOut);

				} else {
					
					flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				}
			}
				
		
			// A null uri falls through to the end-of-list toast, the same as an out-of-range
			// index.
			_photouri=img.fullSizeImageUri();
			if(_photouri!=null)
			{
				displayPhoto();
				return;		
			}
        }
    }
	if(toast!=null)
		toast.cancel();
	toast=Toast.makeText(_context,"No more picture to show",Toast.LENGTH_SHORT);
	toast.show();
}




/**
 * Builds a new view for _photouri, adds it to the flipper, flips to it and removes the previous
 * one, so the flipper holds a single photo view between calls.
 */
void displayPhoto()
{
	String path = ffmutil.uriTofilename(_photouri,true);
	Log.v("PATH", _photouri.toString() + " "+path + " ");
	
	String imgname=_photouri.toString();
	if(imgname!=null)
	{
        boolean isAnimation = ffmutil.isAnimation(_photouri);
        // Animated images get a GIFView that loads from the uri itself; Edit is hidden for them
        // and any slideshow ends, since the slideshow would otherwise flip away mid-animation.
        if(isAnimation){
        	_newview=new GIFView(_context);
        	ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        	_newview.setScaleType(ScaleType.FIT_CENTER);
        	flipper.addView(_newview,params);
        	((GIFView)(_newview)).setUri(_photouri);
            _oldview=_currview;
            mEdit.setVisibility(View.GONE);
            if (mOldBitmap != null) {
                mOldBitmap.recycle();
                mOldBitmap = null;
            }
            setMode(MODE_NORMAL);
        	
        }else{
        	_newview=new ImageView(_context);
        	// The screen-sized byte array; on null the method returns before touching the flipper
        	// or the title, and the old photo stays on screen.
        	byte[] imgfile=getResizedImage(_photouri);
        	if(imgfile==null)
        		return;
        	_oldview=_currview;
        	ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        	flipper.addView(_newview,params);
        	Bitmap bm=BitmapFactory.decodeByteArray(imgfile, 0, imgfile.length);
        	_newview.setScaleType(ScaleType.FIT_CENTER);
			_newview.setImageBitmap(bm);
			mBitmap = bm;
            if (mOldBitmap != null) {
                mOldBitmap.recycle();
                mOldBitmap = bm;
            }
            mEdit.setVisibility(View.VISIBLE);
        }
        // The index is shown 1-based, e.g. mCurrentPos 2 of 20 images reads "All images (3 / 20)"
        // for the default title.
        mTitleTV.setText(mName + " (" + (mCurrentPos+1) + " / " + mAllImages.getCount() + ")");      
        // showNext brings the just-added view forward, then the old one is removed so views do not
        // pile up in the flipper.
        flipper.showNext();
        flipper.removeView(_oldview);
        // Re-arms the slideshow runner after each shown photo, which keeps the loop going.
        if (mMode == MODE_SLIDESHOW){
        	mHandler.postDelayed(mSlideShowRunner, mSlideShowInterval);
        }        
        if(_oldview instanceof GIFView)
        	((GIFView)_oldview).stopAnimationThread();
        System.gc();
        _currview=_newview;
        if(showTip)
        {
        	Toast tiptoast=Toast.makeText(_context,"Tap the picture for options. Swipe to previous/next picture",Toast.LENGTH_SHORT);
     	   	tiptoast.show();
     	   	showTip=false;
        }
	}
}

public void onConfigurationChanged(Configuration newConfig) {
   super.onConfigurationChanged(newConfig);
}

/**
 * Returns image bytes no larger than the screen; it also stores the full bounds in mWidth/mHeight
 * for the other actions. The stream is read twice: once for the bounds only, once for the data.
 */
private byte[] getResizedImage(Uri uri) {
	if(uri==null) return null;
	InputStream input = null;
	try {
		input = getContentResolver().openInputStream(uri);
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(input, null, opt);
		mWidth=opt.outWidth;
		mHeight=opt.outHeight;
	} catch (FileNotFoundException e) {
		Log.e("FileNotFoundException", "IOException caught while opening stream", e);
		return null;
	} finally {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("IOException", "IOException caught while closing stream", e);
			}
		}
	}

	//halve the sample size until the image fits the screen
	int scaleFactor=1;
	// Screen 480x800 and a 2000x1500 photo: factor 1 gives width 2000>480, factor 2 gives
	// 1000>480, factor 4 gives 500>480, and factor 8 gives 250x187, so the loop stops at 8.
	while((mWidth/scaleFactor>FFMImgCache.screenWidth) || (mHeight/scaleFactor>FFMImgCache.screenHeight)){
		scaleFactor*=2;
	}
	// When no reduction is needed, the file bytes are copied unchanged and not re-encoded; read
	// returns -1 at the end, which ends the loop.
	if (scaleFactor == 1) {
    	// show me the origin size
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[0x100];
            int len;

            len = is.read(buffer);

            while (len >= 0) {
                baos.write(buffer, 0, len);

                len = is.read(buffer);
            }

            return baos.toByteArray();

        } catch (IOException e) {
            return null;
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("TAG", "Failed to close stream", e);
                }
            }
        }
    }
	ByteArrayOutputStream os = null;
	try {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scaleFactor;
		// A new stream is opened because the bounds pass consumed and closed the first one.
		input = getContentResolver().openInputStream(uri);
		if (input == null) {
			return null;
		}
		try {
			Bitmap b = BitmapFactory.decodeStream(input, null, options);
			if (b == null) {
				return null;
			}
			// The sampled bitmap is set to exactly width/factor by height/factor, 250x187 in the
			// example above, and then re-encoded as JPEG at quality 100.
			b = Bitmap.createScaledBitmap(b, mWidth/scaleFactor , mHeight/scaleFactor,false);
			if (b == null) {
				return null;
			}
			os = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 100, os);
			b.recycle();
		} catch (OutOfMemoryError oom) {
			Log.w("TAG", "getResizedImageData - image too big "
					+ "(OutOfMemoryError), will try  with smaller "
					+ "scale factor, cur scale factor: " + scaleFactor);
		}
		return os == null ? null : os.toByteArray();
	} catch (FileNotFoundException e) {
		Log.e("TAG", e.getMessage(), e);
		return null;
	} finally {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("TAG", e.getMessage(), e);
			}
		}
	}
}

@Override
public boolean onTouchEvent(MotionEvent me) {
	// Every touch goes to the gesture detector, which calls back into onFling, onSingleTapUp and
	// onLongPress.
	return gestureScanner.onTouchEvent(me);
}

@Override
public void onLongPress(MotionEvent e) {
	// A long press ends any slideshow, shows all controls and opens the action dialog built in
	// onCreate.
	setMode(MODE_NORMAL);
	mSlideShow.setVisibility(View.VISIBLE);
	showMenu();
	photomenu.show();
}

@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
	return false;
}

@Override
public void onShowPress(MotionEvent e) {
	
}

@Override
public boolean onSingleTapUp(MotionEvent e) {
	// A tap ends any slideshow and shows the controls, including the slideshow button panel.
	setMode(MODE_NORMAL);
	mSlideShow.setVisibility(View.VISIBLE);
	showMenu();
	return false;
}

/**
 * Replaces the current photo with a copy turned 90 degrees clockwise. It decodes reduced, scales
 * very large images down, inserts the result as a new media item and deletes the old one. Any
 * exception ends it silently with the photo unchanged on screen.
 */
private void rotateImage()
{	
	//paranoid
	if(_photouri!=null)
	{
    	 try{
    		System.gc();
    		if(toast!=null)
        		toast.cancel();
        	// Only the title and description come from this query; mWidth and mHeight below are
        	// the bounds stored by the last getResizedImage call.
        	getImageInfo(_photouri);
        	InputStream is=null;
        	float scaleFactor=1;
            // Images whose longer side is over 1500 are sampled until they fit twice the screen
            // width and one screen height; smaller ones decode at full size.
            if (mHeight>ROTATE_MAX_SIZE || mWidth>ROTATE_MAX_SIZE){
            	while((mWidth/scaleFactor>FFMImgCache.screenWidth*2) || (mHeight/scaleFactor>FFMImgCache.screenHeight)){
    				scaleFactor*=2;
    			}
            }
            is=getContentResolver().openInputStream(_photouri);
            BitmapFactory.Options opt=new BitmapFactory.Options();
            opt.inSampleSize=(int)scaleFactor;
            Bitmap bm=BitmapFactory.decodeStream(is, null, opt);
            is.close();
            
           	//resize to fit the screen
           	if (mHeight>ROTATE_MAX_SIZE || mWidth>ROTATE_MAX_SIZE){
           		// The divisions are integer ones; a 3000x2000 photo gives 3000/1500 = 2 and a
           		// 1500x1000 result.
           		float scalex = mHeight>mWidth? mHeight/ROTATE_MAX_SIZE : mWidth/ROTATE_MAX_SIZE;
           		int newwidth = (int)((mWidth/scalex)+0.5);
           		int newheight = (int)((mHeight/scalex)+0.5);
           		Bitmap scaleBm = Bitmap.createScaledBitmap(bm, newwidth, newheight, false);
           		bm = scaleBm;
           	}
            //image rotation
            Matrix mat=new Matrix();
    		mat.postRotate(90);
    		 bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
    		
    		 // The rotated bitmap is stored as a new media item with the saved title and
    		 // description; the call returns its content uri as a string, or null.
    		 String uristr =  MediaStore.Images.Media.insertImage(
                       getContentResolver(), bm, mTitle, mDesc);
    		//delete the original image, replace with rotated
    		bm.recycle();
    		if(uristr!=null){
         		 Uri uri=Uri.parse(uristr);
         		 if (uri != null) {
         			 
         			 // The original row is deleted only after the copy exists; the photo list held
         			 // by ManagePhotos is updated to the new uri before it is shown.
         			 getContentResolver().delete(_photouri, null, null);
         			 ManagePhotos.replaceItemPhotoList(_photouri.toString(), uri.toString());
          		 	_photouri=uri;
          		 	
          		 	displayPhoto();
         		 }
        	 }
    	 }catch(Exception e){
    		 
    	 }
	 }
		
}
/**
 * Sets the wallpaper to the current photo, stretched to exactly twice the screen width by one
 * screen height; failures are silently ignored.
 */
private void setWallPaper()
{
	if(_photouri==null)
		return;
		
	try
	{
		System.gc();
    	int scaleFactor=1;
    	// Screen 480x800 and a 2000x1500 photo: the height exceeds 800, and factors 1 and 2 still
    	// leave widths over 960, so sampling stops at 4, decoding about 500x375 before the stretch
    	// to 960x800.
    	if (mHeight>FFMImgCache.screenHeight ||mWidth>FFMImgCache.screenWidth*2)
		{
			while((mWidth/scaleFactor>FFMImgCache.screenWidth*2) || (mHeight/scaleFactor>FFMImgCache.screenHeight))
			{
				scaleFactor*=2;
			}
		}
            
        InputStream is=getContentResolver().openInputStream(_photouri);
        BitmapFactory.Options opt=new BitmapFactory.Options();
        opt.inSampleSize=scaleFactor;
        Bitmap bm=BitmapFactory.decodeStream(is, null, opt);
        is.close();
        
        bm=Bitmap.createScaledBitmap(bm, FFMImgCache.screenWidth*2 , FFMImgCache.screenHeight,false);
        setWallpaper(bm);
		bm.recycle();
		if(toast!=null)
			toast.cancel();
		toast=Toast.makeText(this,"Your Wallpaper has been set.",Toast.LENGTH_LONG);
		toast.show();
	}catch(Exception e){}
}
/**
 * Removes the current photo from the image list and, on SDK 8 and above, deletes its thumbnails,
 * then closes the player whichever answer the removal gave.
 */
private void deleteSelection()
{
	if(_photouri==null)
		return;
	// The deleted photo's own thumbnails go, so it is looked up before its removal.
	IImage img=this.mAllImages.getImageAt(mCurrentPos);
	mAllImages.removeImageAt(mCurrentPos);
	if(Integer.parseInt(Build.VERSION.SDK)>=8)
	{
		if (img!=null){
			Uri imageUri = img.fullSizeImageUri();
			if(imageUri!=null){
				deleteThumbnails(imageUri);
			}
		}
	}finish();
}
/**
 * Uses the last path segment of the uri as the image id, so a uri ending in /42 deletes thumbnail
 * rows with image_id=42 and then the mini and micro thumbnail files found for id 42.
 */
private void deleteThumbnails(Uri uri)
{
	String id = uri.toString();
	
	int index = id.lastIndexOf("/");
	if(index>0)
		id = id.substring(index+1);
	Uri thumbUri = MediaStore.Images.Thumbnails.getContentUri("external");
	// The id goes straight into the where clause and into Long.parseLong below, so a uri whose
	// last segment is not numeric throws NumberFormatException here.
	String where = "image_id="+id;
	ContentResolver cr = getContentResolver();
	cr.delete(thumbUri, where, null);
	// Each thumbnail kind is looked up separately, and the file at its DATA path is deleted; a
	// failure to delete a file is ignored.
	Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, Long.parseLong(id), MediaStore.Images.Thumbnails.MINI_KIND, null);
	if(cursor!=null && cursor.getCount()>0) {
		cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        try
        {
        	File filehdl=new File(path);
       	 	filehdl.delete();
        }catch(Exception e){
        }
     }
	if(cursor!=null)
		cursor.close();
	cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, Long.parseLong(id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
	if(cursor!=null && cursor.getCount()>0) {
		cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        try
        {
        	File filehdl=new File(path);
       	 	filehdl.delete();
        }catch(Exception e){
        }
	}
	if(cursor!=null)
		cursor.close();
}


/**
 * _currview is the view on screen, _newview the one displayPhoto is building, and _oldview the one
 * it removes after the flip.
 */
ImageView _currview;
ImageView _newview;
ImageView _oldview;
/**
 * Shows a no/yes quick-action popup anchored at v. "no" only closes it and restarts the 7-second
 * hide that onClick cancelled; "yes" deletes the photo and closes the player.
 */
public void deleteConfirmation(final View v){

	final ChatQuickAction _qact;

	_qact = new ChatQuickAction(v);
	_qact.setItemResourceId(R.layout.ffm_submenu_item);

	int[] residLst = {R.drawable.menu_no,R.drawable.menu_yes};
	String[] titleLst = {"no","yes"};
	View.OnClickListener nopeAct =  new View.OnClickListener() {
		public void onClick(View v) {
			_qact.dismiss();
			mHandler.postDelayed(mDismissOnScreenControlRunner, 7000);
		}
	};
	View.OnClickListener yesAct =  new View.OnClickListener() {
		public void onClick(View v) {
			_qact.dismiss();
			deleteSelection();
		}
	};
	
	View.OnClickListener[] actLst = {nopeAct,yesAct};
	// Icons, titles and handlers are matched by index, so the three arrays must keep the same
	// order and length.
	for(int i=0;i<residLst.length;i++){
		ActionItem item = new ActionItem();
		item.setTitle(titleLst[i]);
		item.setIcon(getResources().getDrawable(residLst[i]));
		item.setOnClickListener(actLst[i]);
		_qact.addActionItem(item);
	}

	_qact.setAnimStyle(ChatQuickAction.ANIM_GROW_FROM_RIGHT);

	_qact.show();
}

/**
 * Fills mTitle and mDesc for the rotated copy, keeping the defaults when the query finds no row,
 * no such columns, or empty values.
 */
public void getImageInfo(Uri uri)
{
	mTitle="Rotated Image";
	mDesc="Image rotated by FFM";
	String[] proj = {MediaStore.Images.ImageColumns.TITLE, 
		            MediaStore.Images.ImageColumns.DESCRIPTION};

	Activity act = (Activity)_context;
	Cursor c = act.managedQuery(uri, proj, null, null, null);
	if(c!=null && c.moveToFirst())
	{
		int titleCol = c.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
		int descCol = c.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
		if(titleCol>=0 && descCol>=0){
			String title= c.getString(titleCol);
			String desc = c.getString(descCol);
			if (title!=null && title.length()>0)
				mTitle = title;
			if(desc!=null && desc.length()>0)
				mDesc = desc;
			Log.v("rotated image info="+mTitle,mDesc);
		}
	}
}
/**
 * True when at least one activity matches the explicit component, that is, when the messaging
 * package is installed.
 */
private boolean isSMSPlusAvailable() {
	Intent intent=new Intent();
	intent.setClassName("com.RalsaRio.mms", "com.RalsaRio.mms.ConversationList");
	PackageManager packageManager = this.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
}
/**
 * Offers to open the store page for the messaging app; "Later" only closes the dialog.
 */
private void showSMSDialog(){
	CharSequence title="Download SMS Plus";
	CharSequence message="Get Fun For Mobile SMS plus to enable this feature!";
  	AlertDialog d=new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Get It Now", 
                new DialogInterface.OnClickListener() {       	
                public void onClick(DialogInterface dialog, int whichButton) {
                	onNewVersion();
                }
             })
             .setNegativeButton("Later", 
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
             })
            .setCancelable(true)
            .show();
}
/**
 * Opens the store search for the messaging package and closes this player.
 */
private void onNewVersion(){
	String pageUrl = "http://market.android.com/search?q=pname:com.RalsaRio.mms";
	Uri uri = Uri.parse(pageUrl);
 	Intent intent=new Intent(Intent.ACTION_VIEW,uri);
 	startActivity(intent);
 	finish();
}
public Cursor getCursor()
 {
 	// The second projection entry is the quoted volume uri, a string constant returned as a
 	// column, not a real field.
 	String[] proj = {MediaStore.Images.ImageColumns._ID, "\"" + MediaStore.Images.Media.getContentUri(VOLUME_NAME) + "\"" };
 	Cursor externalCursor;
	externalCursor = managedQuery(MediaStore.Images.Media.getContentUri(VOLUME_NAME),										
			proj,null, null, MediaStore.Images.ImageColumns._ID +" DESC");
 	if(externalCursor==null)
 	{
 		Toast.makeText(this, "Unable to access phone storage.",Toast.LENGTH_LONG).show();
 		finish();
 	}
 	startManagingCursor(externalCursor);
 	return externalCursor;
 }
 /**
  * Replaces mAllImages; onActivityResult calls it again after an edit so the list includes the
  * saved copy.
  */
 private void buildPhotoList()
 {
 	 mAllImages = createImageList(
 	        ImageManager.INCLUDE_IMAGES, mBucketId, getContentResolver());
 }
 private IImageList createImageList(int mediaTypes, String bucketId,
	ContentResolver cr) {
	
    // All storage locations, images only, newest first, limited to the given bucket.
    IImageList list = ImageManager.makeImageList(cr,
            ImageManager.DataLocation.ALL,
            mediaTypes,
            ImageManager.SORT_DESCENDING,
            bucketId);

    return list;
}
/**
 * Opens the editor on the current photo; its result arrives in onActivityResult under
 * ACTION_REQUEST_FEATHER.
 */
public void onEdit()
{
	Intent newIntent  = new Intent(this, FeatherActivity.class);
	newIntent.setData(_photouri);                           
	startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
}
public void onShare()
{
	//check if SMS Plus is installed
	if(!isSMSPlusAvailable()){
		showSMSDialog();
	}else{
	
		Intent intent=new Intent();
		intent.setClassName("com.RalsaRio.mms","com.RalsaRio.mms.sendPMM");
		Bundle res=new Bundle();
		// The messaging app receives type 2 and the photo uri as a string.
		res.putInt("type", 2);
		res.putString("url",_photouri.toString());
		intent.putExtras(res);
		// finish only marks this activity to close, so the startActivity call right after it still
		// runs.
		finish();
		startActivity(intent);
	}
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Results other than RESULT_OK are ignored for every request code.
	if (resultCode == RESULT_OK) {
		switch (requestCode) {
		case ACTION_REQUEST_FEATHER: {
			Uri mImageUri = data.getData();
			if(mImageUri != null)
			{
				_photouri=mImageUri;
				// The list is rebuilt and the position reset to 0, the head of the newest-first
				// list; the edited uri itself is then shown.
				buildPhotoList();
				mCurrentPos = 0;		  
				String path = ffmutil.uriTofilename(_photouri,true);
				displayPhoto();
				showMenu();
				if(path!=null)
					new SingleMediaScanner(this, path);
				
			}
		} break;
		// Reads the form's choices and starts the upload; "album" must hold a decimal integer, or
		// parseInt throws.
		case UPLOAD:{
			Bundle bundle=data.getExtras();
			String shareType=bundle.getString("type");
			String shareCategory=bundle.getString("category");
			String newTitle=bundle.getString("title");
			String newAlbumId=bundle.getString("album");
			if(newAlbumId!=null)
				albumId=Integer.parseInt(newAlbumId);
			boolean resize = false;
			// A size value of 0 asks for the 960-pixel resize before upload; a missing key sends
			// the file as it is.
			if(bundle.containsKey("size")){
				Integer sizeTag = bundle.getInt("size");
				if(sizeTag!=null){
					if(sizeTag.intValue()==0)
						resize=true;
				}
			}
			uploadPhoto(newTitle,shareType,shareCategory, resize);
		} break;
		case LOG_IN:{
			Bundle bundle=data.getExtras();
			String json=bundle.getString("json");
			SharedPreferences prefs = getSharedPreferences("RalsaRio", Context.MODE_PRIVATE);
			try {
				// Stores the returned login, then reopens the upload form, so a login started by
				// showUploadDialog continues into the upload; a bad JSON string ends the flow
				// silently.
				FFMApp.SaveLogin(new JSONObject(json),prefs);
				showUploadDialog();
			} catch (Exception e) {
			}
		}break;
	}
  }
}


/**
 * Goes to login first when no user is logged in; otherwise opens the upload form prefilled with
 * the photo's title, a size tag and the current album.
 */
public void showUploadDialog(){
	if(!FFMApp.isUserLogin())
	{
		Intent i=new Intent(_context,LoginActivity.class);
		startActivityForResult(i,LOG_IN);
    }
	else
	{
		Intent i = new Intent(_context,UploadActivity.class);
		uriToimginfo(_photouri);
		String sizetag = getImageSizeTag(_photouri);
		Bundle bundle=new Bundle();
		bundle.putInt("type", UploadActivity.UPLOAD_TYPE_PIX);
		bundle.putString("title",mTitle);
		bundle.putString("tag",sizetag);
		bundle.putString("album",String.valueOf(albumId));
		i.putExtras(bundle);
		startActivityForResult(i,UPLOAD);
	    }
}
/**
 * Returns null when the file is under 300000 bytes or both sides are at most 960, and otherwise a
 * "reduced,original" size string for the upload form.
 */
protected String getImageSizeTag(Uri uri)
{
	if(uri==null) return null;
	//check the file size
	try{
		
		InputStream fis=getContentResolver().openInputStream(uri);
		// available() may report 0, in which case the check is skipped and the dimension check
		// decides.
		long size=fis.available();
		fis.close();
		if(size>0 && size<IMG_RESIZE_LMT)
			return null;
	}catch(Exception e){
		
	}
	try{
		InputStream input=_context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(input, null, opt);
		int mWidth=opt.outWidth;
		int mHeight=opt.outHeight;
		input.close();
		// For a 3000x2000 photo the larger ratio is 3000/960 = 3.125, so the result is 960x640 and
		// the tag reads "960x640,3000x2000".
		if(mWidth<=960 && mHeight<=960)
			return null;
		String sizeTag = String.valueOf(mWidth)+"x"+String.valueOf(mHeight);
		float scalex = (float)mWidth/960;
		float scaley = (float)mHeight/960;
		float scale = (scalex>scaley)? scalex : scaley;
		mWidth = (int)((mWidth/scale)+0.5);
		mHeight = (int)((mHeight/scale)+0.5);
		sizeTag = String.valueOf(mWidth)+"x"+String.valueOf(mHeight)+","+sizeTag;
		return sizeTag;
		
	}catch (Exception e){
		Log.e("file io error", "IOException caught while opening stream", e);
		return null;
	}
}
/**
 * Reads the DATA path and TITLE of the photo's media row; for a path ending in /DCIM/a.jpg,
 * mFilename becomes "a.jpg".
 */
private void uriToimginfo(Uri uri){
	Cursor c = managedQuery(uri, null, null, null, null);
	if(c!=null && c.moveToFirst())
	{
		mFilename = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		int index = mFilename.lastIndexOf("/");
		if(index>0)
			mFilename = mFilename.substring(index+1);
		mTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
			}
}

/**
 * Shows a cancelable progress dialog, fills the form fields and the login cookie, then starts the
 * Uploader. newTitle and shareType must be non-null, and a logged-in user is expected.
 */
public void  uploadPhoto(CharSequence newTitle,String shareType,String shareCategory, boolean resize)
{

	mProgressDialog = new ProgressDialog(this);
	mProgressDialog.setTitle("Uploading");
	mProgressDialog.setMessage("Uploading, Please Wait");
	mProgressDialog.setIndeterminate(true);
	mProgressDialog.setCancelable(true);
	mProgressDialog.show();

	//default category: i_cat=SS25
	parameters = new Hashtable<String,String>();
	String s= (shareCategory==null)?"SS25":shareCategory;
	parameters.put("i_cat",s);
	// albumId is boxed, so it is turned into text with toString; with the default of 101 this
	// field is "u101".
	parameters.put("album","u"+albumId.toString());
	if(_photouri!=null)
		parameters.put("uri",_photouri.toString());
	parameters.put("type", "3");
	parameters.put("itemname",newTitle.toString());
	parameters.put("setting",shareType.toUpperCase());
	User auser = FFMApp.getLoginUser();
	String uploadURL= auser.pixUrl + "/blog/uploadIphoneV.php";
	// The server identifies the user by these two cookies, the user id as sdir and the hash as h,
	// joined with a semicolon.
	requireCookies = "sdir=" +  auser.uid + ";h=" + auser.hash;
	Uploader upl = new Uploader();
	// The resize choice travels as the second string argument, "1" for resize and "0" for the
	// original file.
	if(resize)
		upl.execute(uploadURL, "1");
	else
		upl.execute(uploadURL, "0");
}
private class Uploader extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... searchKey) {
		// Any value other than "0", including a missing one, leads to a resized upload.
		String url = searchKey[0];
		String resize = searchKey[1];
		String s = null;
		try {
			if(resize!=null && resize.equals("0"))
				s= upload(url,parameters,_photouri,requireCookies,false);		
			else
				s= upload(url,parameters,_photouri,requireCookies,true);	
		} catch (Exception e) {
		}
		return s;
	}
	
	@Override
	protected void onPostExecute(String resultbm) {
		try
		{
			mProgressDialog.dismiss();
			showUploadSuccess(resultbm);
		}catch(Exception e)
		{
		}
		
	}
	
	/**
	 * Sends the photo and each parameter as multipart/form-data with a fixed body length, then
	 * returns the server's reply text, or null on any failure.
	 */
	public String upload(String serverUrl, Hashtable<String,String> params, Uri imgUri, String requireCookies, boolean resize) {
        String json=null;
        try{        
    		// The same boundary string opens every part, and each part here is closed with the
    		// terminating form "--boundary--".
    		String boundary =  "*****************************************";  
            String newLine = "\r\n";  
            
            URL url = new URL(serverUrl);  
        	HttpURLConnection con=(HttpURLConnection)url.openConnection();
	        
	        int maxBufferSize = 4096;
	        
	        int fixedLength=0;//get fixed length for streaming mode

			con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);  
            con.setRequestMethod("POST");  
            con.setRequestProperty("Connection", "Keep-Alive");
            // The login cookie built by uploadPhoto goes in a plain Cookie header on this
            // connection.
            con.setRequestProperty("Cookie", requireCookies);
            con.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);//attach boundray in the header
            InputStream fis = null;
            byte[] filebuf = null;
            if(resize){
            	//resize the image and get a buffer
            	filebuf = getResizedImage(imgUri,960,960);
            	if(filebuf==null)
            		return null;
            	fixedLength = filebuf.length;
            	if(fixedLength<=0)
	        		return null;
            }else{
            	// available() may tell less than the whole content, so the bytes are counted and
            	// the stream is opened again for the upload.
            	fis = getContentResolver().openInputStream(imgUri);
            	byte[] countbuf = new byte[maxBufferSize];
            	for(int n; (n = fis.read(countbuf)) > 0; )
            		fixedLength += n;
            	fis.close();
            	fis = getContentResolver().openInputStream(imgUri);
            }
            
            if(mFilename==null)
            	mFilename="upload.jpg";
    		
        	// Fixed-length streaming needs the exact body size before any byte is written. Every
        	// writeBytes call below must be matched by a term in this sum, or the request fails.
        	// writeBytes emits one byte per char, so String.length() here counts bytes; the file
        	// name and the parameters go out as UTF-8 and count as such.
        	fixedLength=fixedLength+("--"+boundary+newLine).length();
        	fixedLength+=("Content-Disposition: form-data; name=\"file\";filename=\"" + mFilename+"\"" + newLine+newLine).getBytes("UTF-8").length;
    		fixedLength+=(newLine+"--"+boundary+"--"+newLine).length();
    		// The key order does not matter for a sum, so this enumeration and the one used for
    		// writing below can visit keys in any order.
    		Enumeration<String> keysforlength=params.keys();
	        while (keysforlength.hasMoreElements()) {
	            String keyl = keysforlength.nextElement();
	            String vall = params.get(keyl);
	            fixedLength+=("--" + boundary + newLine).length();
	            fixedLength+=("Content-Disposition: form-data;name=\""+keyl+"\"" + newLine + newLine+vall+ newLine + "--" + boundary + "--" + newLine).getBytes("UTF-8").length;
	        }

            // After this, writing more or fewer bytes than fixedLength makes the request fail.
            con.setFixedLengthStreamingMode(fixedLength);
            
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            

            dos.writeBytes("--" + boundary + newLine);
            dos.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + mFilename+"\"" + newLine+newLine).getBytes("UTF-8"));
            if(resize){
            	int pos=0;
                // Writes the buffer in chunks of MAXBUFSIZE, shortening only the last one; with a
                // chunk size of 4096, a 10000-byte buffer goes out as 4096, 4096 and 1808 bytes.
                int len=FFMHttpUtil.MAXBUFSIZE;
                while(pos<filebuf.length)
                {
                	if(pos+FFMHttpUtil.MAXBUFSIZE>filebuf.length) len=filebuf.length-pos;
                	dos.write(filebuf,pos,len);
                	pos+=len;
                }
            }else{
	            // In the stream path the length is the count taken above, and the copy loop reads
	            // in blocks of at most maxBufferSize, writing what each read gave.
	            int bufferSize = maxBufferSize;
	            byte[] buffer = new byte[bufferSize];
	
	            // read file and write it into form...
	            int bytesRead = fis.read(buffer, 0, bufferSize);
	              
	            while (bytesRead > 0)
	            {
	                dos.write(buffer, 0, bytesRead);
	                dos.flush();
	                bytesRead = fis.read(buffer, 0, bufferSize);
	            }
	            
	            fis.close();
            }
            // The line break ends the file data before the closing boundary of the file part.
            dos.writeBytes(newLine);
            dos.writeBytes("--"+boundary+"--"+newLine);  
            Enumeration<String> keys=params.keys();
	        while (keys.hasMoreElements()) {
	            String key = keys.nextElement();
	            String val = params.get(key);
	            dos.writeBytes("--" + boundary + newLine);
	            // Header and value are written as UTF-8, the same encoding used when their length
	            // was counted.
	            dos.write(("Content-Disposition: form-data;name=\"" + key + "\"" + newLine + newLine+val).getBytes("UTF-8"));
	            dos.writeBytes(newLine);
	            dos.writeBytes("--" + boundary + "--" + newLine);
	        }
            
            dos.flush();
            dos.close();  
            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(
            		con.getInputStream())); 
	        // Reply lines are joined with a carriage return, which a JSON parser treats as
	        // whitespace.
	        StringBuffer response = new StringBuffer();
	        String line;
	        while ((line = rd.readLine()) != null) { 
	          response.append(line); 
	          response.append('\r');
	        }
	        json = response.toString();
	        rd.close();
        }catch(MalformedURLException me){
        	Log.v("MalformedURLException", me.toString());
        }catch(IOException ie){
        	Log.v("IOException", ie.toString());
        }catch(Exception e){
        	Log.v("Exception", e.toString());
        }
        return json;
    }

}
/**
 * Expects a JSON object with "status"; on "OK" it stores the "blog" address and the "item" id and
 * offers sharing or the blog album. Any other status, or a reply that does not parse, shows
 * nothing.
 */
public void showUploadSuccess(String json)
{
	if (json==null)
	{
		Toast.makeText(this, "Your photo failed to be uploaded", Toast.LENGTH_LONG).show();
		return;
	}
	try{
		JSONObject object=new JSONObject(json); 
		String status=object.getString("status");
		if(status.trim().equals("OK"))
		{
					blogUrl = object.getString("blog");
					item_id = object.getInt("item");	 
					CharSequence title="Upload Sucesss";
					CharSequence message="Your photo has been successfully uploaded. Share it with friends now?";
		           	AlertDialog d=new AlertDialog.Builder(this)
		                    .setTitle(title)
		                    .setMessage(message)
		                    .setPositiveButton(R.string.share_ok_button, 
		                        new DialogInterface.OnClickListener() {       	
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	onShareSMS();
		                        }
		                     })
		                     .setNegativeButton("Blog Album", 
		                        new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	goToBlogAlbum();
		                        }
		                     })
		                    .setCancelable(true)
		                    .show();
		}
	}catch(Exception e){}
}
/**
 * Opens the user's blog album in manage mode and closes the player; when no user is logged in it
 * does nothing.
 */
public void goToBlogAlbum(){
 	Intent i = new Intent(this, BlogAlbum.class);
 	Bundle bundle = new Bundle();
 	User auser = FFMApp.getLoginUser();
	if(auser!=null){
		bundle.putString("user_id", auser.uid);
		bundle.putString("hash_code", auser.hash);
		bundle.putString("item_type", "SS");
		bundle.putBoolean("detail", false);
		bundle.putBoolean("public", false);
		bundle.putInt("source", BlogAlbum.MANAGE_BLOG);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}
}
public void onShareSMS(){
	// the url has to be ffmsms
	String shareHost=blogUrl.replace("http", "ffmsms");
	String url=shareHost+"iui/wShare.php?i="+item_id+"&s=3";
	Log.v("SHARE",url);
	Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	startActivityForResult(i,SHARE);
}
/**
 * Encodes the photo to fit within xlimit by ylimit as JPEG at quality 80, or returns the file
 * bytes unchanged when it already fits; an xlimit of 0 means 960x960.
 */
@SuppressWarnings("null")
protected byte[] getResizedImage(Uri uri, int xlimit, int ylimit) {
	
	if(uri==null) return null;
	
	
	InputStream input = null;
	if(xlimit ==0){
		ylimit = 960;
		xlimit = ylimit;
	}
	// Local bounds shadow the fields, so this method leaves the bounds shared by rotateImage and
	// setWallPaper untouched.
	int mWidth;
	int mHeight;
	try {
		input = _context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(input, null, opt);
		mWidth=opt.outWidth;
		mHeight=opt.outHeight;
	} catch (FileNotFoundException e) {
		Log.e("FileNotFoundException", "IOException caught while opening stream", e);
		return null;
	} finally {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("IOException", "IOException caught while closing stream", e);
			}
		}
	}
		
	int scaleFactor=1;
	// For a 3000x2000 photo and 960x960 limits, factor 4 is the first to give sides within 960
	// (750x500).
	while((mWidth/scaleFactor>xlimit) || (mHeight/scaleFactor>xlimit)){
		scaleFactor*=2;
	}
	
	if (scaleFactor == 1) {
    	// show me the origin size
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = _context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[0x100];
            int len;

            len = is.read(buffer);
 
            while (len >= 0) {
                baos.write(buffer, 0, len);

                len = is.read(buffer);
            }

            return baos.toByteArray();

        } catch (IOException e) {
            return null;
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("upload image", "Failed to close stream", e);
                }
            }
        }
    }
	
	ByteArrayOutputStream bo = null;
    try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        input = _context.getContentResolver().openInputStream(uri);
        if (input == null) {
            return null;
        }
        try {
            Bitmap b = BitmapFactory.decodeStream(input, null, options);
            if (b == null) {
                return null;
            }
            // The larger side ratio fixes the target: 3000/960 = 3.125 wins over 2000/960, giving
            // 960x640, so the sampled 750x500 bitmap is scaled up to that size.
            float scalex = (float)mWidth/(float)xlimit;
    		float scaley = (float)mHeight/(float)ylimit;
    		float scale = (scalex>scaley)? scalex : scaley;
    		mWidth = (int)((mWidth/scale)+0.5);
    		mHeight = (int)((mHeight/scale)+0.5);
    		
            b = Bitmap.createScaledBitmap(b, mWidth , mHeight,false);
            if (b == null) {
                return null;
            }
            bo = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, bo);
            b.recycle();
        } catch (OutOfMemoryError oom) {
            Log.w("upload image", "getResizedImageData - image too big "
                    + "(OutOfMemoryError), will try  with smaller "
                    + "scale factor, cur scale factor: " + scaleFactor);
        }
        return bo == null ? null : bo.toByteArray();
    } catch (FileNotFoundException e) {
        Log.v("upload image", e.toString());
        return null;
    } finally {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            	Log.v("upload image", e.toString());
            }
        }
    }
}
/**
 * With resize false it returns bytes fitting the screen, keeping the aspect ratio; with resize
 * true it samples down towards 100x100 and then forces exactly 100x100. The full bounds and the
 * reported byte size are stored in the fields.
 */
protected byte[] getResizedImage(Uri uri, boolean resize) {
	if(uri==null) return null;
	InputStream input = null;
	mFileSize=0;
	int widthLimit = 100;
	int heightLimit = 100;
	if(!resize){
		widthLimit = FFMImgCache.screenWidth;
		heightLimit = FFMImgCache.screenHeight;
	}
	try {
		input = getContentResolver().openInputStream(uri);
		// available() gives the bytes readable without blocking, which for some streams is less
		// than the file size.
		mFileSize=input.available();
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeStream(input, null, opt);
		mWidth=opt.outWidth;
		mHeight=opt.outHeight;
	} catch (Exception e) {
		Log.e("FileException", "Exception caught while opening stream", e);
		return null;
	} finally {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Log.e("IOException", "IOException caught while closing stream", e);
			}
		}
	}
		
	int scaleFactor=1;
	while((mWidth/scaleFactor>widthLimit) || (mHeight/scaleFactor>heightLimit)){
		scaleFactor*=2;
	}
	if (scaleFactor == 1) {
    	// show me the origin size
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[0x100];
            int len;

            len = is.read(buffer);

            while (len >= 0) {
                baos.write(buffer, 0, len);

                len = is.read(buffer);
            }

            return baos.toByteArray();

        } catch (IOException e) {
            return null;
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("TAG", "Failed to close stream", e);
                }
            }
        }
    }
    ByteArrayOutputStream os = null;
    try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        input = getContentResolver().openInputStream(uri);
        if (input == null) {
            return null;
        }
        try {
            Bitmap b = BitmapFactory.decodeStream(input, null, options);
            if (b == null) {
                return null;
            }
            
            // The resize variant does not keep the aspect ratio: a 2000x1500 photo, sampled by 16
            // to about 125x93, is stretched to 100x100.
            if(resize)
            	b = Bitmap.createScaledBitmap(b, widthLimit , heightLimit,false);
            else
            	b = Bitmap.createScaledBitmap(b, mWidth/scaleFactor , mHeight/scaleFactor,false);
            if (b == null) {
                return null;
            }
            os = new ByteArrayOutputStream();
            // Re-encoded at JPEG_QUALITY, which is 80.
            b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            b.recycle();
        } catch (OutOfMemoryError oom) {
            Log.w("TAG", "getResizedImageData - image too big "
                    + "(OutOfMemoryError), will try  with smaller "
                    + "scale factor, cur scale factor: " + scaleFactor);
        }
        return os == null ? null : os.toByteArray();
    } catch (FileNotFoundException e) {
        Log.e("TAG", e.getMessage(), e);
        return null;
    } finally {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e("TAG", e.getMessage(), e);
            }
        }
    }
}


}
