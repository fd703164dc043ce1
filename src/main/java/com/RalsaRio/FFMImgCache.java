/*
 * Keeps downloaded image bytes in a static, size-bounded cache that evicts oldest entries first,
 * and turns them into bitmaps scaled to the screen or given limits for ClickableImage views. A
 * request goes through downloadImageUrlMsg, which registers the key with updateFetchingQueue and
 * starts a thread only for a new key. That thread fetches with downloadImageUrlProc and stores the
 * bytes through updateEntry. It then calls DEL_FROM_QUEUE, which sends every waiting Message with
 * arg1=1 and may hand back the oldest pending request for the same thread to fetch next. All state
 * is static, and init must run before getInstance returns anything but null.
 */
package com.RalsaRio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class FFMImgCache {
	/**
	 * Codes returned in DownloadObject._type by updateFetchingQueue; only NEWENTRY makes
	 * downloadImageUrlMsg start a thread.
	 */
	public static final int IMAGECACHE_NOOPT = 0;
	public static final int IMAGECACHE_UPDENTRY = 1;
	public static final int IMAGECACHE_NEWENTRY = 2;
	public static final int IMAGECACHE_OLDENTRY = 3;
	public static final int IMAGECACHE_PENDING = 4;
	
    public static final int ADD_TO_QUEUE = 1;
    public static final int DEL_FROM_QUEUE = 2;
    
	/**
	 * Once 15 keys are being fetched, further requests wait in _pendingQueue; once 1000 are
	 * waiting, a request is dropped with NOOPT and its Message is never sent.
	 */
	private static final int MAXIMUM_PENDING_OBJECTS = 1000;
	private static final int MAXIMUM_FETCHING_THREADS = 15;
	
	/**
	 * Maps a key to its stored bytes; _fetchingQueue maps each key being fetched to the Messages
	 * to send when it finishes.
	 */
	static HashMap<String,byte[]> _imageFiles = new HashMap<String,byte[]>();
	static HashMap<String,ArrayList<Message>> _fetchingQueue = new HashMap<String,ArrayList<Message>>();
	static ArrayList<DownloadObject> _pendingQueue = new ArrayList<DownloadObject>();
	static int _thread_count = 0;
	
    private static FFMImgCache _Instance; 
    /**
     * Keys in insertion order, oldest first, used for eviction; _totalBytes is the sum of the
     * stored array lengths and must change together with _imageFiles.
     */
    private static ArrayList<String> _entryLst = new ArrayList<String>();
    private static int _totalBytes = 0;
    private static int IMAGECACHE_MAX_SIZE = 500;
    private static int IMAGECACHE_MAX_BYTE = 5000000;
	public class DownloadObject {
	  String _key;
	  String _url;
	  Integer _type;
	  Message _msg;
	}
	public static int screenWidth=480;
	public static int screenHeight=800;
	public static int screenOrientation=0;
	public static float scale=1.0f;
	
    /**
     * Null until init has run.
     */
    public static FFMImgCache getInstance() {
        return _Instance; 
    }
    
    /**
     * Threads still downloading go on; when they finish, their key is no longer in _fetchingQueue,
     * so they send no Messages and stop.
     */
    synchronized public void clearImageCache() {
    	_imageFiles.clear();
    	_entryLst.clear();
    	_fetchingQueue.clear();
    	_pendingQueue.clear();
    	_totalBytes=0;
    	_thread_count=0;
		System.gc();
    }
    
    /**
     * Keeps about one entry per 10000 bytes, e.g. 2000000 gives 500*2000000/5000000+0.5 = 200.5,
     * so 200 entries. A value outside 1000000..8000000 restores 5000000 and 500. Entries already
     * stored are only evicted on the next add.
     */
    public void setImageCacheSize(int cachesize) {
    	if(IMAGECACHE_MAX_BYTE != cachesize) {
		 	if(cachesize >= 1000000 && cachesize <= 8000000) {
		 		IMAGECACHE_MAX_BYTE=cachesize;
				IMAGECACHE_MAX_SIZE=(int) ((500.0f * (float)cachesize)/5000000.0f +0.5f);
 			} else {
		 		IMAGECACHE_MAX_BYTE=5000000;
		 		IMAGECACHE_MAX_SIZE=500;
			}
    		Log.v("new cache size="+IMAGECACHE_MAX_BYTE+", "+IMAGECACHE_MAX_SIZE,"OK");
    	}
    }

    private FFMImgCache(Context context) {
    }
 
    public static void init(Context context) { 
    	
    	_Instance = new FFMImgCache(context); 
    	
        // For a nonzero orientation width and height are swapped, so screenWidth and screenHeight
        // describe orientation 0 and serve as the default limits in generateBitmap.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        screenOrientation = display.getOrientation();
        if(screenOrientation == 0) {
        	screenWidth=display.getWidth();
        	screenHeight=display.getHeight();
        } else {
        	screenWidth=display.getHeight();
        	screenHeight=display.getWidth();        
        }
    	scale = context.getResources().getDisplayMetrics().density;
	}

    public Boolean containsKey(String key) {
    	return _imageFiles.containsKey(key);
    }

    public byte[] getData(String key) {
    	return _imageFiles.get(key);
    }

    /**
     * A null obj also removes the click listener.
     */
    public void setListener(ClickableImage imgview, Object obj, View.OnClickListener listener) {
    	imgview.setImageObj(obj);
    	if(obj == null) {
    		imgview.setOnClickListener(null);
    	} else {
    		imgview.setOnClickListener(listener);
    	}
    }
    
	public void displayDefaultImage(ClickableImage imgview, int preview_res, Object obj, View.OnClickListener listener, Boolean isVideo) {
		imgview.setVisibility(View.VISIBLE);
		if(preview_res != 0) {
			imgview.setImageResource(preview_res);
 		}
		setListener(imgview, obj, listener);
	}
	
	public void displayClickableImage(String url, ClickableImage imgview, int hide_type, int preview_res, Object obj, View.OnClickListener listener) {
		displayClickableImage(url, imgview, hide_type, preview_res, obj, listener, null);
	}
	
	public Bitmap generateBitmap(byte[] imgfile, Boolean isVideo) {
		return generateBitmap(imgfile, isVideo, 0, 0);
	}
	
	public Bitmap generateBitmap(byte[] imgfile, Boolean isVideo, int xlimit, int ylimit) {
		Bitmap bm=null;
		// Arrays shorter than 10 bytes give null, as do decode failures, so callers fall back to
		// the preview image.
		if(imgfile != null && imgfile.length >= 10) {
			int width_limit=xlimit==0? screenWidth: xlimit;
		    int height_limit=ylimit==0? screenHeight: ylimit;
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();				
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imgfile,0,imgfile.length,opt); 
				int mWidth = opt.outWidth;
				int mHeight = opt.outHeight;
				int scaleFactor = 1;
				// Doubles the sample size until both sides fit, e.g. 2000x1500 in 480x800: 2000 is
				// over 480, so 2, then 4, then 8, giving 250x187.
				while((mWidth/scaleFactor) > width_limit || (mHeight/scaleFactor) > height_limit) {
					scaleFactor *= 2;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();         
				options.inSampleSize=scaleFactor;
				try {
					bm=BitmapFactory.decodeByteArray(imgfile,0,imgfile.length,options); 
					if(bm == null) {
						return null;
					}
				} catch (OutOfMemoryError e) {
					System.gc();
					return null;
				}
				// Video thumbnails are always 120x90, whatever the limits.
				if(isVideo != null && isVideo == true) {
				    bm = Bitmap.createScaledBitmap(bm, 120, 90, false);
				} else if(mWidth > width_limit || mHeight > height_limit) {
					float scalex=(float)mWidth/(float)width_limit;
					float scaley=(float)mHeight/(float)height_limit;
					float scale;
					if(scalex > scaley) {
						scale=scalex;
					} else {
						scale=scaley;
					}
					mWidth=(int)((float)mWidth/scale+0.5f);
				    mHeight=(int)((float)mHeight/scale+0.5f);
				    bm = Bitmap.createScaledBitmap(bm, mWidth, mHeight, false);
				}
			} catch (Exception e) {
				Log.v("generate bitmap exception",e.toString());
			}
		}
		return bm;
	}
	
	public Bitmap generateBitmap(String url) {
		return generateBitmap(url,0,0);
	}
	
	public Bitmap generateBitmap(String url, int widthlimit, int heightlimit) {	
		if(url == null) {
			return null;
		}
		byte[] imgfile=_imageFiles.get(url);
		return generateBitmap(imgfile,false,widthlimit,heightlimit);
	}


	/**
	 * hide_type goes straight to setVisibility, so it is a View visibility value such as
	 * View.GONE.
	 */
	public void displayImageBitmap(Bitmap bm, ClickableImage imgview, int hide_type, int preview_res, Object obj, View.OnClickListener listener) {
		if(bm == null) {
			if(preview_res == 0) {
				imgview.setVisibility(hide_type);
				setListener(imgview, obj, listener);
			} else {
				displayDefaultImage(imgview, preview_res, obj, listener, false);
			}
		} else {
 			try {
				imgview.setVisibility(View.VISIBLE);
				imgview.setImageBitmap(bm);
				setListener(imgview, obj, listener);
			} catch (Exception e) {
				Log.v("display image err",e.getMessage());
			}
		}
	}

	public void displayClickableImage(String url, ClickableImage imgview, int hide_type, int preview_res, Object obj, View.OnClickListener listener, Boolean isVideo) {
		displayClickableImage(url, imgview, hide_type, preview_res, obj, listener, isVideo, 0, 0);
	}
	
	/**
	 * A missing entry, an array of 10 bytes or fewer, and a failed decode all show the preview, or
	 * hide the view when preview_res is 0.
	 */
	public void displayClickableImage(String url, ClickableImage imgview, int hide_type, int preview_res, Object obj, View.OnClickListener listener, Boolean isVideo, int xlimit, int ylimit) {
		Bitmap bm;
		byte[] imgfile=_imageFiles.get(url);
		if(imgfile == null) {
			if(preview_res == 0) {
				imgview.setVisibility(hide_type);
				setListener(imgview, obj, listener);
			} else {
				displayDefaultImage(imgview, preview_res, obj, listener, isVideo);
			}
		} else {
 			try {
 				if(imgfile.length <= 10) {
					if(preview_res == 0) {
						imgview.setVisibility(hide_type);
						setListener(imgview, obj, listener);
					} else {
 						displayDefaultImage(imgview, preview_res, obj, listener, isVideo);
 					}
				} else {
					bm=generateBitmap(imgfile,isVideo,xlimit,ylimit);
					if(bm == null) {
						if(preview_res == 0) {
							imgview.setVisibility(hide_type);
							setListener(imgview, obj, listener);
						} else {
							displayDefaultImage(imgview, preview_res, obj, listener, isVideo);
						}
					} else {
						imgview.setVisibility(View.VISIBLE);
						imgview.setImageBitmap(bm);
						setListener(imgview, obj, listener);
					}
				}
			} catch (Exception e) {
				Log.v("display image err",e.getMessage());
			}
		}
	}

	public void displayImage(String url, ClickableImage imgview, int hide_type, int preview_res) {
		displayClickableImage(url, imgview, hide_type, preview_res, null, null);
	}
	
	public void delEntry(String key) {
		updateEntry(key, null, true);
	}
	
	public void addEntry(String key, byte[] imgfile) {
		updateEntry(key, imgfile, false);
	}
	
	/**
	 * Deleting needs the key in both the map and _entryLst. Adding ignores a key already present
	 * and any null or empty array. It evicts oldest entries while the new bytes would exceed the
	 * byte limit or the count limit is reached. The loop stops when the list is empty, so one
	 * image larger than the byte limit is still stored.
	 */
	synchronized public void updateEntry(String key, byte[] imgfile, boolean deleteTag) {
		if(deleteTag == true) {
			if(_imageFiles.containsKey(key)) {
				int idx=_entryLst.indexOf(key);
				if(idx >= 0) {
					_totalBytes -= _imageFiles.get(key).length;
					_entryLst.remove(idx);
					_imageFiles.remove(key);		
				}
			}
		} else {
			if(!_imageFiles.containsKey(key) && imgfile != null && imgfile.length != 0) {
				while(_entryLst.size() > 0 && (_totalBytes+imgfile.length > IMAGECACHE_MAX_BYTE || _entryLst.size() >= IMAGECACHE_MAX_SIZE)) {
					String tmpkey=_entryLst.get(0);
					_totalBytes -= _imageFiles.get(tmpkey).length;
					_entryLst.remove(0);
					_imageFiles.remove(tmpkey);
				}
				_imageFiles.put(key,imgfile);
				_entryLst.add(key);
				_totalBytes += imgfile.length;
			}
		}
	}
	
	/**
	 * Adding returns NEWENTRY for a key just registered, UPDENTRY when the Message joins a key
	 * already being fetched, PENDING when queued, and NOOPT when dropped.
	 */
	synchronized public DownloadObject updateFetchingQueue(String key, String url, Message msg, int opt) {
		DownloadObject obj=new DownloadObject();
		ArrayList<Message> mlist;
		
		if(opt==ADD_TO_QUEUE) {
			if(_fetchingQueue.containsKey(key)) {
				mlist=_fetchingQueue.get(key);
				obj._type=IMAGECACHE_UPDENTRY;
			} else {
				mlist=new ArrayList<Message>();
				obj._type=IMAGECACHE_NEWENTRY;
			}
			// At the limit, even a key already being fetched goes to pending instead of joining
			// its list; when it is taken later it joins the key if that is still fetching, or
			// starts a new fetch.
			if(_fetchingQueue.size() >= MAXIMUM_FETCHING_THREADS) {
				obj._type=IMAGECACHE_NOOPT;
				if(_pendingQueue.size() >= MAXIMUM_PENDING_OBJECTS) {
					return obj;
				}
				obj._key=key;
				obj._url=url;
				obj._msg=msg;
				obj._type=IMAGECACHE_PENDING;
				_pendingQueue.add(obj);
			} else {
			    mlist.add(msg);
			    _fetchingQueue.put(key,mlist);
			}
		} else if(opt==DEL_FROM_QUEUE) {
			// The Messages get arg1=1 whether or not the download stored anything, since
			// downloadImageUrlProc gives no result.
			obj._type=IMAGECACHE_NOOPT;
			if(_fetchingQueue.containsKey(key)) {
				obj._type=IMAGECACHE_OLDENTRY;
			}
			mlist=null;
			if(obj._type == IMAGECACHE_OLDENTRY) {
				mlist=_fetchingQueue.get(key);
				for(int i=0;i<mlist.size();i++) {
					Message msgit=mlist.get(i);
					if(msgit != null) {
						msgit.arg1=1;
						msgit.sendToTarget();
					}
				}
				mlist.clear();
				_fetchingQueue.remove(key);
			}
			// The oldest pending request is registered as fetching and returned as NEWENTRY, so
			// the calling thread downloads it next instead of a new thread starting. One whose key
			// is still being fetched just waits with that key's messages, and the next is taken.
			while(_pendingQueue.size() > 0) {
				obj=_pendingQueue.get(0);
				_pendingQueue.remove(0);
				if(_fetchingQueue.containsKey(obj._key)) {
					_fetchingQueue.get(obj._key).add(obj._msg);
					obj._type=IMAGECACHE_UPDENTRY;
					continue;
				}
				// The finished key's list, now cleared, is reused for the newly started key.
				if(mlist == null) {
					mlist=new ArrayList<Message>();
				}
			    mlist.add(obj._msg);
			    _fetchingQueue.put(obj._key,mlist);
			    obj._type=IMAGECACHE_NEWENTRY;
			    break;
			}
		} else {
			obj._type=IMAGECACHE_NOOPT;
		}
		return obj;
	}
	
	/**
	 * On a cache hit the Message is sent at once with arg1=1 and send errors are ignored;
	 * otherwise it is sent when its key's download finishes.
	 */
	public void downloadImageUrlMsg(final String key, final String url, final Message msg) {
		if(_imageFiles.containsKey(key) == true) {
			if(msg != null) {
				try {
					msg.arg1=1;
					msg.sendToTarget();	
				} catch (Exception e) {
				}
			}
		} else {
			Integer ret=updateFetchingQueue(key, url, msg, ADD_TO_QUEUE)._type;
			if(ret.intValue() == IMAGECACHE_NEWENTRY) {
				new Thread(new Runnable(){
			        public void run(){
			    		_thread_count++;
			        	DownloadObject _obj=new DownloadObject();
			        	_obj._key=key;
			        	_obj._url=url;
			        	_obj._msg=msg;
			        	// Loops while DEL_FROM_QUEUE hands back a pending request as NEWENTRY, so
			        	// one thread serves its key and then successive pending ones.
			        	while(true) {
			        		downloadImageUrlProc(_obj._key,_obj._url);
						    _obj=updateFetchingQueue(_obj._key, null, null, DEL_FROM_QUEUE);
						    if(_obj == null || _obj._type != IMAGECACHE_NEWENTRY) {
						    	break;
						    }
			        	}
			    		_thread_count--;
			        }
			    }).start();
			}
		}
	}
	
	public void downloadImageUrl(final String key, final String url) {
		downloadImageUrlMsg(key, url, null);
	}
	/**
	 * Reads the response one byte at a time into a growing buffer. Any failure stores nothing and
	 * is swallowed.
	 */
	public void downloadImageUrlProc(final String key, final String url) {
		InputStream is = null;
		try {
   			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8096);
			ByteArrayBuffer baf = new ByteArrayBuffer(64);
			for(;;) {
				int current = bis.read();
				if (current == -1) {
					break;
				}
				baf.append((byte) current);
			}
			// Has no effect if the key was stored meanwhile, because updateEntry skips keys
			// already present.
			updateEntry(key, baf.toByteArray(), false);
		} catch(Exception e) {
		} finally {
			try {
				if(is != null)
					is.close();
			} catch(Exception e) {
			}
		}
	}
	
}
