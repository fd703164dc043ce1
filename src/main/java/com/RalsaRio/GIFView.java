package com.RalsaRio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GIFView extends ImageView {
	
	AnimationThread at = new AnimationThread();

	/**
	 * Static: the decoder last read by any GIFView. Each view animates and draws the one it read,
	 * kept in mDecoder, so a later image in another view does not change it.
	 */
	public static GifDecoder GD = null;
	private GifDecoder mDecoder;
	private AnimationDrawable mFrameAnimation;
	public int currentFrame;
	private volatile int[] mColors;
	private volatile boolean stopDrawing = false;
	static long lastDraw = 0;
	private Bitmap tmpBitmap = null;
	final Handler mHandler = new Handler();
	Context mContext=null;

	
	public GIFView(Context context) {
		super(context);
		mContext = context;
	}

	public GIFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	//updates imageView  
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if(tmpBitmap != null) {
				setImageBitmap(tmpBitmap);
			}
		}
	};
	
	public void setUri(Uri uri){
		try {
			InputStream is = mContext.getContentResolver().openInputStream(uri);
			GD = new GifDecoder();
			GD.read(is);
			startAnimationThread();
		} catch (Exception e) {
			Log.v("Exception",e.toString());
		}
	}

	public void stopAnimationThread() {
		if(at.isAlive()) {
			at.requestStop();	
		}
	}
	
	public void setData(byte[] imgfile){
		try {
			InputStream is = new ByteArrayInputStream(imgfile);
			if(at.isAlive()) {
				at.requestStop();
			}
			// Stops onDraw before the decoder is replaced; startAnimationThread clears the flag again.
			stopDrawing=true;
			GD = new GifDecoder();
			GD.read(is);
			startAnimationThread();
		} catch (Exception e) {
			Log.v("Exception",e.toString());
		}
	}

	InputStream is = null;
	public void setResource(int rawId){
		String urlPoke = "http://db.poke-images.example/images/poke/" +"PK.gif";
		// Fetched off the UI thread, where the network can't be used; a failed fetch decodes
		// nothing.
		setURL(urlPoke);
	}

	public void setURL(String url) {
		pokeImageGetter pokeGetter = new pokeImageGetter();
		pokeGetter.execute(url);
	}

	public void fetchandDecodePoke(String url){
		try{
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
		}catch (Exception e) {
			Log.v("INside animatePoke",e.toString());
			// nothing to decode: the getter reports the failure and starts no animation
			throw new RuntimeException(e);
		}	

		Log.v("GD","Before GifDecoder()");
		GD = new GifDecoder();
		GD.read(is);
		Log.v("GD","After GifDecoder()");
	}
	
	private class pokeImageGetter extends AsyncTask<String, Void, Boolean> {

		protected Boolean doInBackground(String... args) {
			try{
				String urlPoke = args[0];
				Log.v("INside pokeImageGetter URL",urlPoke);
				fetchandDecodePoke(urlPoke);
			}
			catch(Exception e){
				Log.v("Exception mmsSender","Exception:"+e.getMessage());
				return false;
			}
			return true;

		}

		protected void onPostExecute(Boolean result) {

			// onPostExecute runs on the UI thread, and animation starts only after a fetch without
			// exception.
			if(result != false){
				startAnimationThread();
			}
		}
	}


	@Override
	/////Draws the current Bitmap on the screen
	protected void onDraw(Canvas canvas) {
		int[] colors = mColors;
		if ((colors != null) && (!stopDrawing)) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			int width = mDecoder.getWidth();
			int height = mDecoder.getHeight();
			Matrix m = new Matrix();
			RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
			RectF drawableRect = new RectF(0.0F,0.0F,width,height);
			// Scales the frame to fit the view, centred, keeping aspect ratio, on top of the
			// canvas's own transform, which already places the view.
			m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			canvas.concat(m);
			// The pixel array is read as rows of width ints, width*height in all.
			canvas.drawBitmap(colors, 0, width, 0, 0, width, height, false, paint);
			canvas.restore();
		}
	}

	/**
	 * A thread runs only once, so each image gets a new one on the decoder just read. The old
	 * thread has ended before, so none of its frames is drawn with the new image's size.
	 */
	private void startAnimationThread() {
		at.requestStop();
		try {
			at.join();
		} catch (InterruptedException e) {
		}
		mColors = null;
		mDecoder = GD;
		at = new AnimationThread();
		stopDrawing = false;
		at.start();
	}

	
	/**
	 * Created on the constructing thread, so invalidate runs there when the animation thread
	 * posts.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message response) {
			invalidate();
		}
	};
	
	class AnimationThread extends Thread {
		private volatile boolean stop = false;
		
		public void run() {
			int n = mDecoder.getFrameCount();
			int l = 0;
			while (!stop) {
				// Wraps to the first frame after the last.
				if (l == n) {
					l = 0; // start from the begin if finished
				}
				currentFrame = l;
				long frameStart = SystemClock.uptimeMillis();
				try{
					mColors = mDecoder.getPixels(currentFrame);
				}
				catch(Exception e){
					// Failing to get a frame ends the thread with no pixels, so nothing further is
					// drawn.
					mColors = null;
					return;
				}
				if(mColors != null) {
					Message msg = Message.obtain(handler);
					msg.sendToTarget();
				}
				long t = mDecoder.getDelay(l);
				long now = SystemClock.uptimeMillis();
				// Sleep is the frame delay minus the time spent fetching pixels, at least 10 ms,
				// e.g. delay 100 with 30 spent sleeps 70; with 120 spent it sleeps 10.
				long delta = Math.max(frameStart + t - now, 10);
				try {
					sleep(delta);
				} catch (Throwable th) {};
				l++;
			}
		}
		/**
		 * The interrupt wakes the sleep so the loop sees the flag promptly, and clearing the
		 * pixels stops onDraw from drawing.
		 */
		public void requestStop() {
			stop = true;
			interrupt();
			mColors = null;
		 }
	}

}
