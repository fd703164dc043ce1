/*
 * Shows a grid of the user's blog items from a server. The type is pictures "SS", videos "VD" or
 * ringtones "RT". The user either picks an item to hand back to the caller or, in manage mode,
 * opens a preview popup with share, download and delete actions. onCreate reads the intent extras
 * and builds empty lists, and onResume calls reload. reload starts AlbumDownloader: its background
 * step calls fetchAlbum for one page of JSON, and its UI step appends entries, updates the counts
 * and the album spinner, and refreshes the adapter. The adapter's getView asks FFMImgCache for
 * thumbnails through Handler messages and requests the next page when the last loaded item is
 * drawn. Each key list and its matching entry list must stay index-aligned, because grid positions
 * index both.
 */
package com.RalsaRio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.RalsaRio.gallery.R;
import com.RalsaRio.object.ItemManager;
import com.RalsaRio.object.User;
import com.RalsaRio.quickaction.ActionItem;
import com.RalsaRio.quickaction.ChatQuickAction;
import com.RalsaRio.quickaction.CustomPopupWindow;
import com.RalsaRio.quickaction.FFMPopupWindow;
import com.RalsaRio.util.SingleMediaScanner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogAlbum extends Activity
{
   /**
    * Source codes sent to the server as the "source" parameter. source_type defaults to
    * PUBLIC_ROOM, and MANAGE_BLOG changes a tap from returning a result to opening the preview
    * popup.
    */
   static final int PUBLIC_ROOM = 1;
   static final int GROUP_ROOM = 2;
   static final int PRIVATE_ROOM = 3;
   static final int TALK_FETCH = 4;
   static final int SMS_FETCH = 5;
   public static final int MANAGE_BLOG = 6;  
	
   /**
    * Sent with hash_code in the request cookie built by fetchAlbum.
    */
   private String user_id; 
   /**
    * Filled from the "blog" field of every parsed album response, so share and detail links can
    * only be built after the first page has loaded; the share actions do nothing while it is null.
    */
   private String bloghost;
   private String hash_code;
   /**
    * One of "SS", "VD" or "RT", taken from the "item_type" extra; it chooses which key list, entry
    * list and counters every method works on.
    */
   private String item_type;
   private String mCurrentType;
   private Spinner mAlbumsSpinner;
   /**
    * Set by blogItemOptions and WallpaperPreviewPopup.show; the delete confirmation sends this id
    * and afterDeleteProcess removes selectedPos from the lists.
    */
   private String selectedItemID;
   private int selectedPos;
 
   GridView gridview;
   private Boolean with_details;
   /**
    * Key lists hold strings such as "SS_42" (type, underscore, server id); the adapter is backed
    * by one of them, so a grid position is also an index into the matching entry list.
    */
   private ArrayList<String> pixLst; 
   private ArrayList<String> vidLst; 
   private ArrayList<String> rtnLst; 
   private ArrayList<String> albumNameCountLst;
   private ArrayList<String> albumIdLst; 
   
   /**
    * Entry lists parallel to pixLst, vidLst and rtnLst: index i in ssLst describes the key at
    * index i in pixLst, so adds and removes must always touch both lists.
    */
   private ArrayList<BlogItemEntry> ssLst; 
   private ArrayList<BlogItemEntry> vdLst; 
   private ArrayList<BlogItemEntry> rtLst; 

   private ProgressDialog mProgressDialog;
   private String mAlbumId;
   /**
    * Spinner position of the current album; 0 is the "All" entry seeded in onCreate and
    * processJsonAlbums.
    */
   private int mLastSelectedpos = 0;
   
   private BlogItemEntry mItem;
   private String mPath;
   private File mFile;
   private long mfileSize;
   private Uri mtoneUri;
   /**
    * onResume reloads the current type only while its flag is true; AlbumDownloader clears it
    * after any non-null reply, and setReloadFlag sets it again.
    */
   private boolean reloadPicFlag = true;
   private boolean reloadVideoFlag = true;
   private boolean reloadToneFlag = true;

   /**
    * The *_cnt fields count items loaded so far and become the "stt" start offset of the next
    * request. The *_num fields hold the server's "num" total, which drives the title and the
    * decision to fetch more pages.
    */
   private Integer picture_cnt = 0;
   private Integer picture_num = 0;
   private Integer video_cnt = 0;
   private Integer video_num = 0;
   private Integer ringtone_cnt = 0;
   private Integer ringtone_num = 0;
   /**
    * Page size, sent as "lmt" with every album request.
    */
   final int FETCH_ALBUM_MAX = 50;
   FFMHttpUtil ffmutil = new FFMHttpUtil(this);
   /**
    * A null value is treated as public by fetchAlbum.
    */
   private Boolean public_place = null;
   private Handler mHandler = new Handler();
   
   AlbumPictureAdapter pixlist;
   LinearLayout fetchingview;
   FFMImgCache imgcache;
   Context _context;
   String mFilePath;
   Integer bgcolor;
   User loginUser;
   TextView titlebar;
   ImageView _refresh;
   Boolean flingTag = false;
   int source_type = PUBLIC_ROOM; 
   ImageView wheelimg;
 
   /**
    * Runs on the UI thread when the image cache finishes a grid thumbnail; it acts only when arg1
    * is 1.
    */
   final Handler _albumImgHdl = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
       	if( msg.arg1 == 1 )	
       	   displayImage(msg);
       }
   };

   /**
    * Receives the finished full-size picture download started by imageSaveToPhone and passes it to
    * downloadImage(Message).
    */
   final Handler _downloadImgHdl = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
       	if( msg.arg1 == 1 )	
       	   downloadImage(msg);
       }
   };

   /**
    * Receives a finished preview image requested by popupImageDownloader and shows it in the
    * popup.
    */
   final Handler _popupImgHdl = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
       	if( msg.arg1 == 1 )	
       	   displayPopupImage(msg);
       }
   };

   // Open the current item's page in the browser
   View.OnClickListener gotoBlogItem = new View.OnClickListener() 
   {
      public void onClick(View v) 
      {
         // mItem is set by WallpaperPreviewPopup.show, so this does nothing until a preview has
         // been opened; the link carries user_id, the item id and versionName.
         if( mItem != null )
         {
            String url = bloghost+"/iui/wItem.php?uid="+user_id+"&item="+mItem._itemid+"&v="+versionName;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
         }
      }
   };

   // Play the current video item
   View.OnClickListener playVideoItem = new View.OnClickListener() 
   {
      public void onClick(View v) 
      {
         // Runs only for videos; mItem._url is the file URL built from the "pref" prefix and the
         // "file" name, and VideoPlayer receives it as intent data.
         if( mCurrentType.equals("VD") && mItem != null )
         {
            Uri uri = Uri.parse(mItem._url);
            Intent intent = new Intent(_context,VideoPlayer.class);
            intent.setData(uri);
            startActivity(intent);
         }
      }
   };
   
   /**
    * Tap handler for grid cells and ringtone rows; it either opens the preview (manage mode) or
    * returns the chosen item to the caller and finishes.
    */
   private View.OnClickListener selectItem = new View.OnClickListener() 
   { 		
      public void onClick(View view) 
      {	
      	try
      	{
            // Maps the tapped view back to its adapter position, which indexes both the key list
            // and the entry list of the current type.
            Integer pos = gridview.getPositionForView(view);
            selectedPos = pos;		                     
            Bundle res = new Bundle();
        	if( pos != null )	
        	{
            	res.putString("type",item_type);
            	// In manage mode the popup is shown and the method returns before setResult and
            	// finish, so the activity stays open.
            	if( source_type == BlogAlbum.MANAGE_BLOG )
            	{
               	WallpaperPreviewPopup wpopup = new WallpaperPreviewPopup(view);
                wpopup.show(pos);
                return; 
            	}
            	else
            	{
                    // The result bundle always carries "type" and "key", plus "url", "file",
                    // "size" and "item_name" when details were requested, plus "thumb"; only
                    // fields that are non-null are added.
                    BlogItemEntry item = null;
 	        		if( item_type.equals("RT") ) 
 	        		{
 	        			item = rtLst.get(pos);
                    	res.putString("key",rtnLst.get(pos));
 	        		}
 	        		else if( item_type.equals("VD") )
 	        		{
 	        			item = vdLst.get(pos);
                    	res.putString("key",vidLst.get(pos));
 	        		}
 	        		else
 	        		{
 	        			item = ssLst.get(pos);
                    	res.putString("key",pixLst.get(pos));
 	        		}
                	if( with_details )
                	{
                		if( item._url != null )
                			res.putString("url",item._url);
                		if( item._filenm != null )
                			res.putString("file",item._filenm);
                		if( item._filesz != null )
                			res.putString("size",item._filesz); 
                		if( item._itemnm != null )
                			res.putString("item_name",item._itemnm); 
                	}
                	if( item._thumb != null )
                		res.putString("thumb",item._thumb); 
            	}
            	Intent intent = new Intent();
            	intent.putExtras(res);
            	setResult(RESULT_OK, intent);
            }
        	// On an exception above, finish is skipped and the activity stays open; the error is
        	// only logged.
        	finish();
      	}
      	catch(Exception e)
      	{
       		Log.v("image clicked without url", e.toString());
      	}
     } 
  }; 

   /**
    * Called from _albumImgHdl once a thumbnail is cached; it redraws only the cell that requested
    * it.
    */
   protected void displayImage(Message msg) 
   {
   	MessageObject msgobj = (MessageObject)msg.obj;  		
	   try {
	      Integer firstpos = gridview.getFirstVisiblePosition();
	      // Converts the absolute position to a child index, e.g. position 12 with first visible 9
	      // is child 3. If the cell has scrolled away, getChildAt returns null; the exception is
	      // caught and only logged.
	      ClickableImage imgview = (ClickableImage)gridview.getChildAt(msgobj._pos-firstpos).findViewById(R.id.albumImage);				      				      									
	      imgcache.displayClickableImage(msgobj._key, 
	                                 imgview,
	                                 View.INVISIBLE,R.drawable.place_holder,msgobj._pos,selectItem,false,xlimit,ylimit);	
	   }
      catch(Exception e)
      {
         Log.v("postimg pos="+msgobj._pos,"Error");
      }
   }
	
   /** Call downloader if image does not exists **/
   public void imageDownloader(String key,String imgurl,int pos)
   {			
      // The cache downloads imgurl under key and then delivers this message, with the position and
      // key, to _albumImgHdl.
      Message _msg = Message.obtain(_albumImgHdl);
      MessageObject msgobj = new MessageObject();
      msgobj._pos = pos;
      msgobj._key = key;
      _msg.obj = msgobj;
      imgcache.downloadImageUrlMsg(key,imgurl,_msg);
   }

   /**
    * Starts over for the current type: it clears that type's lists and counters, so the next
    * request starts at offset 0. It then shows the fetching overlay and runs a new
    * AlbumDownloader. Lists of the other types are left alone.
    */
   private void reload()
   {
     if( item_type.equals("SS") )
     {
         pixLst.clear(); 
         ssLst.clear();     	   
         picture_cnt = 0;
         picture_num = 0;
     }
     else if( item_type.equals("VD") )
     {  
         vidLst.clear();
         vdLst.clear();
         video_cnt = 0;
         video_num = 0;
     }
     else if( item_type.equals("RT") )
     {
         rtnLst.clear();
         rtLst.clear();
         ringtone_cnt = 0;
         ringtone_num = 0;
     } 
     // processJsonAlbums refills both album lists, "All" first, when the reply has an "albums"
     // array.
     albumNameCountLst.clear();
     albumIdLst.clear();
    	
     fetchingview.setVisibility(View.VISIBLE);
     // The wheel animation is started from a posted runnable, after the current call has returned,
     // rather than inside this call.
     gridview.post(new Runnable() 
     {
        public void run() 
        {
            final AnimationDrawable  frameAnimation=(AnimationDrawable)wheelimg.getDrawable();
            frameAnimation.start();             
        }
     }); 
     AlbumDownloader aloader = new AlbumDownloader();
     aloader.execute(item_type);
   }

   public void setReloadPicFlag(boolean reloadPicFlag) 
   {
      this.reloadPicFlag = reloadPicFlag;
   }

   public void setReloadVideoFlag(boolean reloadVideoFlag) 
   {
      this.reloadVideoFlag = reloadVideoFlag;
   }

   public void setReloadToneFlag(boolean reloadToneFlag) 
   {
      this.reloadToneFlag = reloadToneFlag;
   }

   public void setReloadFlag(String type,boolean reloadToneFlag) 
   {
      // Maps numeric type codes to flags: "3" pictures, "1" ringtones, "2" videos; any matching
      // code sets the flag to true.
      if( type.equals("3") )
   	  setReloadPicFlag(true);
      else if( type.equals("1") )
   	  setReloadToneFlag(true);
      else if( type.equals("2") )
   	  setReloadVideoFlag(true);
   }
   
   String versionName;

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Rough order: cache and preferences, then the layout, then intent extras; without extras
      // the activity finishes before building the grid.
      super.onCreate(savedInstanceState);

      _context = this;
      loginUser = FFMApp.getLoginUser();

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      try
      {
        // versionName is appended to item detail links; a fixed fallback is used if the package
        // lookup fails.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	  versionName = packageInfo.versionName;
      }
      catch(PackageManager.NameNotFoundException nnfe)
      {
	  versionName = "1.21";
      }
      // FFMImgCache is a shared singleton; it is initialised only when no instance exists yet.
      if( FFMImgCache.getInstance() == null )
      {
	FFMImgCache.init(this);
      }
      imgcache = FFMImgCache.getInstance();

      SharedPreferences prefs = getSharedPreferences("RalsaRio",MODE_PRIVATE);
      bgcolor = prefs.getInt("bgclrval",getResources().getColor(R.color.mainbg_sky));

      setContentView(R.layout.blog_album);

      FFMHttpUtil.adinsert(this);

      fetchingview = (LinearLayout) findViewById(R.id.fetchingLayout);
      wheelimg = (ImageView) findViewById(R.id.fetchWheel);
  
      titlebar = (TextView) findViewById(R.id.blogAlbumTitle);  
            
      flingTag = false;        
          
      // Thumbnail size limit is 110 density-scaled pixels, rounded: a scale of 1.5 gives (int)(165
      // + 0.5) = 165.
      xlimit = ylimit = (int)(110*FFMImgCache.scale+.5f);
      Bundle extras = getIntent().getExtras();  
      if (extras != null) 
      {
         String type = extras.getString("item_type");
         with_details = true;
         Boolean ispublic = null;
         if( extras.containsKey("public") )
            ispublic = extras.getBoolean("public");
         if( extras.containsKey("source") )
            source_type = extras.getInt("source");
         
         // A change in the "public" extra clears user_id, which is then reassigned from the extras
         // a few lines down.
         if( public_place == null || public_place != ispublic )
         {
            public_place = ispublic;
            user_id = null;
         }
         if( item_type == null || !item_type.equals(type) )
         {
        	item_type = type;
         }
         mCurrentType = item_type;
         user_id = extras.getString("user_id");  
         hash_code = extras.getString("hash_code");
         // Fresh lists and zero counters on every create, and all reload flags true, so onResume
         // always loads the first page.
         pixLst = new ArrayList<String>();   
         vidLst = new ArrayList<String>();  
         rtnLst = new ArrayList<String>();	    
         
         albumNameCountLst = new ArrayList<String>();
         albumIdLst = new ArrayList<String>();
         
         ssLst = new ArrayList<BlogItemEntry>();   
         vdLst = new ArrayList<BlogItemEntry>();  
         rtLst = new ArrayList<BlogItemEntry>();	
         picture_cnt = 0;
         picture_num = 0;
         video_cnt = 0;
         video_num = 0;
         ringtone_cnt = 0;
         ringtone_num = 0;
         reloadPicFlag = true;
         reloadVideoFlag = true;
         reloadToneFlag = true;       
     	 // The spinner's first entry is "All", with album id "0".
     	 albumNameCountLst.add("All");
     	 albumIdLst.add("0");
      }
      else
      {
         // Returning here keeps the rest of onCreate from touching the null lists and item_type.
         finish();
         return;
      }
       
      gridview = (GridView) findViewById(R.id.gridview);
      // The adapter is backed by the key list of the current type; any value other than "RT" or
      // "VD" uses the picture lists.
      if( item_type.equals("RT") )
      {
	 pixlist = new AlbumPictureAdapter(this,R.layout.album_picture,rtnLst);
 	 titlebar.setText("My Blog Ringtones ("+ringtone_cnt+")");
      }
      else if( item_type.equals("VD") )
      {
 	 pixlist = new AlbumPictureAdapter(this,R.layout.album_picture,vidLst);
  	 titlebar.setText("My Blog Videos ("+video_cnt+")");
      }
      else
      {
	 pixlist = new AlbumPictureAdapter(this,R.layout.album_picture,pixLst);
 	 titlebar.setText("My Blog Pictures ("+picture_cnt+")");
      }
      gridview.setAdapter(pixlist);
	     
      // The fetching overlay's parent layout and the grid both take the saved background colour; a
      // missing parent is only logged.
      RelativeLayout listlayout = (RelativeLayout)fetchingview.getParent();
      if( listlayout != null && bgcolor != null )
      {
     	 Log.v("listlayout",listlayout.toString());
         listlayout.setBackgroundColor(bgcolor);
      }
      else
      {
  	 Log.v("listlayout","NULL");
      }
      if( gridview != null && bgcolor != null )
     	  gridview.setBackgroundColor(bgcolor);     
     
      // On idle, this updates the title range and requests missing thumbnails for rows that
      // getView skipped during a fling. flingTag tells getView whether the grid is flinging.
      gridview.setOnScrollListener(new AbsListView.OnScrollListener() 
      {
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
          {
          }

          public void onScrollStateChanged(AbsListView view, int scrollState) 
          {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
            {
               flingTag = false;
               Log.v("scroll view","IDLE");
               int firstpos = gridview.getFirstVisiblePosition();
               int lastpos = gridview.getLastVisiblePosition();
               setTitle(firstpos,lastpos);
               
               // Ringtone rows have no thumbnails, so nothing is requested for them.
               if( !item_type.equals("RT") )
               {
                  ArrayList<BlogItemEntry> itemLst;
                  if( item_type.equals("SS") )
                	 itemLst = ssLst;
                  else
                	 itemLst = vdLst;
                  // The loop runs to three past the last visible row but stops at the list end.
                  // getChildAt returns null for rows without a view, so only rows currently on
                  // screen are checked: with first 10 and last 21, positions 10 to 21 are used.
                  for(int pos = firstpos; (pos <= (lastpos+3) && pos < itemLst.size()); pos++)
                  {
                     View row = gridview.getChildAt(pos-firstpos);
                     if( row != null )
                     {
                        ClickableImage imgview = (ClickableImage) row.findViewById(R.id.albumImage);
                        if( imgview != null )
                        {
                           BlogItemEntry item = itemLst.get(pos);
                           if( item != null && !imgcache.containsKey(item._thumb))
                           {
                              imageDownloader(item._thumb,item._thumb,pos);
                           }
                         }
                      }
                   }
                }
 
            }
            else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
 	       flingTag = true;
            }
          }
       });
                  
       _refresh = (ImageView)findViewById(R.id.reload_page);
       _refresh.setOnClickListener(new View.OnClickListener() 
       {
          @Override
          public void onClick(View view) 
          {
        	  // Refresh reloads only the current type and resets the offset to 0.
        	  reload();
          }
       });
       mAlbumsSpinner = (Spinner) findViewById(R.id.blogalbums);
    }

   /**
    * Rebuilds the spinner labels, e.g. "Trips ( 12 ) ", with album ids in the same order after
    * "All"/"0", so a spinner index is also an index into albumIdLst. Without "albums" nothing
    * changes; a parse error partway leaves partial lists and the spinner unchanged.
    */
   public void processJsonAlbums(JSONObject jobject) 
   {
      boolean has = jobject.has("albums");
      try 
      {
		  if (has) 
		  {
			  albumNameCountLst.clear();
		      albumIdLst.clear();
		      albumNameCountLst.add("All");
		      albumIdLst.add("0");

				JSONArray albums = jobject.getJSONArray("albums");
				Integer fetch_cnt = albums.length();
				for (Integer i = 0; i < fetch_cnt; i++)
				{
					JSONObject entry = albums.getJSONObject(i);				 
					albumNameCountLst.add(entry.getString("album_name") + " ( "+ entry.getString("count") + " ) ");
					albumIdLst.add(entry.getString("album_id"));
				}
				activateAlbumSpinner();
		 }
	  } 
		  
      catch (JSONException e) 
      {
		e.printStackTrace();
	  }
   }

   public void activateAlbumSpinner()
   {
	  // A new adapter is built from the current labels on each call, and the previous selection is
	  // restored by position.
	  mAlbumsSpinner.setVisibility(View.VISIBLE);
	   
      ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(_context,
                                         android.R.layout.simple_spinner_item,
                                         albumNameCountLst );
      categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mAlbumsSpinner.setAdapter(categoryAdapter);
      mAlbumsSpinner.setSelection(mLastSelectedpos);
	  mAlbumsSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() 
      {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) 
      {
    	  	// The setSelection above fires this listener with the stored position; this guard
    	  	// ignores it, so activating the spinner does not trigger a refetch.
    	  	if( pos != mLastSelectedpos && pos < albumIdLst.size() )
    	  	{
    	  		mLastSelectedpos = pos;
    	  		// mAlbumId is sent as "aid" by fetchAlbum; choosing "All" sends "0".
    	  		mAlbumId = albumIdLst.get(pos);
        		// Only the current type's lists and counters are reset, so the album's first page
        		// is fetched from offset 0.
        		if( item_type.equals("RT") )
        		{
             		ringtone_cnt = 0;
         			ringtone_num = 0;
         			rtnLst.clear();
         			rtLst.clear();
        		}
        		else if( item_type.equals("VD") )
        		{
                   video_cnt = 0;
                   video_num = 0;
           			vidLst.clear();
           			vdLst.clear();
          		}
         		else
         		{
                     picture_cnt = 0;
                     picture_num = 0;
            		pixLst.clear();
            		ssLst.clear();
          		}

         	    fetchingview.setVisibility(View.VISIBLE);
		      gridview.post(new Runnable() 
		      {
		          public void run() 
		          {
		              final AnimationDrawable  frameAnimation=(AnimationDrawable)wheelimg.getDrawable();
		              frameAnimation.start();             
		          }
		      }); 
		      AlbumDownloader aloader = new AlbumDownloader();
		      aloader.execute(item_type);
    	  	}
      }

         @Override
         public void onNothingSelected(AdapterView<?> parent) 
            {                
            }
         });
   } 
   
   
   public void setTitle(int firstpos,int lastpos)
   {
      // Shows a 1-based visible range against the server total: first 0, last 11 and picture_num
      // 40 give "Blog Pictures (1-12 of 40)".
      if( item_type.equals("RT") )
          titlebar.setText("Blog Ringtones ("+String.valueOf(firstpos+1)+"-"+String.valueOf(lastpos+1)+" of "+ringtone_num+")");
      else if( item_type.equals("VD") )
          titlebar.setText("Blog Videos ("+String.valueOf(firstpos+1)+"-"+String.valueOf(lastpos+1)+" of "+ video_num+")");
      else
          titlebar.setText("Blog Pictures ("+String.valueOf(firstpos+1)+"-"+String.valueOf(lastpos+1)+" of "+picture_num+")");
   }
      
   @Override
   protected void onNewIntent(Intent intent)
   {
        super.onNewIntent(intent);
   }
   /** Reload the album if its flag is set **/
   @Override
   protected void onResume()
   {
	  // Because AlbumDownloader clears the flag after a reply, returning to this activity does not
	  // refetch unless setReloadFlag or a new create set it again.
	  super.onResume();	
      if( (item_type.equals("SS") && reloadPicFlag == true) ||
    	   (item_type.equals("VD") && reloadVideoFlag == true) ||
    	   (item_type.equals("RT") && reloadToneFlag == true) )
      { 
         reload();	
      }
      else
    	fetchingview.setVisibility(View.GONE);
   }

   int xlimit,ylimit;     

 /** Retrieve the blog album item list **/
   public String fetchAlbum(String type)
   {
	   // Runs on the AsyncTask thread. It returns null without a request while ffmutil.fetchFlag
	   // is true or type is null, and AlbumDownloader then shows the network-problem toast.
	   String s = null;
	   if (ffmutil.fetchFlag != true && type != null )
   	   {
	   		// The loaded count is the start offset: with 50 pictures loaded and FETCH_ALBUM_MAX
	   		// 50, the request asks for items 50 to 99.
	   		int count = picture_cnt;
         	if( type.equals("RT") )
               	count = ringtone_cnt;
         	else if( type.equals("VD") )
               	count = video_cnt;  
         	
           	String serverUrl = "https://media.example/api/fetchPictureList.php";
           	Hashtable<String,String> params = new Hashtable<String,String>();
            Log.v("public_place",String.valueOf(public_place));
            // "pub" is sent both when no "public" extra was given and when it is true.
            if( public_place == null || public_place )
            {
                params.put("public","pub");
            }
            else
            {
                params.put("public","pri");
            }
            params.put("source",String.valueOf(source_type));
		    params.put("type",type);
		    params.put("stt",String.valueOf(count));
		    params.put("lmt",String.valueOf(FETCH_ALBUM_MAX));
            if (mAlbumId != null)
			{
				params.put("aid", mAlbumId);
			}
	
            if (loginUser != null)
			{
				params.put("confirmed", loginUser.confirmed);
			}
            
            // "detail" makes the reply carry file, name, size, info and type fields, which
            // AlbumDownloader reads only while with_details is true.
            if( with_details != null && with_details == true )
            	params.put("detail",String.valueOf("1"));
            
            // Credentials travel as cookies "sdir" (user_id) and "h" (hash_code).
            String cookiestr="sdir="+user_id+";h="+hash_code;
            s = ffmutil.ffmHttpRequest(serverUrl,cookiestr,params,false);
        }
        return s;
    }
   
   public void blogItemOptions(View v,String itemid,int pos)
   {
      // idLst, titleLst and actLst below are index-aligned: entry i gets icon i, title i and
      // listener i.
      final ChatQuickAction _qact = new ChatQuickAction(v);
      int idLst[] = { R.drawable.menu_share,
                      R.drawable.menu_download,
                      R.drawable.menu_delete,
                      R.drawable.menu_details};
      String titleLst[] = {
                      "share",
                      "dwnload",
                      "delete",
                      "details"};
  
      // Stored so that a later delete confirmation knows which id to send and which position to
      // remove.
      selectedPos = pos;
      selectedItemID = itemid;
   	// Share this item
   	View.OnClickListener shareAct = new View.OnClickListener() 
   	{
		public void onClick(View v) 
		{
       	    _qact.dismiss();
  			// Share type code: 2 by default (ringtones), 3 for pictures, 4 for videos; same
  			// mapping as doShare.
  			int shareType = 2;	   
  			if( item_type.equals("VD") )
  				shareType = 4;
  			else if( item_type.equals("SS") ) 
  				shareType = 3;
 			    	
 			String shareHost = bloghost;
 			if( shareHost != null )
 			{
 				// Every "http" in the host is replaced by "ffmsms" before "iui/wShare.php" is
 				// appended.
 				shareHost = shareHost.replace("http","ffmsms");
      		    String url = shareHost+"iui/wShare.php?i="+itemid+"&s="+String.valueOf(shareType);
      		    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(i);
 			}
		}
   	};
   	// Download this item
   	View.OnClickListener downAct = new View.OnClickListener() 
   	{
	   public void onClick(View v) 
	   {
	      _qact.dismiss();
	      // One ProgressDialog field is shared by all downloads and the delete task; it is reused
	      // if present and set to null by the download completion paths.
	      if( mProgressDialog == null )
	      {
	    	 mProgressDialog = new ProgressDialog(_context);
	      }
          if( mProgressDialog != null )
          {
             if( item_type.equals("RT") || item_type.equals("VD"))
             {
           	   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 			   mProgressDialog.setMessage("Downloading, Please Wait");
 			   mProgressDialog.setMax(100);
 			   mProgressDialog.setProgress(0);
 			 }
 			 mProgressDialog.setCancelable(true);
 			 if( item_type.equals("VD") )
 			 {
              	BlogItemEntry item = vdLst.get(pos);
            	mProgressDialog.setTitle("Download Video");
            	VideoDownloader dm = new VideoDownloader();
            	mProgressDialog.show();
            	// VideoDownloader receives url, name and size text in that order; the size text is
            	// used for the progress estimate.
            	dm.execute(item._url,item._itemnm,item._filesz);
           	}
 			else if( item_type.equals("SS") ) 
 		    {
           	  mProgressDialog.setIndeterminate(true);
              BlogItemEntry item = ssLst.get(pos);
   	          mProgressDialog.setMessage("Download Picture");
   	          mProgressDialog.show();
   	          // Pictures go through the image cache; _downloadImgHdl later calls downloadImage,
   	          // which dismisses this dialog.
   	          imageSaveToPhone(item._url,pos);
 		    }
         }

      }
	  };
	  
   	// Delete this item
   	View.OnClickListener deleteAct = new View.OnClickListener() 
   	{
		public void onClick(View v) 
		{
       	    _qact.dismiss();
       	    // Delete always goes through a yes/no confirmation.
       	    deleteItemConfirmation(v,pos);
		}
   	};
   	// Detail this item
   	View.OnClickListener detailAct = new View.OnClickListener() 
   	{
		public void onClick(View v) 
		{
       	   _qact.dismiss();
       	   String url = bloghost+"/iui/wItem.php?uid="+user_id+"&item="+itemid+"&v="+versionName;
	       Uri uri = Uri.parse(url);
           Intent intent = new Intent(Intent.ACTION_VIEW,uri);
           startActivity(intent);
		}
   	};
   
   	View.OnClickListener[] actLst = { shareAct,downAct,deleteAct,detailAct};
    
   	for(int i=0; i<idLst.length; i++) 
   	{
   		ActionItem item = new ActionItem();  				
   		item.setTitle(titleLst[i]);
   		item.setIcon(getResources().getDrawable(idLst[i]));
   		item.setOnClickListener(actLst[i]);	
   		_qact.addActionItem(item); 
   	}            
   	_qact.setAnimStyle(ChatQuickAction.ANIM_GROW_FROM_CENTER);
   	_qact.show();
   }
   
   public void deleteItemConfirmation(View v,int pos)
   {
      // The yes action sends selectedItemID, and afterDeleteProcess removes selectedPos, not the
      // pos argument, so both fields must already be set by blogItemOptions or
      // WallpaperPreviewPopup.show.
      final ChatQuickAction _qact = new ChatQuickAction(v);
      _qact.setItemResourceId(R.layout.ffm_submenu_item);
   	  int idLst[] = { R.drawable.menu_no, R.drawable.menu_yes};
      String titleLst[] = {
                      "no",
                      "yes"};
   	
      View.OnClickListener nopeAct = new View.OnClickListener() 
   	  {
		public void onClick(View v) 
		{
       	    _qact.dismiss();
		}
   	  };
   	  
   	  View.OnClickListener yesAct = new View.OnClickListener() 
   	  {
		public void onClick(View v) 
		{
       	    _qact.dismiss();
   		    DeleteBlogItem task = new DeleteBlogItem();
 	        task.execute(selectedItemID);
		    // The dialog is created after execute, but onPostExecute runs on this UI thread only
		    // after this handler returns, so mProgressDialog exists when it is dismissed.
		    mProgressDialog = new ProgressDialog(BlogAlbum.this);
		    mProgressDialog.setTitle("Deleting");
		    mProgressDialog.setMessage("Deleting, Please Wait");
		    mProgressDialog.setIndeterminate(true);
		    mProgressDialog.setCancelable(true);
		    mProgressDialog.show();
	      }
   	  };
   	  View.OnClickListener[] actLst = { nopeAct,yesAct };
      
   	  for(int i=0; i<idLst.length; i++) 
   	  {
   		ActionItem item = new ActionItem();  				
   		item.setTitle(titleLst[i]);
   		item.setIcon(getResources().getDrawable(idLst[i]));
   		item.setOnClickListener(actLst[i]);	
   		_qact.addActionItem(item); 
   	  }            
      _qact.setAnimStyle(ChatQuickAction.ANIM_GROW_FROM_CENTER);
      _qact.show();
   }
   
   private String doDelete(String itemID)
   {
      // On any exception the empty string is returned; parsing it in afterDeleteProcess fails and
      // shows the network-problem toast.
      String json = "";
      try
      {
         json = ItemManager.deleteBlogItem(itemID); 
      }
      catch(Exception e)
      { 
         Log.v("Exception",e.toString());
      }
      return json;
   }
   
   private void afterDeleteProcess(String json)
   {
	  try
	  {
	     JSONObject jobject = new JSONObject(json);
	     String status = jobject.getString("sts");
	     if( status.trim().equals("OK") )
	     {
	    	if( item_type.equals("RT") )
	    	{
		        // Both counts drop by one, so the next page offset matches the items still held:
		        // 50 loaded minus one deleted starts the next fetch at 49.
		        ringtone_cnt--;  
		        ringtone_num--;
                // The same index is removed from the key list and the entry list to keep them
                // aligned.
                rtnLst.remove(selectedPos);
                rtLst.remove(selectedPos);
 	            titlebar.setText("My Blog Ringtones ("+ringtone_cnt+")");
	    	}
	    	else if( item_type.equals("VD") )
	    	{
	    	    video_cnt--;  
	    	    video_num--;
                vidLst.remove(selectedPos);
                vdLst.remove(selectedPos);
 	            titlebar.setText("My Blog Videos ("+video_cnt+")");
	    	}
	    	else
	    	{
                picture_cnt--;   
                picture_num--;
                pixLst.remove(selectedPos);
                ssLst.remove(selectedPos);
	            titlebar.setText("My Blog Pictures ("+picture_cnt+")");	    		
	    	}
	    	pixlist.notifyDataSetChanged();
	    	Toast.makeText(this,"Item is deleted.",Toast.LENGTH_LONG).show();
	     }
	     else
	     {
	    	Toast.makeText(this,"Network problem, please try later.",Toast.LENGTH_LONG).show();
	     }
	  }
	  catch(Exception e)
	  {
	     Toast.makeText(this,"Network problem, please try later.",Toast.LENGTH_LONG).show();
	     Log.v("BlogAlbum, Exception",e.toString());
	  }
	  
   }
   
   /**
    * Sends the delete on a background thread, then dismisses the shared dialog and updates the
    * lists on the UI thread.
    */
   private class DeleteBlogItem extends AsyncTask<String, Integer, String> 
   {
      @Override
      protected String doInBackground(String... searchKey) 
      {
         String itemID = searchKey[0];
         String s = null;
         try
         {
            s = doDelete(itemID);
         }
         catch(Exception e) {} 
         return s;
      }
      
      @Override
      protected void onPostExecute(String json) 
      {  
         mProgressDialog.dismiss();
         afterDeleteProcess(json);
      }
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) 
   {
      super.onConfigurationChanged(newConfig);
   }

    /** Download image and save to phone **/

   protected void downloadImage(Message msg)
   {
     // Works only on pictures: the position must index ssLst, whose name and file name label the
     // saved copy.
     MessageObject msgobj = (MessageObject)msg.obj; 
     if( msgobj != null && ssLst != null && ssLst.size() > 0 )
     {
        if( msgobj._pos >= 0 && msgobj._pos < ssLst.size() )
        {
     	   BlogItemEntry item = (BlogItemEntry)ssLst.get(msgobj._pos); 
     	   if( item != null )
     	     downloadImage(msgobj._key,item._itemnm,item._filenm);
        }
     }
  }
   
   public void imageSaveToPhone(String imgurl,int pos)
   {
      // The full picture URL is both the cache key and the download URL, so downloadImage can read
      // the bytes back with that key.
      Message _msg = Message.obtain(_downloadImgHdl);
      MessageObject msgobj = new MessageObject();
      msgobj._pos = pos;
      msgobj._key = imgurl;
      _msg.obj = msgobj;
      imgcache.downloadImageUrlMsg(imgurl,imgurl,_msg);
   }
   
   protected void downloadImage(String imgkey,String imgname,String filename)
   {
         // Dismissing the dialog comes first so it closes even when the cached bytes are missing;
         // in that case nothing else happens.
         if( mProgressDialog != null ) // Picture has been downloaded
         {
            try
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            catch(Exception e)
            {
     	        Log.v("skipping dialog dismiss",e.toString());
            }
         }
         mFilePath = null;

         byte[] imgfile = imgcache.getData(imgkey);
         if( imgfile != null )
         {
             String filenm = "download image";
             if( imgname != null && imgname.length() > 0 )
                filenm = imgname;
             try
             {
           	    // Splits at the first dot: "beach.trip.png" gives title "beach" and extension
           	    // ".trip.png". No dot, or a dot in position 0, uses the whole name with ".jpg". A
           	    // null filename throws here and goes to the bitmap fallback below.
           	    int dotIndex = filename.indexOf(".");
           	    CharSequence title;
           	    String extension;
                if( dotIndex <= 0 )
                {
               	   title = filename;
               	   extension = ".jpg";
                }
                else
                {
            		 title = filename.subSequence(0, dotIndex);
               	     extension = filename.substring(dotIndex);
                }
                // makePixFilename picks a free, sanitised path and saveBufferToPhone writes the
                // raw bytes there; the MediaStore row is then inserted to point at that file.
                mFilePath = makePixFilename(title,extension);
                FFMHttpUtil.saveBufferToPhone(this,imgfile,mFilePath);
                String mimeType = ffmutil.mimeTypeFromFile(mFilePath); 
              
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.ImageColumns.SIZE,imgfile.length);
                values.put(MediaStore.Images.ImageColumns.TITLE, filenm);
                values.put(MediaStore.Images.ImageColumns.DATA, mFilePath);
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Image downloaded by ffm");
                Date now = new Date();		
         		// DATE_MODIFIED is stored in seconds, hence the division of the millisecond time
         		// by 1000.
         		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, (long)(now.getTime()/1000));            
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if( mFilePath != null )
                {
                   Toast.makeText(_context, filenm+" has been downloaded to your phone.",Toast.LENGTH_LONG).show();
                }
                else
                {
                   Toast.makeText(_context,filenm+" failed to be downloaded.",Toast.LENGTH_LONG).show();
                }
              }
              catch(Exception e)
              {
            	  // Fallback path: decode the bytes and let MediaStore.insertImage store the
            	  // bitmap. The bitmap is recycled right after insertion; mFilePath only gets a
            	  // marker string because no path of our own exists.
            	  Log.v("insert image exception",e.toString());
                  try
                  {
                     System.gc();
                     Bitmap bm = BitmapFactory.decodeByteArray(imgfile,0,imgfile.length);
                     if( bm != null )
                     {
                        MediaStore.Images.Media.insertImage(getContentResolver(),bm,imgname,null);
                        bm.recycle();
                        mFilePath = "bitmapsavedfile";
                        Toast.makeText(_context,filenm+" has been downloaded to your phone.",Toast.LENGTH_LONG).show();
                     }
                  }catch(Exception re)
                  {
                	  Toast.makeText(_context,filenm+" failed to be downloaded.",Toast.LENGTH_LONG).show();
                  }
              }
          }
   }

    
   /**
    * The grid adapter. Its list supplies only the item count and keys; each cell's content is read
    * from the entry list at the same position.
    */
   public class AlbumPictureAdapter extends ArrayAdapter<String> 
   {	 
       public AlbumPictureAdapter(Context context, int resourceId,
                                  ArrayList<String> objects) 
       {
          super(context, resourceId, objects);
       }
  
      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
         View row = convertView;
         Boolean isRtn = false;
         Boolean isVid = false;
      
         if( item_type != null && item_type.equals("RT") )
     	     isRtn = true;
         else if( item_type != null && item_type.equals("VD") )
             isVid = true;
         // New rows are sized in scaled pixels: 120 by 100 for ringtones, 110 by 130 otherwise,
         // e.g. at scale 2.0 a picture cell is 220 by 260.
         if (row == null) 
         {
   	        LayoutInflater inflater = getLayoutInflater();
   	        if( isVid )
   	       	 row = inflater.inflate(R.layout.blogvd_item, null);
   	        else
   	       	 row = inflater.inflate(R.layout.blog_item, null);
 
 		    int width,height;
 		    if( isRtn )
 		    {
	           width = (int)(120*FFMImgCache.scale+.5f);
	           height = (int)(100*FFMImgCache.scale+.5f);
 		    }
 		    else
 		    {
	           width = (int)(110*FFMImgCache.scale+.5f);
	           height = (int)(130*FFMImgCache.scale+.5f);
 		    }
 		    row.setLayoutParams(new AbsListView.LayoutParams(width,height));
         }
         else 
         {
 	        row = convertView;
         }
   	     
         boolean hasSize = false;
         boolean hasName = false;
         boolean hasType = false;
         
         ClickableImage imgview = (ClickableImage) row.findViewById(R.id.albumImage);
         imgview.setScaleType(ImageView.ScaleType.FIT_XY);
         ArrayList<String> keylist = pixLst;
         ArrayList<BlogItemEntry> vallist = ssLst;
         int curr_num = picture_num;
         if( isVid )
         {
        	 keylist = vidLst;
        	 vallist = vdLst;
        	 curr_num = video_num;
         }
         if( isRtn )
         {
        	keylist = rtnLst;
        	curr_num = ringtone_num;
        	// Ringtone rows show no image here; a tap goes through selectItem, which finds the
        	// position from the view.
        	BlogItemEntry item = rtLst.get(position);
   	        if( item != null && hasSize && item._filesz != null )
   	    	   hasSize = true;
   	        if( item != null && hasName && item._itemnm != null )
   	    	    hasName = true;
   	        if( item != null && hasType && item._type != null )
   	    	    hasType = true; 
            row.setTag(position);
   	        row.setOnClickListener(selectItem);
         } 
         else
         {
        	// The thumbnail is looked up by its URL key; place_holder and the 110-pixel limits set
        	// in onCreate are passed to the cache.
        	imgview.setVisibility(View.GONE);
        	BlogItemEntry item = vallist.get(position); 
	        // Display image and activate clickable url
	        imgcache.displayClickableImage(vallist.get(position)._thumb, 
	                                imgview,
	                                View.INVISIBLE,R.drawable.place_holder,position,selectItem,false,xlimit,ylimit);	
	       		
		    // Downloads start only when not flinging; rows skipped during a fling are covered by
		    // the idle branch of the scroll listener.
		    if( flingTag == false && !imgcache.containsKey(item._thumb))
		    {
			    imageDownloader(vallist.get(position)._thumb,item._thumb,position);
		    }
		        
	        TextView itemInfo = (TextView) row.findViewById(R.id.itemInfo);
            // The label is the size text followed by " KB", with the optional info text after it.
            String info = item._filesz+" KB"; 
            if( item._info != null )
            	info += " "+item._info; 	        		
	       	itemInfo.setText(info);
         }
        
         // Fetch the next page when the last loaded item is shown
         if( ((position+1) == (keylist.size())) && keylist.size() < curr_num )
         {
	        // A visible overlay means a fetch is already running, since reload and the spinner
	        // show it and onPostExecute hides it; this check keeps repeated getView calls from
	        // starting parallel fetches.
	        if( fetchingview.getVisibility() == View.GONE )
	        {
				// For paging, the overlay is pinned to the bottom of the screen instead of
				// covering the grid.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				                    ViewGroup.LayoutParams.FILL_PARENT,
				                    ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				fetchingview.setLayoutParams(params);
	        	fetchingview.setVisibility(View.VISIBLE);
	        	final AnimationDrawable  frameAnimation=(AnimationDrawable)wheelimg.getDrawable();
	        	frameAnimation.start();             
		        try
		        {				    
			        AlbumDownloader aloader = new AlbumDownloader();
			        aloader.execute(item_type);
		        }
		        catch(Exception e)
		        {
		   	        Log.v("album downloader exception",e.toString());
		        }				
	        }
        }

        return row;
     }
  }

   /**
    * Fetches one album page in the background and merges it into the lists on the UI thread; type
    * is kept in a field so onPostExecute knows which lists to fill.
    */
   private class AlbumDownloader extends AsyncTask<String, Integer, String> 
   {
      String type;

      @Override
      protected String doInBackground(String... args) 
      {
	    type = args[0];
            // A null type argument is fetched as pictures.
            if( type == null )
            {
               type = "SS";
            }
         String s = null;
         try
         {
            s = fetchAlbum(type);
         }
         catch(Exception e) {} 

         return s;
      }

      @Override
      protected void onPostExecute(String json) 
      {  
         Boolean updated = false;
	 Boolean isVid = false;
	 Boolean isRtn = false;
         // Any non-null reply clears the reload flag for its type, even when the status is not
         // "OK".
         if( json != null )
         {
            if( type != null && type.equals("SS") )
            {
                setReloadPicFlag(false);
            }
            else if( type != null && type.equals("RT") )
            {
                isRtn = true;
                setReloadToneFlag(false);
            }
            else if( type != null && type.equals("VD") )
            {
                isVid = true;
                setReloadVideoFlag(false);
            }
            try
            {
                JSONObject jobject = new JSONObject(json);
                String status = jobject.getString("sts");
                // "blog" is read before the status check; if it is missing, the exception skips
                // the whole page.
                bloghost = jobject.getString("blog");
                status = status.trim();
                if( status.equals("OK") )
                {
                  if( jobject.has("num") )
                  { 
                     // The total is replaced only by a positive "num", so a reply of 0 keeps the
                     // previous total.
                     int item_num = Integer.valueOf(jobject.getString("num"));  
                     if( item_num > 0 )
                     { 
                         if( isRtn )
                            ringtone_num = item_num;
                         else if( isVid )
                            video_num = item_num;
                         else
                            picture_num = item_num;
                     } 
                  } 
                  
                  // The album spinner is rebuilt from every page that carries "albums".
                  processJsonAlbums(jobject);
                  
                  String urlpref = null;
                  if( jobject.has("pref") )
                     urlpref = jobject.getString("pref");
      
                  // "album" must be present or the page is dropped by the outer catch; "pref",
                  // when given, is put in front of both the thumbnail and the file name.
                  JSONArray album = jobject.getJSONArray("album");
                  Integer fetch_cnt = album.length(); 
                  for(Integer i=0; i< fetch_cnt;i++)
                  { 
                     JSONObject entry = album.getJSONObject(i);
                     try
                     {
        		     // The key includes the type, e.g. "VD_17"; a malformed entry throws and only
        		     // that entry is skipped.
        		     String key = type+"_"+entry.getString("id");
                        BlogItemEntry item = new BlogItemEntry();
                        item._thumb = entry.getString("px");
                        item._itemid = entry.getString("id");
                        if( urlpref != null )
                           item._thumb = urlpref+item._thumb;    
        		        if( with_details )
        		        {
        		           if( entry.has("file") )
        		              item._filenm = entry.getString("file");
        		           if( entry.has("name") )
        		              item._itemnm = entry.getString("name");
        		           if( entry.has("size") )
        		              item._filesz = entry.getString("size"); 
        		           if( entry.has("info") )
        		              item._info = entry.getString("info"); 
        		           if( entry.has("type") )
        		              item._type = entry.getString("type");
        		           if( urlpref != null && entry.has("file") ) 
        		              item._url = urlpref+item._filenm;
        		       }	  
                       // Entries with an empty thumbnail are dropped, and keys already present are
                       // ignored, so overlapping pages add no duplicates and the loaded count
                       // rises only for new items.
                       if( key.length() > 0 &&  item._thumb.length() > 0 )
                       {
	                      if( isRtn )
	                      {
	                         if( !rtnLst.contains(key) )
	                         { 
	                            rtnLst.add(key);
	                            rtLst.add(item);
	                            ringtone_cnt++;
	                            updated = true;
	                         } 
	                      }
	                      else if( isVid )
	                      {
	                          if( !vidLst.contains(key) )
	                          { 
	                             vidLst.add(key);
	                             vdLst.add(item);
	                             video_cnt++;
	                             updated = true;
	                          } 
	                      }
	                      else if( !pixLst.contains(key) )
	                      {
	                          pixLst.add(key);
	                          ssLst.add(item);
	                          picture_cnt++;
	                          updated = true;
	                      }
	                   }
                     }
                     catch(Exception e) 
                     { 
                  	   Log.v("skipping ",e.toString());
                     }
                  }
                  
                  // New items refresh the grid and the title; the title waits for a posted
                  // runnable so the visible range is read after the grid has taken the new data.
                  // An empty page on an empty list shows a zero title instead.
                  if( updated )
	              {
                      pixlist.notifyDataSetChanged();
        		      gridview.post(new Runnable() 
        		      {
        		         public void run() 
        		         {
 		                    int firstpos = gridview.getFirstVisiblePosition();
      		                int lastpos = gridview.getLastVisiblePosition();
      		                setTitle(firstpos,lastpos);
        		         }
        		      });
	              }
                  else if( pixlist.isEmpty() )
                  {
                      pixlist.notifyDataSetChanged();
                      titlebar.setText(isRtn ? "My Blog Ringtones (0)" : isVid ? "My Blog Videos (0)" : "My Blog Pictures (0)");
                  }
                }
            }
            catch(Exception e)
            {
        	   Log.v("getview exception",e.toString());
            }
          }
          else
             Toast.makeText(_context, "Network problem, please try later.", Toast.LENGTH_LONG).show();
          // The overlay is hidden after every reply, including failures, which lets getView start
          // the next page later.
          if( fetchingview != null && fetchingview.getVisibility() != View.GONE )
             fetchingview.setVisibility(View.GONE);
       }
    }
   
   /**
    * One server item: _itemid from "id", _thumb from "px" with the "pref" prefix; the other fields
    * come from the optional detail fields, and _url is the prefix plus the file name.
    */
   public class BlogItemEntry 
   {
        String _itemid;
        String _thumb;
        String _info;
        String _filenm;
        String _filesz; 
        String _itemnm; 
        String _type; 
        String _url; 
    }
   
   /**
    * Carries the cache key and grid position through a Handler message back to displayImage or
    * downloadImage.
    */
   public class MessageObject
   {
       String _key;
       Integer _pos;
   }
  
   /**
    * Streams one video into a new MediaStore entry on a background thread, updating the shared
    * dialog's percentage, and reports success by returning the entry's URI string.
    */
   public class VideoDownloader extends AsyncTask<String, String, String>
   { 
      String _url;
      String _title;
      String _size;
      /**
       * Byte counter for this task only; it starts at 0 for each new downloader and hides the
       * activity field of the same name.
       */
      private long mfileSize;
        
      @Override
      protected String doInBackground(String... args) 
      {
            _url = args[0];
            _title = args[1];
            _size = args[2];
            return downloadVideo(_url,_title);
      }

       /**
        * After completing background task Dismiss the progress dialog
        * **/
       @Override
       protected void onPostExecute(final String url) 
       {
          if( mProgressDialog != null )
          {
             try
             {
                mProgressDialog.dismiss();
                mProgressDialog = null;
    	     }
             catch(Exception e){}
          }
          if( url == null )
                 Toast.makeText(_context, "This Video failed to be downloaded", Toast.LENGTH_LONG).show();
          else
                 Toast.makeText(_context, "This Video has been downloaded", Toast.LENGTH_LONG).show();
       }
       
       public long checkVideoSize(String url,long size)
       {
    	    // Asks the server for the real mp4 size. The URL is split at "/d/": "host/d/a.mp4"
    	    // becomes "host/api/mp4size.php?file=/d/a.mp4". A positive "mp4" value replaces the
    	    // estimate; any failure keeps it.
    	    if( url != null )
    	    {
                String cookiestr = "";
                Hashtable<String,String> params = new Hashtable<String,String>();
                int pos = url.indexOf("/d/");
                String s = url;
                if( pos >= 0 )
                {
                   s = url.substring(0,pos)+"/api/mp4size.php?file="+url.substring(pos);
                }
                String res = ffmutil.ffmHttpRequestGET(s,cookiestr,params,false);
                if( res != null && res.length() > 0 )
                {
                	try
                	{
                		JSONObject jobject = new JSONObject(res);
                		String mp4 = jobject.getString("mp4");
                		if( mp4 != null && mp4.length() > 0 )
                		{
                			Integer mp4size = Integer.valueOf(mp4);
                			if( mp4size > 0 )
                				size = mp4size;
                		}
                	}
                	catch(Exception e){}
                }
     	    }
    	    return size;
       }
       
       public String downloadVideo(String url,String title)
       {
           mProgressDialog.setProgress(0);
           // The MediaStore row is inserted first, and its URI gives the output stream the data is
           // written to.
           ContentValues values = new ContentValues(2);
           if( title != null && title.length() > 0 )
           {
                values.put(MediaStore.Video.Media.TITLE, title);
		        Log.v("download video",title);
	       }
           values.put(MediaStore.Video.Media.DESCRIPTION, "Media Video Download");
           values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      
           Uri uri = null;
           try
           {
               uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
               String size = _size;
               int idx = size.indexOf(' ');
               if( idx >= 0 )
            	   size = size.substring(0,idx);
               // Estimate from the size text before the first space, times 2200: "350 KB" gives
               // 770000 bytes.
               long totalBytes = Integer.valueOf(size)*2200; 
               byte[] buffer = new byte[1024];
               
               totalBytes = checkVideoSize(_url,totalBytes);
               
               URL nurl = new URL(_url);
               URLConnection conn = nurl.openConnection();
               conn.connect();
               InputStream is = conn.getInputStream();
               OutputStream os = getContentResolver().openOutputStream(uri);
               int bufferLength = 0;
               while((bufferLength = is.read(buffer)) > 0) 
               {
                   os.write(buffer, 0, bufferLength);
                   mfileSize += bufferLength;
                   // Percent of the estimated total, capped at 100 because the estimate can be too
                   // small: 385000 of 770000 bytes is 50.
                   int percent = (int)(100 * mfileSize / totalBytes);
                   if( percent > 100 )
                	   percent = 100;
                   mProgressDialog.setProgress(percent);
               }
               mProgressDialog.setProgress(100);
               os.flush();
               is.close();
               os.close();
	       
           }
           catch(Exception e)
           {
              Log.v("download exception",e.toString()); 
              // Any failure returns null, which onPostExecute reports as a failed download.
              uri = null;
           }
           String s = null;
           if( uri != null )
           {
	          // When the URI maps to a file path, SingleMediaScanner is given the title and URI
	          // for that file.
	          String path = ffmutil.uriTofilename(uri,true);
		      if( path != null )
		      {
	            SingleMediaScanner msc = new SingleMediaScanner(_context,path);
         	    msc.setValues(title,uri,"title"); 
		      }
    	 
              s = uri.toString();
           }
           return s;
       }
    }
   
   /**
    * Carries the preview's image URL, target view, popup and position from popupImageDownloader to
    * displayPopupImage.
    */
   public class PopUpMessageObject
   {
       String _url;
       WallpaperPreviewPopup _popup;
       ClickableImage  _imgview;
       Integer _pos;
   }
   
   public void popupImageDownloader(ClickableImage imgview,String imgurl,int pos,WallpaperPreviewPopup popup)
   {
      // Routes the finished download to _popupImgHdl and displayPopupImage; the URL is both the
      // cache key and the source.
      Message _msg = Message.obtain(_popupImgHdl);
      PopUpMessageObject msgobj = new PopUpMessageObject();
      msgobj._pos = pos;
      msgobj._url = imgurl;
      msgobj._imgview = imgview;
      msgobj._popup = popup;
      _msg.obj = msgobj;
      mCurrentType ="SS";
      imgcache.downloadImageUrlMsg(imgurl,imgurl,_msg);
   }
   
   protected void displayPopupImage(Message msg) 
   {

      PopUpMessageObject msgobj = (PopUpMessageObject)msg.obj;			
      try
      {	             
 	 // Popup images are limited to 300 scaled pixels per side, larger than the 110-pixel grid
 	 // thumbnails.
 	 int xlimit = (int)(300*FFMImgCache.scale+.5f); 	
 	 int ylimit = (int)(300*FFMImgCache.scale+.5f); 	


 	 if( msgobj._imgview != null )
          {
     	    boolean isAnimation = ffmutil.isAnimation(msgobj._url);
     	    
     	    // Animated data goes to the popup's GIFView as raw bytes; other images are decoded
     	    // into _bm on the popup, so its dismiss listener can recycle the bitmap.
     	    if( isAnimation )
     	    {
     	    	msgobj._imgview.setVisibility(View.GONE);
     	    	GIFView gifview = msgobj._popup._gifview;
     	    	gifview.setVisibility(View.VISIBLE);
                byte[] imgfile = imgcache.getData(msgobj._url);
                gifview.setData(imgfile);
     	    }
     	    else
     	    {
                msgobj._imgview.setScaleType(ImageView.ScaleType.FIT_CENTER); 
                msgobj._popup._bm = imgcache.generateBitmap(msgobj._url,xlimit,ylimit);
                
                if( mCurrentType.equals("VD"))
	   	           imgcache.displayImageBitmap(msgobj._popup._bm, msgobj._imgview, View.INVISIBLE,R.drawable.place_holder,msgobj._pos,playVideoItem); 	   
     	        else
	   	           imgcache.displayImageBitmap(msgobj._popup._bm, msgobj._imgview, View.INVISIBLE,R.drawable.place_holder,msgobj._pos,gotoBlogItem); 	   
     	    }
      	  }
       }
       catch(Exception e){ Log.v("postimg",e.toString()); }
   }
   
   /**
    * Centered preview of one picture or video, with share, download, delete, more and cancel
    * buttons. The layout is chosen by mCurrentType when the popup is built, and show(pos) fills it
    * from the entry lists.
    */
   public class WallpaperPreviewPopup extends CustomPopupWindow
   {
      Button _play;
      Button _share;
      Button _download;
      Button _delete; 
      Button _more; 
      Button _cancel; 
      TextView _itemInfo;
      TextView _itemName;
      
      ClickableImage  _imgview;
      GIFView  _gifview;
      Bitmap _bm;
      
      int _pos;
      BlogItemEntry  _item;

      /**
       * The popup closes before the confirmation opens, anchored on the pressed button.
       */
      View.OnClickListener deleteItem = new View.OnClickListener() 
	  {
	       public void onClick(View v) 
	       {
	          dismiss();
	          deleteItemConfirmation(v,_pos);
	       }
	  };
	      
      View.OnClickListener cancelItem = new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
          dismiss();
        }
      };

      View.OnClickListener blogItem = new View.OnClickListener() 
      {
	           public void onClick(View v) 
	           {
	        	  dismiss();
	    	      // Opens the item's file URL, built from the "pref" prefix and the file name, in
	    	      // a viewer.
	    	      Uri uri = Uri.parse(_item._url);
		          Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		          startActivity(intent);
	           }
      };
      
      View.OnClickListener gifBlogItem = new View.OnClickListener() 
      {
	           public void onClick(View v) 
	           {
	    	      Uri uri = Uri.parse(_item._url);
		          Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		          startActivity(intent);
	           }
      };
      
      View.OnClickListener downloadItem = new View.OnClickListener() 
      {
	       public void onClick(View v) 
	       {
		        // Same download flow as the quick-action menu, using the position stored by show.
		        if( mProgressDialog == null )
		        {
		           mProgressDialog = new ProgressDialog(_context);
		        }
		        if( mProgressDialog != null )
		        {
		               if( item_type.equals("RT") || item_type.equals("VD"))
		               {
		              	   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                   mProgressDialog.setMessage("Downloading, Please Wait");
		                   mProgressDialog.setMax(100);
		                   mProgressDialog.setProgress(0);
		         	    }
		            	mProgressDialog.setCancelable(true);
		            	if( item_type.equals("VD") )
		            	{
		                    BlogItemEntry item = vdLst.get(_pos);
		                    mProgressDialog.setTitle("Download Video");
		            	    VideoDownloader dm = new VideoDownloader();
  		            	    mProgressDialog.show();
		            	    dm.execute(item._url,item._itemnm,item._filesz); 
		            	}
		        		else if( item_type.equals("SS") ) 
		        		{
		        		    mProgressDialog.setIndeterminate(true);
		                    BlogItemEntry item = ssLst.get(_pos);
 		    	            mProgressDialog.setMessage("Download Picture");
 		    	            mProgressDialog.show();
                            imageSaveToPhone(item._url,_pos);
		        		}         	    	
		        }
		   }
       };
                  
       View.OnClickListener shareItem = new View.OnClickListener() 
       {
	       public void onClick(View v) 
	       {
	    	    dismiss();
  	            // Shares with the type in mCurrentType and the id of the item shown.
  	            doShare(mCurrentType,_item._itemid);	    	
	        }
       };
       
       @Override
       public void dismiss()
       {
     	  // The GIF animation thread is stopped before the window closes; _gifview is null for the
     	  // video layout.
     	  if( _gifview != null )	   
     		 _gifview.stopAnimationThread();
     	  super.dismiss();
       }
       
       FFMPopupWindow.OnDismissListener dismissListener = new FFMPopupWindow.OnDismissListener() 
   	   {
		   @Override
		   public void onDismiss() 
		   {
			  // Recycles the preview bitmap made by show or displayPopupImage once the window is
			  // gone.
			  if( _bm != null )
				 _bm.recycle();		               
			  if( _gifview != null )	   
	     		 _gifview.stopAnimationThread();
		   }
	   };     

	   private final View root;
	   private final Context context;
	   private final LayoutInflater inflater;

       public WallpaperPreviewPopup(View anchor)
       {
		   super(anchor);
	       context = anchor.getContext();
		   inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           // The video layout has no animation view, so _gifview stays null for videos.
           if( mCurrentType.equals("VD"))
           {
		       root = (ViewGroup) inflater.inflate(R.layout.ffm_video_popup, null);
           }
           else
           {
               root = (ViewGroup) inflater.inflate(R.layout.ffm_photo_popup, null);
           } 
		   setContentView(root);
	
	       _itemInfo = (TextView)root.findViewById(R.id.itemInfo);
	       _itemName = (TextView)root.findViewById(R.id.itemName);

	       _share = (Button)root.findViewById(R.id.shareButton);
	       _download = (Button)root.findViewById(R.id.downloadButton);
	       _delete = (Button)root.findViewById(R.id.deleteButton);
	       _more = (Button)root.findViewById(R.id.moreButton);
	       _cancel = (Button)root.findViewById(R.id.cancelButton);
         
	       _share.setOnClickListener(shareItem);
	       _download.setOnClickListener(downloadItem);
	       _delete.setOnClickListener(deleteItem);
	       _more.setOnClickListener(gotoBlogItem);
	       _cancel.setOnClickListener(cancelItem);
         
           if( mCurrentType.equals("VD"))
           {
               _imgview = (ClickableImage)root.findViewById(R.id.videoImage);
           }
           else
           {
               _imgview = (ClickableImage)root.findViewById(R.id.photoImage);
               _gifview =(GIFView)root.findViewById(R.id.photoAnimation);
   	    	   _gifview.setOnClickListener(gifBlogItem);
           } 

   	    	   setOnDismissListener(dismissListener);
      }
      
      public View getRoot() 
      {
		   return root;
      }
      
      public void show(int pos)
      {
    	  // Only "SS" and "VD" set the item; a position outside its list returns before anything
    	  // is shown.
    	  _pos = pos;
          if( item_type.equals("SS") )
          {  
        	  	if( pos < 0 || ssLst == null || pos >= ssLst.size() )
        	  		return;
        	  	mItem = ssLst.get(_pos);
            	_item = ssLst.get(_pos);
          }
          if( item_type.equals("VD") )
          {
           	   if( pos < 0 || vdLst == null || pos >= vdLst.size() )
        	  		return;
        	   mItem = vdLst.get(_pos);
               _item = vdLst.get(_pos);
          }
          preShow();
      	  // Recorded so that delete from this popup sends the shown item's id.
      	  selectedItemID = mItem._itemid;
          String s = mItem._filenm;
        	 
	      int[] location = new int[2];
		  anchor.getLocationOnScreen(location);

		  Rect anchorRect =
				  new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
						+ anchor.getHeight());

		  root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				  										  ViewGroup.LayoutParams.WRAP_CONTENT));
          
		  root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		  int rootHeight = root.getMeasuredHeight();
		  int rootWidth = root.getMeasuredWidth();
		  
		  // The popup is centered on the screen rather than at the anchor: a 480-pixel-wide screen
		  // and a 300-pixel popup give x = 90. The anchor only chooses a left or right animation.
		  int xPos = (FFMImgCache.screenWidth - rootWidth) / 2;
		  int yPos = (FFMImgCache.screenHeight - rootHeight) / 2;

		  if (anchorRect.left < FFMImgCache.screenWidth / 2) {
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		  }
		  else {
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		  } 
          window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		   	    
          // Pictures show the full file URL; videos show their thumbnail.
          String imgkey = _item._url;
          if( item_type.equals("VD") )
           	   imgkey = _item._thumb;
          // When the image is not cached, the download starts and the wheel is shown. 50 ms later
          // it is animated only while the scale type is still CENTER_INSIDE, since
          // displayPopupImage switches to FIT_CENTER once the image arrives.
          if( !imgcache.containsKey(imgkey) )
          {
	         popupImageDownloader(_imgview,imgkey,_pos,this);
	         _imgview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	         _imgview.setImageResource(R.drawable.wheel_anim48);
	         _imgview.postDelayed(new Runnable() 
	         {
	             public void run() 
	             {
	                ImageView.ScaleType tp = _imgview.getScaleType();
	                if( tp ==  ImageView.ScaleType.CENTER_INSIDE )
	                {
	                   final AnimationDrawable  frameAnimation=(AnimationDrawable)_imgview.getDrawable();
	                   frameAnimation.start();             
	                }
	             }
	         }, 50);
           }
           else 
           {
               // Cached images are shown at once, in the same way as displayPopupImage.
               int xlimit = (int)(300*FFMImgCache.scale+.5f); 	
               int ylimit = (int)(300*FFMImgCache.scale+.5f);

        	   boolean isAnimation = ffmutil.isAnimation(imgkey);
             	    
        	   if( isAnimation )
        	   {
        		   _imgview.setVisibility(View.GONE);
      	    	   _gifview.setVisibility(View.VISIBLE);
   	               byte[] imgfile = imgcache.getData(imgkey);
   	               _gifview.setData(imgfile);
        	   }
        	   else
        	   {
        	   	
	               _imgview.setScaleType(ImageView.ScaleType.FIT_CENTER); 
                    _bm = imgcache.generateBitmap(imgkey,xlimit,ylimit);
                    if( mCurrentType.equals("VD"))
	   	            imgcache.displayImageBitmap(_bm, _imgview, View.INVISIBLE,R.drawable.place_holder,_pos,playVideoItem); 	   
                    else
	   	            imgcache.displayImageBitmap(_bm, _imgview, View.INVISIBLE,R.drawable.place_holder,_pos,gotoBlogItem); 	   
        	   } 
           }
           if( _item._itemnm != null )
                _itemName.setText(_item._itemnm);	            
            
            if( _item._filesz != null )
	           _itemInfo.setText(_item._filesz);	            

      }

   }
   
   public  void doShare(String itemtype, String itemid)
   {
	   	// Type code 2 is the default, 3 for "SS" and 4 for "VD"; nothing happens until an album
	   	// reply has supplied bloghost.
	   	int shareType = 2;	   
		if( itemtype.equals("VD") )
			shareType = 4;
		else if( itemtype.equals("SS") ) 
			shareType = 3;
	    	
		String shareHost = bloghost;
		if( shareHost != null )
		{
			shareHost = shareHost.replace("http","ffmsms");
     		String url = shareHost+"iui/wShare.php?i="+itemid+"&s="+String.valueOf(shareType);
     		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(i);
		}

   }
   
   public static String makePixFilename(CharSequence title,String extension)
   {
		// The images folder is created if needed; if it is still not a directory, files go to the
		// card root instead.
		String parentdir = "/mnt/sdcard/media/images";
		File parentDirFile = new File(parentdir);
		parentDirFile.mkdirs();
		if(!parentDirFile.isDirectory()){
		    parentdir = "/sdcard";
		}
		 
		String filename = "";
	
		// Only letters and digits of the title survive, and only letters, digits and dots of the
		// extension: "my pic!" with ".jpg" becomes "mypic.jpg".
		for(int i=0; i< title.length(); i++){
			if(Character.isLetterOrDigit(title.charAt(i))){
			   	filename += title.charAt(i);
		    }
		}
		String ext = "";
		if( extension != null )
		{
			for(int i=0; i< extension.length(); i++){
				char c = extension.charAt(i);
				if(Character.isLetterOrDigit(c) || c == '.'){
				   	ext += c;
			    }
			}
		}
		extension = ext;
		String testPath,path = null;
		// Take the first name that cannot be opened, i.e. does not exist yet
		for( int i=0; i<100; i++ )
		{
		  // Tries "mypic.jpg", then "mypic1.jpg" up to "mypic99.jpg". A name that cannot be opened
		  // for reading counts as free; if all 100 exist, null is returned.
		  if( i > 0 )
			  testPath = parentdir + "/"+ filename + i + extension;
		  else  
			  testPath = parentdir + "/"+ filename + extension;
	
		  try{
			  new RandomAccessFile(new File(testPath), "r").close();
			  continue;
		  }  
		  catch (Exception e) {
			  path = testPath;
			  break;
		  }
		}
							 
		return path;
	}
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }
}
