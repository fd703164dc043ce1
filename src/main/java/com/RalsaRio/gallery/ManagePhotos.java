/*
 * Shows the device's MediaStore images as a thumbnail grid and, depending on the mode taken from
 * the launch intent, does one of three things with a tapped image: returns its content URI to the
 * caller, opens a popup with wallpaper, share, delete and upload actions, or uploads it to a
 * server as a multipart POST. A worker thread builds the image list and hands it to the UI thread
 * through mHandler, where PhotoListAdapter reads it. Thumbnails the MediaStore cannot supply are
 * made by thumbGenerator tasks, which shrink the image and store it in the shared FFMImgCache.
 * mPhotoUri is the shared current photo that grid taps, camera capture, the popup, the upload
 * dialog and the Uploader all read, so it must be set before any of them runs. An upload goes
 * through showUploadDialog (or login first), then UploadActivity's result in onActivityResult,
 * then uploadPhoto and Uploader, whose JSON reply drives showUploadSuccess.
 */
package com.RalsaRio.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RalsaRio.BlogAlbum;
import com.RalsaRio.ClickableImage;
import com.RalsaRio.FFMHttpUtil;
import com.RalsaRio.FFMImgCache;
import com.RalsaRio.GIFView;
import com.RalsaRio.LoginActivity;
import com.RalsaRio.PhotoPlayer;
import com.RalsaRio.UploadActivity;
import com.RalsaRio.library.IImage;
import com.RalsaRio.library.IImageList;
import com.RalsaRio.library.ImageManager;
import com.RalsaRio.quickaction.ActionItem;
import com.RalsaRio.quickaction.ChatQuickAction;
import com.RalsaRio.quickaction.CustomPopupWindow;
import com.RalsaRio.util.FFMThumbUtil;
import com.RalsaRio.util.SingleMediaScanner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

import org.json.JSONObject;

public class ManagePhotos extends Activity {
	/**
	 * Byte count with the same value as the literal threshold getImageSizeTag uses: files smaller
	 * than this get no size tag.
	 */
	public static final int IMG_RESIZE_LMT = 300000;
	/**
	 * Quality passed to Bitmap.compress whenever either getResizedImage overload re-encodes an
	 * image as JPEG.
	 */
	public static final int JPEG_QUALITY = 80;
	/**
	 * RECORD, LOG_IN, UPLOAD and SHARE are request codes for startActivityForResult. SELECT_PHOTO,
	 * MANAGE_PHOTO and UPLOAD_PHOTO are values of manageTask, which decides what a tap on a grid
	 * cell does.
	 */
	public static final int RECORD = 1;
	public static final int SELECT_PHOTO = 2;
	public static final int MANAGE_PHOTO = 3;
	public static final int UPLOAD_PHOTO = 4;
	public static final int SHARE = 5;
	public static final int LOG_IN = 33;
	public static final int UPLOAD = 333;
	/**
	 * Volume names passed to MediaStore.Images.Media.getContentUri. VOLUME_NAME holds whichever
	 * one the tab buttons last chose, and every content URI built from a bare photo id uses it.
	 */
	public final static String VOLUME_INT = "phoneStorage";
	public final static String VOLUME_EXT = "external";
	private String VOLUME_NAME = "external";
	/**
	 * Mirrors which tab is selected; photoButtonListener returns early when the tapped tab is
	 * already the active one.
	 */
	private boolean isExt = true;
	private boolean dual_storage = false;
	/**
	 * Server base: taken from the host of a VIEW link or from the "pixUrl" extra. uploadPhoto
	 * appends the upload path to it.
	 */
	private String pixUrl = null;
	private String hash_code;
	/**
	 * blogUrl and item_id are filled only from a successful upload reply in showUploadSuccess, and
	 * are read by onShareSMS.
	 */
	private String blogUrl;
	private Integer item_id;
	/**
	 * Starts at 101. It is overwritten from the first path segment of a VIEW link or from the
	 * "album" field of an UploadActivity result, and is sent to the server with a "u" prefix.
	 */
	Integer albumId = 101;
	private String user_id;
	/**
	 * Cookie header value built in uploadPhoto from user_id and hash_code, then read by Uploader
	 * on its background thread.
	 */
	private String requireCookies = null;
	/**
	 * Static, so the "tap the picture" toast shows once per process rather than once per popup or
	 * activity.
	 */
	public static boolean showTip = true;
	Context _context;
	FFMHttpUtil ffmutil = new FFMHttpUtil(this);
	Boolean flingTag = false;
	/**
	 * Defaults to choosing a photo for the caller. onCreate replaces it from a VIEW link (upload)
	 * or from the "manage" extra.
	 */
	private int manageTask = SELECT_PHOTO;
	/**
	 * True while the internal volume is in use. deleteSelection removes the image's cache entry
	 * only in that case, because only internal-volume thumbnails are put in imgcache by getView.
	 */
	boolean requireTLoader = false;
	/**
	 * Last measured width, height and stream size of a photo. They are written by
	 * getResizedImage(Uri, boolean) and by the GIF branch of the popup, and read by the popup's
	 * size label and by setWallPaper, which therefore relies on the popup having measured the same
	 * photo first.
	 */
	int mWidth = 0;
	int mHeight = 0;
	long mFileSize = 0;
	private boolean mBshowingDialog = false;
	Button btn_sdcard, btn_internal;
	GridView gridview;
	/**
	 * Major Android version taken from the release string, e.g. "2.3.3" gives 2.
	 */
	int osnumber;
	Thread mWorkerThread;
	LinearLayout fetchingview, camerabutton;
	ImageView wheelimg;
	/**
	 * Bound, in order, to the three placeholders of WHERE_CLAUSE, so the array length must match
	 * the number of question marks.
	 */
	private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[] {
			"image/jpeg", "image/png", "image/gif" };
	private static final String WHERE_CLAUSE = "(" + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?))";
	/**
	 * Adds a fourth placeholder for the bucket id; whereClauseArgs appends that id after the MIME
	 * types to fill it.
	 */
	private static final String WHERE_CLAUSE_WITH_BUCKET_ID = WHERE_CLAUSE + " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
	static FFMThumbUtil ffmthumb = FFMThumbUtil.getAPI();
	/**
	 * Content URI strings built by buildPhotoList. The list is static, so other screens can edit
	 * it in place through deleteFromPhotoList and replaceItemPhotoList.
	 */
	public static ArrayList<String> photoList = new ArrayList<String>();
	/**
	 * Each ClickableImage carries its MediaStore row id (the last path segment of its URI) as the
	 * image object. The id is joined to the current volume's content URI, and manageTask decides
	 * whether that URI goes to the upload dialog, the action popup, or back to the caller.
	 */
	View.OnClickListener photoitem_listener = new View.OnClickListener() {
		public void onClick(View view) {
			// The cast requires the tapped view to be a ClickableImage whose object is the String
			// id that getView registered through imgcache.setListener.
			String pid = (String) ((ClickableImage) view).getImageObj();
			if (manageTask == UPLOAD_PHOTO) {
				mPhotoUri = Uri.withAppendedPath(
						MediaStore.Images.Media.getContentUri(VOLUME_NAME),
						pid);
				showUploadDialog();
			} else if (manageTask == MANAGE_PHOTO) {
				mPhotoUri = Uri.withAppendedPath(
						MediaStore.Images.Media.getContentUri(VOLUME_NAME),
						pid);
				SelectPhotoPopup _qact = new SelectPhotoPopup(view);
				_qact.show();
			} else {
				// Any other mode, SELECT_PHOTO included, hands the URI string back under "url" and
				// closes this screen.
				Uri uri = Uri.withAppendedPath(
						MediaStore.Images.Media.getContentUri(VOLUME_NAME),
						pid);
				Intent intent = new Intent();
				Bundle res = new Bundle();
				res.putString("url", uri.toString());
				intent.putExtras(res);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};
	/**
	 * Switches between the external and internal volumes and updates the tab backgrounds to match.
	 */
	View.OnClickListener photoButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == btn_sdcard) {
				if (isExt == true)
					return;
				btn_sdcard.setBackgroundResource(R.drawable.tab_btn_focused);
				btn_internal.setBackgroundResource(R.drawable.tab_btn_normal);
				isExt = true;
				VOLUME_NAME = VOLUME_EXT;
				if (osnumber >= 2)
					requireTLoader = false;
				requireTLoader = false;
			} else if (v == btn_internal) {
				if (isExt == false)
					return;
				btn_sdcard.setBackgroundResource(R.drawable.tab_btn_normal);
				btn_internal.setBackgroundResource(R.drawable.tab_btn_focused);
				isExt = false;
				VOLUME_NAME = VOLUME_INT;
				requireTLoader = true;
			}
			// This only redraws the grid; mAllImages is not rebuilt here, so the change affects
			// the URIs built from ids from now on.
			mAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Starts as an empty list so the adapter can report zero items before the worker's first
	 * result arrives.
	 */
	private IImageList mAllImages = ImageManager.makeEmptyImageList();
	TextView titlebar;
	FFMImgCache imgcache;
	/**
	 * When null, both the image list and getCursor cover every bucket; otherwise both are limited
	 * to this bucket. mName is the window title shown with the count.
	 */
	protected String mBucketId;
	protected String mName;

	/**
	 * Ignores a null key or view. Any failure inside the cache's display call is logged rather
	 * than thrown.
	 */
	protected void displayImage(String key, ClickableImage view, String name) {
		if (key == null || view == null)
			return;
		try {
			imgcache.displayClickableImage(key, view, View.INVISIBLE, R.drawable.place_holder, name, photoitem_listener);
		} catch (Exception e) {
			Log.v("postimg view=", view.toString());
		}
	}

	Integer bgcolor;

	private String mTitle;
	private String mFilename;
	private ProgressDialog mProgressDialog;
	/**
	 * Form fields built by uploadPhoto and read by Uploader on its background thread, which sends
	 * every entry as its own part.
	 */
	private Hashtable<String, String> parameters;
	
	/**
	 * Creates a new thread on every call. onCreate and onResume both call it, so the list loads
	 * twice on first start; each run posts its own result, and the last one posted is the one left
	 * in mAllImages.
	 */
	private void startWorker() {
		mWorkerThread = new Thread("ManagePhotos Worker") {
			public void run() {
				workerRun();
			}
		};
		mWorkerThread.start();
	}
	
	/**
	 * Runs the ContentResolver query off the UI thread, then posts a Runnable that swaps the list
	 * in, refreshes the grid and rewrites the title with the new count for the current mode.
	 */
	private void workerRun()
	{
		int mediaTypes = ImageManager.INCLUDE_IMAGES;
		// The grid reads the list on the UI thread, so the new one takes its place there.
		final IImageList list = createImageList(mediaTypes, mBucketId, getContentResolver());
		mHandler.post(new Runnable() {
			public void run() {
				mAllImages = list;
				mAdapter.notifyDataSetChanged();
				int count = mAllImages.getCount();
				if (manageTask == UPLOAD_PHOTO)
					titlebar.setText("Upload Photos (" + count + ")");
				else if (manageTask == MANAGE_PHOTO)
					titlebar.setText(mName + " (" + count + ")");
				else
					titlebar.setText("Select a Photo (" + count + ")");
			}
		});
	}

	Handler mHandler = new Handler();
	
	/**
	 * Asks ImageManager for images of the given media types across DataLocation.ALL, newest first,
	 * passing bucketId through unchanged.
	 */
	private IImageList createImageList(int mediaTypes, String bucketId, ContentResolver cr) {

		IImageList list = ImageManager.makeImageList(cr,
				ImageManager.DataLocation.ALL,
				mediaTypes,
				ImageManager.SORT_DESCENDING,
				bucketId);

		return list;
	}

	/**
	 * Works in two passes: a bounds-only decode measures the image, then the original bytes are
	 * either copied as they are or decoded with subsampling, scaled and re-encoded as JPEG. With
	 * resize true the box is 100x100 (a thumbnail); with false it is the screen size (a preview).
	 * It also sets mFileSize, mWidth and mHeight, and returns null for a null URI, an open
	 * failure, a failed decode or an OutOfMemoryError.
	 */
	protected byte[] getResizedImage(Uri uri, boolean resize) {
		byte[] result = null;
		if (uri == null) {
			return result;
		}
		InputStream input = null;
		// Reset first so that a failed open leaves 0, and the popup then leaves the size out of
		// its label.
		mFileSize = 0;
		int xlimit = 100;
		int ylimit = 100;
		if (!resize) {
			xlimit = FFMImgCache.screenWidth;
			ylimit = FFMImgCache.screenHeight;
		}
		try {
			input = getContentResolver().openInputStream(uri);
			// available() is only an estimate of the stream length, used here just for the KB
			// figure in the popup.
			mFileSize = input.available();

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reads only the header into outWidth and outHeight without allocating pixels. The
			// stream is used up by this, so it is closed below and opened again for the real
			// decode.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);

			mWidth = opt.outWidth;
			mHeight = opt.outHeight;
		} catch (Exception e) {
			Log.e("FileException",
					"Exception caught while opening stream", e);
			return result;
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("IOException",
							"IOException caught while closing stream", e);
				}
			}
		}
		// Doubles until both sides fit the box. Example: 1600x1200 in a 100x100 box gives 200 at
		// factor 8, which is still too wide, then 100x75 at factor 16, so the factor is 16.
		int scaleFactor = 1;
		while ((mWidth / scaleFactor > xlimit)
				|| (mHeight / scaleFactor > ylimit)) {
			scaleFactor *= 2;
		}

		// We don't want to compress the Bitmap more than
		// necessary so we will only do it if necessary.
		if (scaleFactor == 1) {
			// The image already fits the box, so its original bytes are copied unchanged in
			// 256-byte chunks, keeping PNG and GIF files in their own format.
			ByteArrayOutputStream baos = null;
			InputStream is = null;
			try {
				baos = new ByteArrayOutputStream();
				is = getContentResolver().openInputStream(uri);
				byte[] buf = new byte[256];
				int read = is.read(buf);
				while (read >= 0) {
					baos.write(buf, 0, read);
					read = is.read(buf);
				}
			} catch (IOException ioe) {
				return null;
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (IOException ioe) {
						Log.e("TAG", "Failed to close stream", ioe);
					}
				}
			}
			return baos.toByteArray();
		} else {
			ByteArrayOutputStream os = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The power-of-two factor lets the decoder subsample while reading, so the
				// full-size bitmap is never held in memory.
				options.inSampleSize = scaleFactor;
				input = getContentResolver().openInputStream(uri);
				if (null != input) {
					try {
						Bitmap b = BitmapFactory.decodeStream(input, null, options);
						if (null != b) {
							// A thumbnail is forced to exactly xlimit by ylimit (100x100),
							// ignoring aspect ratio. A preview keeps the subsampled size: for
							// example 1600x1200 on a 480x800 screen gives factor 4 and 400x300.
							if (resize) {
								b = Bitmap.createScaledBitmap(b, xlimit, ylimit, false);
							} else {
								b = Bitmap.createScaledBitmap(b, mWidth / scaleFactor, mHeight / scaleFactor, false);
							}

							if (null != b) {
								os = new ByteArrayOutputStream();
								// Encoded at JPEG_QUALITY. The bitmap is recycled right after
								// encoding so its pixel memory is freed before the bytes are
								// returned.
								b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
								b.recycle();
							}
						}
					} catch (OutOfMemoryError oome) {
						Log.w("TAG", "getResizedImageData - image too big (OutOfMemoryError), will try "
								+ " with smaller scale factor, cur scale factor: " + scaleFactor);
					}
				}

				if (os != null) {
					result = os.toByteArray();
				}
			} catch (FileNotFoundException e) {
				Log.e("TAG", e.getMessage(), e);
			} finally {
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e("TAG", e.getMessage(), e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for files under 300000 bytes and for images that fit within 960x960. Otherwise
	 * it returns "newWxnewH,origWxorigH", e.g. 3264x2448 gives the ratio 3.4 and so
	 * "960x720,3264x2448". showUploadDialog passes the result to UploadActivity as "tag".
	 */
	protected String getImageSizeTag(Uri uri) {
		if (uri == null) {
			return null;
		}
		String szTag = null;
		int xlimit = 960;
		int ylimit = 960;
		try {
			InputStream fis = getContentResolver().openInputStream(uri);
			long ilen = fis.available();
			fis.close();
			// A zero from available() means the size is unknown, so the check falls through to the
			// dimension test instead of returning early.
			if (ilen > 0 && ilen < 300000) {
				return szTag;
			}
		} catch (Exception e) {
		}
		try {
			InputStream input = _context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);
			int xphot = opt.outWidth;
			int yphot = opt.outHeight;
			input.close();
			if (xphot > xlimit || yphot > ylimit) {
				String xstr = String.valueOf(xphot);
				szTag = new StringBuilder(xstr).append("x").append(yphot).toString();
				// The larger of the two ratios scales the longer side to exactly 960 and the other
				// side in proportion. Adding 0.5 before the int cast rounds to the nearest pixel.
				float xratio = (float) xphot / (float) xlimit;
				float yratio = (float) yphot / (float) ylimit;
				float ratio;
				if (xratio > yratio)
					ratio = xratio;
				else
					ratio = yratio;

				xphot = (int) ((float) xphot / ratio + 0.5f);
				yphot = (int) ((float) yphot / ratio + 0.5f);
				String nstr = String.valueOf(xphot);
				szTag = new StringBuilder(nstr).append("x").append(yphot).append(",").append(szTag).toString();
			}
		} catch (Exception e) {
			Log.e("file io error", "IOException caught while opening stream", e);
		}
		return szTag;
	}

	/**
	 * Produces the bytes for a resized upload. A zero xlimit means the 960x960 default. Images
	 * within the limit are sent as their original bytes; larger ones are subsampled, scaled to fit
	 * the box with their aspect ratio kept, and re-encoded as JPEG.
	 */
	protected byte[] getResizedImage(Uri uri, int xlimit, int ylimit) {
		byte[] result = null;
		if (uri == null) {
			return result;
		}
		InputStream input = null;
		if (xlimit == 0) {
			xlimit = 960;
			ylimit = 960;
		}
		int xphot;
		int yphot;
		try {
			input = _context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opt);
			xphot = opt.outWidth;
			yphot = opt.outHeight;
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "IOException caught while opening stream", e);
			return result;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("IOException", "IOException caught while closing stream", e);
				}
			}
		}
		// The power-of-two factor only reduces decode memory; the final size is set below from the
		// exact ratio.
		int scaleFactor = 1;
		while ((xphot / scaleFactor > xlimit) || (yphot / scaleFactor > xlimit)) {
			scaleFactor *= 2;
		}
		if (scaleFactor == 1) {
			ByteArrayOutputStream baos = null;
			InputStream is = null;
			try {
				baos = new ByteArrayOutputStream();
				is = _context.getContentResolver().openInputStream(uri);
				byte[] buf = new byte[256];
				int read = is.read(buf);
				while (read >= 0) {
					baos.write(buf, 0, read);
					read = is.read(buf);
				}
			} catch (IOException ioe) {
				return null;
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (IOException ioe) {
						Log.e("upload image", "Failed to close stream", ioe);
					}
				}
			}
			return baos.toByteArray();
		} else {
			ByteArrayOutputStream os = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scaleFactor;
				input = _context.getContentResolver().openInputStream(uri);
				if (null != input) {
					try {
						Bitmap b = BitmapFactory.decodeStream(input, null, options);
						if (null != b) {
							// Example: 4000x3000 in a 960 box decodes at factor 8 to about
							// 500x375. The ratio max(4.17, 3.125) = 4.17 then gives 960x720, so
							// createScaledBitmap enlarges the decoded bitmap to that size.
							float xratio = (float) xphot / (float) xlimit;
							float yratio = (float) yphot / (float) ylimit;
							float ratio;
							if (xratio > yratio)
								ratio = xratio;
							else
								ratio = yratio;
							xphot = (int) ((float) xphot / ratio + 0.5f);
							yphot = (int) ((float) yphot / ratio + 0.5f);
							b = Bitmap.createScaledBitmap(b, xphot, yphot, false);
							if (null != b) {
								os = new ByteArrayOutputStream();
								b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
								b.recycle();
							}
						}
					} catch (OutOfMemoryError oome) {
						Log.w("upload image",
								"getResizedImageData - image too big (OutOfMemoryError), will try "
										+ " with smaller scale factor, cur scale factor: " + scaleFactor);
					}
				}
				if (os != null) {
					result = os.toByteArray();
				}
			} catch (FileNotFoundException e) {
				Log.v("upload image", e.toString());
			} finally {
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						Log.v("upload image", e.toString());
					}
				}
			}
		}
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////

	public boolean detectDualStorage() {
		String[] proj = { MediaStore.Images.Media._ID };

		Cursor cur = managedQuery(
				MediaStore.Images.Media.getContentUri(VOLUME_INT), proj, null,
				null, MediaStore.Images.Media._ID + " DESC");

		if (cur == null) {
			return false;
		} else {
			Log.v("phone has due storage", "HTC type of phone");
			return true;
		}
	}

	private Uri mPhotoUri;

	/**
	 * Opens PhotoPlayer in slideshow mode at the tapped grid position, passing the volume, bucket
	 * and title so it can rebuild the same list, and the photo's URI as the intent data.
	 */
	public void displayPhotoInSlideMode(int position) {
		if (position > mAllImages.getCount())
			return;
		IImage img = mAllImages.getImageAt(position);
		mPhotoUri = img.fullSizeImageUri();
		Intent intent = new Intent(this, PhotoPlayer.class);
		Bundle res = new Bundle();
		res.putString("volume", VOLUME_NAME);
		res.putString("bucketId", mBucketId);
		res.putInt("pos", position);
		res.putString("windowTitle", mName);
		res.putInt("mode", PhotoPlayer.MODE_SLIDESHOW);
		intent.putExtras(res);
		intent.setData(mPhotoUri);
		startActivity(intent);
	}

	/**
	 * Any exception from the framework's teardown is logged and not rethrown.
	 */
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (Exception ex) {
			Log.v("managephoto", ex.toString());
		}		
	}

	/**
	 * Reloads the image list each time the screen returns, so photos added or deleted while it was
	 * hidden show up.
	 */
	protected void onResume() {
		startWorker();
		super.onResume();
	}

	// Create a list adapter
	
	public class PhotoListAdapter extends BaseAdapter {
		/**
		 * Inflater supplied by onCreate, used to create the grid cells that convertView does not
		 * recycle.
		 */
		LayoutInflater mInflater;
		public PhotoListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		/**
		 * Reuses convertView when given one, registers the image's row id as the cell's click
		 * object, and forces a 120x120 FIT_XY frame. External images use the MediaStore mini
		 * thumbnail. Internal-volume images use bytes from imgcache, or start a thumbGenerator on
		 * a cache miss. Any exception is swallowed and the row is returned as it is.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				if (row == null) {
					row = mInflater.inflate(R.layout.album_picture, parent, false);
				}
				// Guards against the list being swapped by the worker between layout and binding,
				// which can leave a position past the end.
				if (position < mAllImages.getCount()) {
					IImage image = mAllImages.getImageAt(position);
					Uri uri = image.fullSizeImageUri();
					ClickableImage imgview = (ClickableImage) row.findViewById(R.id.albumImage);
					imgcache.setListener(imgview, uri.getLastPathSegment(), photoitem_listener);
					imgview.setScaleType(ImageView.ScaleType.FIT_XY);
					ViewGroup.LayoutParams frame = imgview.getLayoutParams();
					frame.width = 120;
					frame.height = 120;
					imgview.setLayoutParams(frame);
					// Only URIs that match neither form of the internal content URI take the
					// mini-thumbnail path.
					if (uri.toString().indexOf(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()) < 0
							&& uri.toString()
									.indexOf(
											MediaStore.Images.Media
													.getContentUri(VOLUME_INT).toString()) < 0) {
						Bitmap bm = image.miniThumbBitmap();
						if (bm == null)
							imgview.setImageResource(android.R.drawable.ic_menu_report_image);
						else
							imgview.setImageBitmap(bm);
					} else {
						// Here we need to check and possibly create the thumbnail view
						String uristr = uri.toString();
						// On a miss the cell keeps its previous picture until the task finishes;
						// onPostExecute then sets the bitmap only if the cell still shows this
						// image.
						if (!imgcache.containsKey(uristr)) {
							thumbGenerator thumbtool = new thumbGenerator();
							thumbtool.setArgs(uri, imgview, "");
							thumbtool.execute(new Integer[0]);
						} else {
							Bitmap bm = imgcache.generateBitmap(imgcache.getData(uristr), false);
							if (bm != null)
								imgview.setImageBitmap(bm);
						}
					}
				}
			} catch (Exception exc) {
			}
			return row;
		}

		/**
		 * Read live from mAllImages, so after the worker swaps the list and notifies the adapter,
		 * the grid sees the new size.
		 */
		public int getCount() {
			return mAllImages.getCount();
		}

		/**
		 * Returns no item; grid clicks go through the position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	private PhotoListAdapter mAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		// A VIEW link supplies the server, album id, hash and user as path segments 0, 1 and 2,
		// and forces upload mode. A non-numeric first segment throws NumberFormatException, and
		// fewer than three segments throw IndexOutOfBoundsException.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri data = getIntent().getData();
			// Only the host is kept: the scheme is always http and any port in the link is
			// dropped.
			pixUrl = "http://" + data.getHost();
			List<String> params = data.getPathSegments();
			albumId = Integer.parseInt(params.get(0));
			hash_code = params.get(1);
			user_id = params.get(2);
			manageTask = UPLOAD_PHOTO;
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_context = this;
		flingTag = false;

		SharedPreferences prefs = getSharedPreferences("RalsaRio",
				Context.MODE_PRIVATE);
		// Background colour saved in preferences, with the sky colour resource as the default.
		bgcolor = prefs.getInt("bgclrval",
				getResources().getColor(R.color.mainbg_sky));

		Bundle extras = getIntent().getExtras();
		// A view link already gave the server, user and mode; extras beside it are not ours.
		if (extras != null && !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			pixUrl = extras.getString("pixUrl");
			user_id = extras.getString("user_id");
			hash_code = extras.getString("hash_code");
			mBucketId = extras.getString("bucketId");
			mName = extras.getString("windowTitle");
			// getInt returns 0 for a missing key and the result is autoboxed, so it is never null:
			// missing, zero or negative values all select SELECT_PHOTO.
			Integer manage = extras.getInt("manage");
			if (manage != null && manage > 0)
				manageTask = manage;
			else
				manageTask = SELECT_PHOTO;
		}

		String osv = Build.VERSION.RELEASE;
		// A release string whose first part is not a number throws NumberFormatException here.
		osnumber = Integer.parseInt(osv.split("\\.")[0]);

		if (osnumber >= 2 && isExt == true)
			requireTLoader = false;
		else
			requireTLoader = true;

		// The cache is a process-wide singleton, created only by the first screen that needs it.
		if (FFMImgCache.getInstance() == null) {
			FFMImgCache.init(this);
		}
		imgcache = FFMImgCache.getInstance();
		setContentView(R.layout.photolist);
		FFMHttpUtil.adinsert(this);
		titlebar = (TextView) findViewById(R.id.photoListTitle);
		camerabutton = (LinearLayout) findViewById(R.id.cameraButton);
		fetchingview = (LinearLayout) findViewById(R.id.fetchingLayout);
		wheelimg = (ImageView) findViewById(R.id.fetchWheel);
		fetchingview.setVisibility(View.VISIBLE);
		gridview = (GridView) findViewById(R.id.gridview);
		// Started from a short delayed post rather than directly, because a frame animation
		// started in onCreate can fail to run before the window is attached.
		gridview.postDelayed(new Runnable() {
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) wheelimg
						.getDrawable();
				frameAnimation.start();
			}
		}, 5);
		// Assumes by the layout that the grid's grandparent is a RelativeLayout; any other parent
		// type makes this cast throw.
		RelativeLayout listlayout = (RelativeLayout) gridview.getParent()
				.getParent();
		if (listlayout != null && bgcolor != null)
			listlayout.setBackgroundColor(bgcolor);
		if (gridview != null && bgcolor != null)
			gridview.setBackgroundColor(bgcolor);

		try {
			// The adapter exists before the worker starts, so the worker's posted notify always
			// has a target. It is attached to the grid 10 ms later, when the loading view is also
			// hidden.
			mAdapter = new PhotoListAdapter(getLayoutInflater());
			startWorker();
			gridview.postDelayed(new Runnable() {
				public void run() {
					gridview.setAdapter(mAdapter);
					fetchingview.setVisibility(View.GONE);
				}
			}, 10);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					displayPhotoInSlideMode(position);
				}
			});

			// Read at once, so it is usually 0 because the worker has not posted yet; the worker
			// rewrites the title with the real count.
			int count = mAdapter.getCount();
			camerabutton.setVisibility(View.VISIBLE);
			// Inserts an empty external image row to get an output URI for the camera.
			// buildImageUriList runs before launch; after capture onActivityResult asks
			// ffmutil.getnewPhoto for a new image and, if it finds one, deletes this row in its
			// favour.
			camerabutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					String title = "new photo";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, title);
					values.put(MediaStore.Images.Media.DESCRIPTION,
							"Image capture by camera");
					mPhotoUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					ffmutil.buildImageUriList();
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(intent, RECORD);
				}
			});

			if (manageTask == UPLOAD_PHOTO) {
				titlebar.setText("Upload Photos (" + count + ")");
				camerabutton.setVisibility(View.VISIBLE);
				// Upload mode replaces the listener set above. Below SDK 5 a tap on the camera
				// button does nothing.
				camerabutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Need to choose which api to call
						Integer version = Integer
								.parseInt(Build.VERSION.SDK);
						if (version >= 5) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							String title = "new photo";
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, title);
							values.put(MediaStore.Images.Media.DESCRIPTION,
									"Image capture by camera");
							mPhotoUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									values);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
							ffmutil.buildImageUriList();
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							startActivityForResult(intent, RECORD);
						}
					}
				});

			} else if (manageTask == MANAGE_PHOTO) {
				titlebar.setText(mName + " (" + count + ")");
			} else {
				titlebar.setText("Select a Photo (" + count + ")");
			}
		} catch (SecurityException ex) {
			Log.e("PhotoManager", ex.toString());
		} catch (IllegalArgumentException ex) {
			Log.e("PhotoManager", ex.toString());
		}
		// When scrolling stops, queues thumbnail tasks for the visible cells and up to three
		// positions past the last one, limited by the cursor's row count, skipping URIs already in
		// the cache.
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView av, int first, int count, int total) {

			}

			public void onScrollStateChanged(AbsListView av, int state) {
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					flingTag = false;
					int firstpos = gridview.getFirstVisiblePosition();
					int lastpos = gridview.getLastVisiblePosition();
					Cursor cursor = getCursor();
					if (cursor != null) {
						for (int pos = firstpos; (pos <= (lastpos + 3))
								&& (pos < cursor.getCount()); pos++) {
							// Children are indexed from the first visible position; positions past
							// the last visible cell have no child, so getChildAt returns null and
							// they are skipped.
							View row = gridview.getChildAt(pos - firstpos);
							if (row != null) {
								ClickableImage imgview = (ClickableImage) row
										.findViewById(R.id.albumImage);
								if (imgview != null) {
									String pid = (String) imgview
											.getImageObj();
									if (pid != null) {
										Uri uri = Uri
												.withAppendedPath(
														MediaStore.Images.Media
																.getContentUri(VOLUME_NAME),
														pid);
										if (uri == null)
											break;
										String uristr = uri.toString();
										if (!imgcache.containsKey(uristr)) {
											thumbGenerator thumbtool = new thumbGenerator();
											thumbtool.setArgs(uri, imgview, pid);
											thumbtool
													.execute(new Integer[0]);
										}
									}
								}
							}
						}
					}
				} else if (state == 2) {
					flingTag = true;
				}
			}
		});
	}

	/**
	 * Removes only the first matching entry; a missing or null URI leaves the list unchanged.
	 */
	public static void deleteFromPhotoList(String uristr) {
		if (photoList == null || uristr == null)
			return;
		int pos = photoList.indexOf(uristr);
		if (pos >= 0)
			photoList.remove(pos);
	}
	/**
	 * Replaces the entry in place, so its position in the list, and any index built on it, stays
	 * the same.
	 */
	public static void replaceItemPhotoList(String olduristr,String newuristr) {
		if (photoList == null || olduristr == null || newuristr == null)
			return;
		int pos = photoList.indexOf(olduristr);
		if (pos >= 0)
			photoList.set(pos,newuristr);
	}

	/**
	 * Clears the shared list and refills it from getCursor in the cursor's id-descending order,
	 * each entry being the current volume's content URI plus "/" plus the row id.
	 */
	void buildPhotoList() {
		String uri;
		Cursor cursor = getCursor();
		int icol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		photoList.clear();
		if (cursor.moveToFirst()) {
			do {
				uri = cursor.getString(icol);
				if (uri != null) {
					uri = MediaStore.Images.Media.getContentUri(VOLUME_NAME)
							+ "/" + uri;
					photoList.add(uri);
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * The wallpaper bitmap is twice the screen width by one screen height. The photo is subsampled
	 * until it fits that box, then stretched to exactly that size. Example: a 2592x1944 photo on a
	 * 480x800 screen gets factor 4, decodes at 648x486 and is stretched to 960x800.
	 */
	private void setWallPaper() {
		if (mPhotoUri == null)
			return;
		try {
			// Asks for a garbage collection before the large decode to reduce the chance of
			// running out of memory.
			System.gc();
			int scaleFactor = 1;
			if (mHeight > FFMImgCache.screenHeight || mWidth > (FFMImgCache.screenWidth * 2)) {

				while ((mWidth / scaleFactor > (FFMImgCache.screenWidth * 2))
						|| (mHeight / scaleFactor > FFMImgCache.screenHeight)) {
					scaleFactor *= 2;
				}
			}
			InputStream is = getContentResolver().openInputStream(mPhotoUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleFactor;
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			bm = Bitmap.createScaledBitmap(bm, FFMImgCache.screenWidth * 2,
					FFMImgCache.screenHeight, false);
			setWallpaper(bm);
			bm.recycle();
			Toast.makeText(this, "Your Wallpaper has been set.",
					Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Log.v("setwallpaper exception", ex.toString());
		}
	}

	/**
	 * Removes the MediaStore row for mPhotoUri (and its cache entry on the internal volume), then
	 * redraws. mAllImages is not reloaded here, and the title always reads "Photo Gallery on
	 * Phone" whatever the mode.
	 */
	private void deleteSelection(boolean withtoast) {
		if (mPhotoUri == null)
			return;
		if (requireTLoader)
			imgcache.delEntry(mPhotoUri.toString());
		getContentResolver().delete(mPhotoUri, null, null);
		mAdapter.notifyDataSetChanged();
		int count = mAdapter.getCount();
		titlebar.setText("Photo Gallery on Phone (" + count + ")");
		if (withtoast)
			Toast.makeText(this, "This photo has been deleted from your phone",
					Toast.LENGTH_LONG).show();
	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Handles four results: a camera capture (success or cancel), a login, and the upload settings
	 * chosen in UploadActivity.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == RECORD && resultCode == RESULT_OK) {
			Integer version = Integer.parseInt(Build.VERSION.SDK);
			// Below SDK 5 the capture result carries the photo's URI in its "url" extra.
			if (version < 5) {
				Bundle extras = data.getExtras();
				String imageurl = extras.getString("url");
				mPhotoUri = Uri.parse(imageurl);
			} else {
				// If another new photo is found, the empty placeholder row inserted before launch
				// is deleted and the found photo is used instead. Otherwise the camera wrote into
				// the placeholder, and its file is scanned.
				Uri newPhotoUri = ffmutil.getnewPhoto();
				if (newPhotoUri != null) {
					if (mPhotoUri != null)
						getContentResolver().delete(mPhotoUri, null, null);
					mPhotoUri = newPhotoUri;
				} else {
					String path = ffmutil.uriTofilename(mPhotoUri, true);
					if (path != null) {
						new SingleMediaScanner(this, path);
					}
				}
			}
			if (manageTask == UPLOAD_PHOTO) {
				showUploadDialog();
			} else {
				displayPhotoInSlideMode();
			}
			// Scans the final photo's file so the MediaStore picks up its real metadata.
			String path = ffmutil.uriTofilename(mPhotoUri, true);
			if (path != null) {
				new SingleMediaScanner(this, path);
			}
		} else if (requestCode == RECORD) {
			deleteSelection(false);
			mPhotoUri = null;
		} else if (requestCode == LOG_IN && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String json = extras.getString("json");
			String free = extras.getString("free");
			Bundle bundle = new Bundle();
			bundle.putString("json", json);
			bundle.putString("free", free);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		} else if (requestCode == UPLOAD && resultCode == RESULT_OK) {
			// We need to retrieve settings
			Bundle extras = data.getExtras();
			String shareType = extras.getString("type");
			String shareCategory = extras.getString("category");
			String newTitle = extras.getString("title");
			String newAlbumId = extras.getString("album");
			if (newAlbumId != null)
				albumId = Integer.parseInt(newAlbumId);
			boolean resize = false;
			if (extras.containsKey("size")) {
				Integer sizeTag = extras.getInt("size");
				if (sizeTag != null && sizeTag == 0)
					resize = true;
			}
			uploadPhoto(newTitle, shareType, shareCategory, resize);
		}
	}

	/**
	 * Finds the current photo's index by comparing URIs with every list entry. If none matches,
	 * "pos" is left out of the extras.
	 */
	public void displayPhotoInSlideMode() {
		Intent intent = new Intent(this, PhotoPlayer.class);
		Bundle res = new Bundle();
		res.putString("volume", VOLUME_NAME);
		res.putString("bucketId", mBucketId);
		int count = mAllImages.getCount();
		for (int i = 0; i < count; i++)
			if (mAllImages.getImageAt(i).fullSizeImageUri().equals(mPhotoUri))
				res.putInt("pos", i);
		intent.putExtras(res);
		intent.setData(mPhotoUri);
		startActivity(intent);
	}

	/**
	 * Without user_id and hash_code the login screen opens instead. Otherwise the file name and
	 * title are read from the MediaStore row, and they go to UploadActivity with the size tag and
	 * album.
	 */
	public void showUploadDialog() {
		// get all Settings parameter ready
		if (user_id == null || hash_code == null) {
			Intent i = new Intent(_context, LoginActivity.class);
			startActivityForResult(i, LOG_IN);
		} else {
			Intent i = new Intent(_context, UploadActivity.class);
			uriToimginfo(mPhotoUri);
			String sizetag = getImageSizeTag(mPhotoUri);
			Bundle bundle = new Bundle();
			bundle.putInt("type", UploadActivity.UPLOAD_TYPE_PIX);
			bundle.putString("title", mTitle);
			bundle.putString("tag", sizetag);
			bundle.putString("album", String.valueOf(albumId));
			i.putExtras(bundle);
			startActivityForResult(i, UPLOAD);
		}

	}

	/**
	 * Shows a cancellable progress dialog, builds the form fields and starts an Uploader. newTitle
	 * and shareType must not be null, because toString and toUpperCase are called on them. A null
	 * category falls back to a fixed default string.
	 */
	public void uploadPhoto(CharSequence newTitle, String shareType, String shareCategory, boolean resize) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Uploading");
		mProgressDialog.setMessage("Uploading, Please Wait");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		parameters = new Hashtable<String, String>();
		String s = shareCategory == null ? "SS25" : shareCategory;
		parameters.put("i_cat", s);
		parameters.put("album", "u" + albumId.toString());
		if (mPhotoUri != null)
			parameters.put("uri", mPhotoUri.toString());
		parameters.put("type", "3");
		parameters.put("itemname", newTitle.toString());
		parameters.put("setting", shareType.toUpperCase());
		String uploadURL = pixUrl + "/blog/uploadIphoneV.php";
		// Cookie format: sdir=<user_id>;h=<hash_code>.
		requireCookies = "sdir=" + user_id + ";h=" + hash_code;
		Uploader upl = new Uploader();
		// The resize flag travels to the task as the string "1" or "0" alongside the URL.
		if (resize)
			upl.execute(new String[] { uploadURL, "1" });
		else
			upl.execute(new String[] { uploadURL, "0" });
	}

	private class Uploader extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... searchKey) {
			String url, resize;
			String results = null;
			url = searchKey[0];
			resize = searchKey[1];
			try {
				// Only "0" sends the original bytes; any other value, including null, sends the
				// resized JPEG.
				if (resize != null && resize.equals("0"))
					results = upload(url, parameters, mPhotoUri,
							requireCookies, false);
				else
					results = upload(url, parameters, mPhotoUri,
							requireCookies, true);
			} catch (Exception e) {
			}
			return results;
		}

		// runs on the UI thread once the upload has finished.
		@Override
		protected void onPostExecute(String resultbm) {
			// The dialog is dismissed before the outcome is shown; exceptions here are swallowed.
			try {
				mProgressDialog.dismiss();
				showUploadSuccess(resultbm);
			} catch (Exception e) {
			}
		}

		/**
		 * Builds a multipart body with the file part first and then one part per form field. It
		 * computes the exact byte length first so that setFixedLengthStreamingMode can stream
		 * without buffering, so every byte written below must be counted above in the same way, or
		 * the request fails.
		 */
		public String upload(String serverUrl, Hashtable<String, String> params, Uri imgUri, String requireCookies, boolean resize) {
			String result = null;
			try {
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				// A fixed boundary string; it must not occur anywhere inside the file or field
				// bytes.
				String boundary = "*****************************************";
				int maxBufferSize = 4096;
				URL url = new URL(serverUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Cookie", requireCookies);
				con.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				InputStream fis = null;
				byte[] filebuf = null;
				int len = 0;
				// The resized path holds the whole JPEG in memory and uses its length directly; an
				// empty or failed result ends the upload with null.
				if (resize) {
					filebuf = getResizedImage(imgUri, 960, 960);
					if (filebuf == null)
						return result;
					len = filebuf.length;
					if (len <= 0)
						return result;
				} else {
					// available() may tell less than the whole content, so the bytes are
					// counted and the stream is opened again for the upload.
					fis = getContentResolver().openInputStream(imgUri);
					byte[] countbuf = new byte[maxBufferSize];
					for (int n; (n = fis.read(countbuf)) > 0;)
						len += n;
					fis.close();
					fis = getContentResolver().openInputStream(imgUri);
				}
				// Used when uriToimginfo found no MediaStore row for the photo.
				if (mFilename == null)
					mFilename = "upload.jpg";
				// ASCII-only lines are counted with length(), matching writeBytes below. Lines
				// with the file name, field names or values are counted as UTF-8 bytes, matching
				// the getBytes("UTF-8") writes.
				len += new StringBuilder(twoHyphens).append(boundary)
						.append(lineEnd).toString().length();
				len += new StringBuilder(
						"Content-Disposition: form-data; name=\"file\";filename=\"")
						.append(mFilename).append("\"").append(lineEnd)
						.append(lineEnd).toString().getBytes("UTF-8").length;
				// Each part, the file part included, is followed by its own closing delimiter
				// line, and the count mirrors that structure exactly.
				len += new StringBuilder(lineEnd).append(twoHyphens)
						.append(boundary).append(twoHyphens).append(lineEnd)
						.toString().length();

				// The same unchanged Hashtable is walked again when writing, and the total does
				// not depend on the order of the keys.
				Enumeration<String> keysforlength = params.keys();

				while (keysforlength.hasMoreElements()) {
					String keyl = keysforlength.nextElement();
					String vall = params.get(keyl);
					len += new StringBuilder(twoHyphens).append(boundary)
							.append(lineEnd).toString().length();
					len += new StringBuilder(
							"Content-Disposition: form-data;name=\"")
							.append(keyl).append("\"").append(lineEnd)
							.append(lineEnd).append(vall).append(lineEnd)
							.append(twoHyphens).append(boundary)
							.append(twoHyphens).append(lineEnd).toString()
							.getBytes("UTF-8").length;
				}
				con.setFixedLengthStreamingMode(len);
				DataOutputStream dos = new DataOutputStream(
						con.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.write(("Content-Disposition: form-data; name=\"file\";filename=\""
						+ mFilename + "\"" + lineEnd + lineEnd).getBytes("UTF-8"));
				int bufferSize, bytesRead;
				if (resize) {
					// Writes the buffer in MAXBUFSIZE chunks, shortening the last one to the bytes
					// that remain.
					len = FFMHttpUtil.MAXBUFSIZE;
					int pos = 0;
					while (pos < filebuf.length) {
						if (FFMHttpUtil.MAXBUFSIZE + pos > filebuf.length)
							len = filebuf.length - pos;
						dos.write(filebuf, pos, len);
						pos += len;
					}
				} else {
					// Copies the reopened stream in 4096-byte reads, flushing after each so the
					// fixed-length stream sends as it goes.
					bufferSize = maxBufferSize;
					byte[] buffer = new byte[bufferSize];
					bytesRead = fis.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						dos.write(buffer, 0, bytesRead);
						dos.flush();
						bytesRead = fis.read(buffer, 0, bufferSize);
					}
					fis.close();
				}
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				Enumeration<String> keys = params.keys();

				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String val = params.get(key);
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.write(("Content-Disposition: form-data;name=\""
							+ key + "\"" + lineEnd + lineEnd + val).getBytes("UTF-8"));
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				}
				dos.flush();
				dos.close();
				// Lines of the reply are joined with '\r'. getInputStream throws IOException on an
				// HTTP error status, which ends the upload with null.
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				StringBuffer response = new StringBuffer();
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
				result = response.toString();
				rd.close();
			} catch (MalformedURLException me) {
				Log.v("MalformedURLException", me.toString());
			} catch (IOException ie) {
				Log.v("IOException", ie.toString());
			} catch (Exception e) {
				Log.v("Exception", e.toString());
			}

			return result;
		}
	}

	/**
	 * A null reply, a non-"OK" status, or a missing "blog" or "item" field all show the failure
	 * toast. On success the dialog offers SMS sharing or the blog album.
	 */
	public void showUploadSuccess(String json) {
		if (json == null)
			Toast.makeText(this, "Your photo failed to be uploaded",
					Toast.LENGTH_LONG).show();
		else {
			try {
				JSONObject object = new JSONObject(json);
				String status = object.getString("status");
				if (status.trim().equals("OK")) {
					blogUrl = object.getString("blog");
					item_id = object.getInt("item");
					CharSequence title = "Upload Sucesss";
					CharSequence message = "Your photo has been successfully uploaded. Share it with friends now?";
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									R.string.share_ok_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											onShareSMS();
										}
									})
							.setNegativeButton(
									"Blog Album",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											goToBlogAlbum();
										}
									}).setCancelable(true).show();
				} else
					Toast.makeText(this, "Your photo failed to be uploaded",
							Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "Your photo failed to be uploaded",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the user's own blog album in manage mode with the same credentials, then closes this
	 * screen.
	 */
	public void goToBlogAlbum() {
		Intent i = new Intent(this, BlogAlbum.class);
		Bundle bundle = new Bundle();
		bundle.putString("user_id", user_id);
		bundle.putString("hash_code", hash_code);
		bundle.putString("item_type", "SS");
		bundle.putBoolean("detail", false);
		bundle.putBoolean("public", false);
		bundle.putInt("source", BlogAlbum.MANAGE_BLOG);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}

	/**
	 * Falls back to a download prompt when the messaging app is not installed. Otherwise it sends
	 * the current photo URI to that app's activity and closes this screen; mPhotoUri must be set.
	 */
	public void onShare() {
		if (isSMSPlusAvailable() == false) {
			showSMSDialog();
			return;
		}
		Intent intent = new Intent();
		intent.setClassName("com.RalsaRio.mms", "com.RalsaRio.mms.sendPMM");
		Bundle res = new Bundle();
		res.putInt("type", 2);
		res.putString("url", mPhotoUri.toString());
		intent.putExtras(res);
		finish();
		startActivity(intent);
	}

	/**
	 * Replaces every "http" in blogUrl with the share scheme and appends the share path directly,
	 * so blogUrl's own trailing separator decides the joined path.
	 */
	public void onShareSMS() {
		String shareHost = blogUrl.replace("http", "ffmsms");
		String url = new StringBuilder(shareHost).append("iui/wShare.php?i=")
				.append(String.valueOf(item_id)).append("&s=3").toString();
		Log.v("SHARE", url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivityForResult(i, SHARE);
	}

	/**
	 * Queries the current volume with the MIME filter and the optional bucket filter, newest id
	 * first. A null cursor shows a toast and finishes the activity.
	 */
	public Cursor getCursor() {
		String[] proj = { MediaStore.Images.Media._ID,
				"\"" + MediaStore.Images.Media.getContentUri(VOLUME_NAME) 
				+ "\"" };

		Cursor externalCursor = managedQuery(
				MediaStore.Images.Media.getContentUri(VOLUME_NAME), proj,
				whereClause(), whereClauseArgs(),
				MediaStore.Images.Media._ID + " DESC");

		if (externalCursor == null) {
			Toast.makeText(this, "Unable to access phone storage.",
					Toast.LENGTH_LONG).show();
			finish();
		}
		startManagingCursor(externalCursor);

		return externalCursor;
	}

	/**
	 * Shows a two-item quick action; only "yes" deletes. The icon, title and listener arrays are
	 * paired by index, so they must stay the same length and order.
	 */
	public void deleteConfirmation(View v) {
		ChatQuickAction _qact = new ChatQuickAction(v);
		_qact.setItemResourceId(R.layout.ffm_submenu_item);
		int[] residLst = { R.drawable.menu_no, R.drawable.menu_yes };
		String[] titleLst = { "no", "yes" };
		View.OnClickListener nopeAct = new View.OnClickListener() {
			public void onClick(View v) {
				_qact.dismiss();
			}
		};
		View.OnClickListener yesAct = new View.OnClickListener() {
			public void onClick(View v) {
				_qact.dismiss();
				deleteSelection(true);
			}
		};
		View.OnClickListener[] actLst = { nopeAct, yesAct };
		for (int i = 0; i < residLst.length; i++) {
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
	 * A popup centred on the screen that shows a preview of mPhotoUri, its size in KB and pixels,
	 * and the delete, wallpaper, share, upload and cancel buttons.
	 */
	public class SelectPhotoPopup extends CustomPopupWindow {
		
		View.OnClickListener setWallpaper = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				setWallPaper();
			}
		};
		View.OnClickListener cancelPhoto = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};
		View.OnClickListener uploadPhoto = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				showUploadDialog();
			}
		};
		View.OnClickListener sharePhoto = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				onShare();
			}
		};
		View.OnClickListener deletePhoto = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				deleteConfirmation(v);
			}
		};
		/**
		 * Shadows the activity's listener of the same name: tapping the preview opens the
		 * slideshow and dismisses the popup 10 ms later.
		 */
		View.OnClickListener photoitem_listener = new View.OnClickListener() {
			public void onClick(View view) {
				displayPhotoInSlideMode();
				view.postDelayed(new Runnable() {
					public void run() {
						dismiss();
					}
				}, 10);
			}
		};
		Button _delete, _cancel;
		Button _deleteT, _cancelT;
		Button _share, _wallpaper, _upload;
		LinearLayout _rowone, _rowtwo;
		ClickableImage _imgview ;
		GIFView _gifview;
		TextView _imgsize;

		private final View root;
		private final Context context;
		private final LayoutInflater inflater;

		public SelectPhotoPopup(View anchor) {
			super(anchor);
			context = anchor.getContext();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = (ViewGroup) inflater.inflate(R.layout.manage_photo_popup, null);
			setContentView(root);
			_delete = (Button) root.findViewById(R.id.deleteButton);
			_cancel = (Button) root.findViewById(R.id.cancelButton);
			_deleteT = (Button) root.findViewById(R.id.deleteButtonT);
			_cancelT = (Button) root.findViewById(R.id.cancelButtonT);
			_share = (Button) root.findViewById(R.id.shareButton);
			_wallpaper = (Button) root.findViewById(R.id.wallpaperButton);
			_upload = (Button) root.findViewById(R.id.uploadButton);
			_delete.setOnClickListener(deletePhoto);
			_deleteT.setOnClickListener(deletePhoto);
			_wallpaper.setOnClickListener(setWallpaper);
			_cancel.setOnClickListener(cancelPhoto);
			_cancelT.setOnClickListener(cancelPhoto);
			_share.setOnClickListener(sharePhoto);
			_upload.setOnClickListener(uploadPhoto);
			_rowone = (LinearLayout) root.findViewById(R.id.rowOne);
			_rowtwo = (LinearLayout) root.findViewById(R.id.rowTwo);
			// rowTwo is shown in manage and upload modes on SDK 5 and above; otherwise rowOne is
			// shown. Which buttons each row holds is set by the layout.
			if (manageTask != SELECT_PHOTO && Integer.parseInt(Build.VERSION.SDK) >= 5) {
				_rowone.setVisibility(View.GONE);
				_rowtwo.setVisibility(View.VISIBLE);
			} else {
				_rowtwo.setVisibility(View.GONE);
				_rowone.setVisibility(View.VISIBLE);
			}
			_imgsize = (TextView) root.findViewById(R.id.imageSize);
			_imgview = (ClickableImage) root.findViewById(R.id.photoImage);
			_gifview = (GIFView) root.findViewById(R.id.photoAnimation);
		}

		/**
		 * Get the content view.
		 *
		 * @return the content view
		 */
		public View getRoot() {
			return root;
		}

		/**
		 * Measures the content and centres it on the screen, e.g. a 300-pixel-wide popup on a
		 * 480-pixel screen sits at x 90. mPhotoUri must be set before show is called. GIFs take
		 * their size from GIFView.GD; other images take it from getResizedImage, which also sets
		 * mFileSize.
		 */
		public void show() {
			preShow();
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			Rect anchorRect = new Rect(location[0], location[1],
					location[0] + anchor.getWidth(),
					location[1] + anchor.getHeight());
			root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			root.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int rootHeight = root.getMeasuredHeight();
			int rootWidth = root.getMeasuredWidth();
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			int xPos = (screenWidth - rootWidth) / 2;
			int yPos = (screenHeight - rootHeight) / 2;
			if (ffmutil.isAnimation(mPhotoUri)) {
				_imgview.setVisibility(View.GONE);
				_gifview.setVisibility(View.VISIBLE);
				_gifview.setUri(mPhotoUri);
				mWidth = GIFView.GD.getWidth();
				mHeight = GIFView.GD.getHeight();
			} else {
				byte[] imgfile = getResizedImage(mPhotoUri, false);
				if (imgfile == null)
					_imgview.setImageResource(R.drawable.place_holder);
				else {
					Bitmap bm = BitmapFactory.decodeByteArray(imgfile, 0, imgfile.length);
					_imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					_imgview.setImageBitmap(bm);
				}
			}
			_imgview.setOnClickListener(photoitem_listener);
			_gifview.setOnClickListener(photoitem_listener);
			String info = String.valueOf(mWidth) + " x " + String.valueOf(mHeight);
			// Rounds to the nearest KB using 1000-byte units: 1499 bytes shows as 1 KB and 1500 as
			// 2 KB.
			if (mFileSize > 0)
				info = String.valueOf((mFileSize + 500) / 1000) + "KB  " + info;
			_imgsize.setText(info);
			// The animation depends on which half of the screen the tapped cell is in, even though
			// the popup itself is always centred.
			if (anchorRect.left < (FFMImgCache.screenWidth / 2))
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
			else
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
			window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
			if (showTip) {
				Toast.makeText(context,
						"Tap the picture for slide show mode",
						Toast.LENGTH_SHORT).show();
				showTip = false;
			}
		}

		@Override
		public void dismiss() {
			if (_gifview != null)
				_gifview.stopAnimationThread();
			super.dismiss();
		}
	}

	/**
	 * An AsyncTask can be executed only once, so each cell needs a new instance, and setArgs must
	 * be called before execute.
	 */
	private class thumbGenerator extends AsyncTask<Integer, Integer, Boolean> {
		private Uri _uri;
		private ClickableImage _view;
		private String _name;

		public void setArgs(Uri uri, ClickableImage view, String name) {
			_uri = uri;
			_view = view;
			_name = name;
		}

		@Override
		protected Boolean doInBackground(Integer... args) {
			try {
				if (_uri == null)
					return false;
				String uristr = _uri.toString();
				// The cache is checked again on the worker, because another task may have filled
				// this entry after this one was queued.
				if (!imgcache.containsKey(uristr)) {
					byte[] imgfile = getResizedImage(_uri, true);
					// A failed decode leaves no entry, so the next scroll idle queues this image
					// again.
					if (imgfile != null)
						imgcache.addEntry(uristr, imgfile);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (_uri != null) {
				Bitmap bm = imgcache.generateBitmap(imgcache.getData(_uri.toString()), false);
				// a recycled cell that now shows another photo keeps its own picture
				if (bm != null && _uri.getLastPathSegment().equals(_view.getImageObj()))
					_view.setImageBitmap(bm);
			}
		}
	}

	/**
	 * Must be used together with whereClauseArgs, which supplies a value for each placeholder this
	 * returns.
	 */
	protected String whereClause() {
		return mBucketId == null ? WHERE_CLAUSE : WHERE_CLAUSE_WITH_BUCKET_ID;
	}

	/**
	 * With a bucket id the arguments are the three MIME types followed by the id, four values for
	 * four placeholders; without one, the shared constant array is returned.
	 */
	protected String[] whereClauseArgs() {
		if (mBucketId != null) {
			String[] result = new String[ACCEPTABLE_IMAGE_TYPES.length + 1];
			System.arraycopy(ACCEPTABLE_IMAGE_TYPES, 0, result, 0, ACCEPTABLE_IMAGE_TYPES.length);
			result[result.length - 1] = mBucketId;
			return result;
		}
		return ACCEPTABLE_IMAGE_TYPES;
	}

	/**
	 * Sets mFilename to the last segment of the row's DATA path and mTitle to its TITLE. If there
	 * is no row, both keep their earlier values; a path with no slash after its first character is
	 * kept whole.
	 */
	private void uriToimginfo(Uri uri) {
		Cursor c = managedQuery(uri, null, null,
				null, null);
		if (c != null && c.moveToFirst()) {
			mFilename = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			int i = mFilename.lastIndexOf("/");
			if (i > 0)
				mFilename = mFilename.substring(i + 1);
			mTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));

		}
	}

	/**
	 * Checks through the PackageManager whether the messaging app's conversation activity can be
	 * resolved.
	 */
	private boolean isSMSPlusAvailable() {

		Intent intent = new Intent();
		intent.setClassName("com.RalsaRio.mms", "com.RalsaRio.mms.ConversationList");
		List<ResolveInfo> list =
			getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
			return true;
		else
			return false;		
	}

	/**
	 * Offers to fetch the messaging app; "Later" only closes the dialog.
	 */
	private void showSMSDialog() {
		CharSequence message = "Get Fun For Mobile SMS plus to enable this feature!";
		new AlertDialog.Builder(this)
				.setTitle("Download SMS Plus")
				.setMessage(message)
				.setPositiveButton(
						"Get It Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								onNewVersion();
							}
						})
				.setNegativeButton("Later",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true).show();
	}

	/**
	 * Opens the store search page for the messaging app and then closes this screen.
	 */
	private void onNewVersion() {
		String pageUrl = "http://market.android.com/search?q=pname:com.RalsaRio.mms";

		Uri uri = Uri.parse(pageUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}
}
