/*
 * Wraps HTTP and media work for an Android app. Form-encoded GET and POST requests send the
 * caller's cookie plus a shared time value, and any time= found in a Set-Cookie reply becomes the
 * value sent on later requests. uploadMedia sends a media item as a multipart POST whose byte
 * length is counted before writing; items of type "3" are first shrunk to fit 960x960.
 * buildImageUriList records the MediaStore images that exist now in photoList, and getnewPhoto and
 * cleanUpExtraImage later compare a fresh query against that record. Other helpers write and read
 * byte arrays in the cache dir, the external Pictures folder or a MediaStore file path, and put a
 * banner ad in a layout.
 */
package com.RalsaRio;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import com.RalsaRio.gallery.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;

public class FFMHttpUtil {
	/**
	 * Methods that call managedQuery or stopManagingCursor cast this to Activity, so it must be an
	 * Activity for them; upload and the resize step only use its content resolver.
	 */
	Context _context;
	/**
	 * Shared by every instance and by the static request path: each request sends it as time=, and
	 * a reply carrying time= replaces it. Empty means no time is known yet, so the header ends in
	 * "time=".
	 */
	public static String cookieTime = "";
	public static boolean cameraExtraOutput = true;
	/**
	 * Chunk size for every read and write loop here; it is public and not final, so changing it
	 * affects all of them.
	 */
	public static int MAXBUFSIZE  =  4096;
	public static final String[] colornames = new String[]{
		"sky", "aqua", "lime", "pine", "snow", "cream",
		"gold", "olive", "silver", "orchid", "barbie", "coral"
	};
	
	
	/**
	 * Column 0 is the file path and column 1 the title; uriTotitle and uriTofilename read by these
	 * indices, so the order matters.
	 */
	private static final String[]  projection = new String[] {      
		MediaColumns.DATA,
		MediaColumns.TITLE,
	};  
	
	public static ArrayList<String>	photoList  = new ArrayList<String>(); 
	
	/**
	 * Set true only for blocking calls to the instance ffmHttpRequest, and set back to false when
	 * that call ends.
	 */
	public Boolean fetchFlag = false;
	
	public FFMHttpUtil(Context context){
		_context = context;
	}
	
	/**
	 * Adds a banner to the LinearLayout with id ffmAdLayout. A null WebViewDatabase makes it
	 * return early. Any exception, such as a missing layout, is swallowed, so the activity goes on
	 * without an ad.
	 */
	public static void adinsert(Activity activity){
               try{
		WebViewDatabase instance = WebViewDatabase.getInstance(activity);
		if (instance == null)
			return;

		String id = activity.getResources().getString(R.string.ffm_admob_unitid);
		AdView adView = new AdView(activity, AdSize.BANNER, id);
		LinearLayout mainlayout = (LinearLayout)activity.findViewById(R.id.ffmAdLayout);
		mainlayout.addView(adView);
	
		// Initiate a generic request to load it with an ad
		AdRequest adreq = new AdRequest();
		adView.loadAd(adreq);
                }catch (Exception e){}
	}

	String ffmHttpRequestGET(String serverUrl, String cookiestr, Hashtable<String, String> params, Boolean blocking){
		return ffmHttpRequest(serverUrl, "GET", cookiestr, params, blocking);	
	}
		
	/**
	 * This four-argument overload sends POST. Do not confuse it with the static ffmHttpRequest,
	 * whose last argument is a String method name.
	 */
	String ffmHttpRequest(String serverUrl, String cookiestr, Hashtable<String, String> params, Boolean blocking){
		return ffmHttpRequest(serverUrl, "POST", cookiestr, params, blocking);
	}

	/**
	 * Builds key=value& pairs, each value URL-encoded as UTF-8 and followed by a trailing &; for
	 * example {a:"x y"} gives "a=x+y&". params must not be null, because its keys are walked for
	 * GET as well. Returns the reply text, or null if any exception occurs before the body is
	 * read.
	 */
	String ffmHttpRequest(String serverUrl, String reqtype, String cookiestr, Hashtable<String, String> params, Boolean blocking){
		HttpURLConnection con;
		String ret = null;
		URL url ;

		try{
			// fetchFlag stays true for the whole request. Every exception is caught below, so it
			// is always reset after the catches.
			if(blocking)
				fetchFlag = true;
			
			// For example, cookiestr "sid=1" with cookieTime "77" sends "sid=1;time=77".
			String cookieStrTime = cookiestr + ";time=" + cookieTime;
			url = new URL(serverUrl);
			con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); 
			con.setRequestMethod(reqtype);
			con.setRequestProperty("Connection","Keep-Alive");
			con.setRequestProperty("Cookie", cookieStrTime);
			String postString = "";
			{
				// Pairs follow the Hashtable's key order, not insertion order.
				Set keys = params.keySet();
				Enumeration enu = Collections.enumeration(keys);
				while( enu.hasMoreElements() ){
					String key = enu.nextElement().toString();
					String val = params.get(key);
					postString += key + "=" + URLEncoder.encode(val, "UTF-8") + "&"; 
				}
				
			}
			// Values are URL-encoded to ASCII, so the byte length matches the char count. Only
			// POST sends them as a body: writing one would turn a GET into a POST.
			if(reqtype.equals("POST")){
				con.setRequestProperty("Content-Length",Integer.toString(postString.getBytes().length));
				con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
				DataOutputStream dos =new DataOutputStream(con.getOutputStream());
				dos.writeBytes(postString);
				dos.flush();	
				dos.close();
			}
			
			// For error statuses such as 404, getInputStream throws an IOException, so those
			// requests return null.
			BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer response = new StringBuffer();
			String line;
			// readLine drops line endings and a \r is appended after each line, so a body "a\nb"
			// comes back as "a\rb\r".
			while((line = rd.readLine()) != null){
				response.append(line);
				response.append('\r');
			}
			rd.close();
			ret = response.toString();
			String cookies = con.getHeaderField("set-cookie");
			if ( !TextUtils.isEmpty(cookies)){
				// This takes the text after "time=" up to the next "; ". For example, "time=1234;
				// path=/" gives "1234". A cookie without "time=" leaves the stored time alone. If
				// there is no "; " after it the substring throws; the generic catch logs it, and
				// ret is already set so the response is still returned.
				int posTime = cookies.indexOf("time=");
				int posTimeEnd = cookies.indexOf("; ", posTime);
				if(posTime >= 0)
					cookieTime = cookies.substring(posTime+5 , posTimeEnd);
				// A server that expires the cookie sends "deleted", and this resets the stored
				// time to empty.
				if(cookieTime.equals("deleted"))
					cookieTime = "";
			}	
		}catch(MalformedURLException me){
			Log.v("MalformedURLException", me.toString());
		}
		catch(IOException ie){
			Log.v("IOException", ie.toString());		
		}catch(Exception e){
			Log.v("Exception", e.toString());			
		}
		
		if(blocking)
			fetchFlag = false;
		
		return ret;
	}

	/**
	 * Passes null params, which is fine here because the static version reads params only for
	 * POST. These static methods lock on the class, so they run one at a time. The instance
	 * methods take no lock, yet they share cookieTime.
	 */
	public static synchronized String ffmHttpGet(String serverUrl, String cookiestr){
		return ffmHttpRequest(serverUrl, cookiestr, null, "GET");
	}

	public static synchronized String ffmHttpPost(String serverUrl, String cookiestr, Hashtable<String, String> params){
		return ffmHttpRequest(serverUrl, cookiestr, params, "POST");  
	}

	/**
	 * Unlike the instance version, this treats a null cookiestr as empty. Any reqType other than
	 * "POST" sends no body and keeps HttpURLConnection's default GET method.
	 */
	public static synchronized String ffmHttpRequest(String serverUrl, String cookiestr, Hashtable<String, String> params, String reqType){
		HttpURLConnection con;
		String ret = null;
		URL url ;
		
		try{
			if(cookiestr == null)
				cookiestr = "";
			String cookieStrTime = cookiestr + ";time=" + cookieTime;
			url = new URL(serverUrl);
			con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); 
			con.setRequestProperty("Connection","Keep-Alive");
			con.setRequestProperty("Cookie", cookieStrTime);
			if(reqType.equals("POST")){ 
				con.setRequestMethod("POST");
				String postString = "";
			{
				Set keys = params.keySet();
				Enumeration enu = Collections.enumeration(keys);
					while( enu.hasMoreElements() ){
						String key = enu.nextElement().toString();
						String val = params.get(key);
						postString += key + "=" + URLEncoder.encode(val, "UTF-8") + "&"; 
					}
				}
				con.setRequestProperty("Content-Length",Integer.toString(postString.getBytes().length));
				con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					
				DataOutputStream dos =new DataOutputStream(con.getOutputStream());
				dos.writeBytes(postString);
				dos.flush();	
				dos.close();
			}
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer response = new StringBuffer();
			String line;
			while((line = rd.readLine()) != null){
				response.append(line);
				response.append('\r');
			}
			rd.close();
			ret = response.toString();
			String cookies = con.getHeaderField("set-cookie");
			// Parses time= the same way as the instance version: the text after "time=" up to the
			// next "; " becomes cookieTime, and "deleted" clears it.
			if ( !TextUtils.isEmpty(cookies)){
				int posTime = cookies.indexOf("time=");
				int posTimeEnd = cookies.indexOf("; ", posTime);
				if(posTime >= 0)
					cookieTime = cookies.substring(posTime+5 , posTimeEnd);
				if(cookieTime.equals("deleted"))
					cookieTime = "";
			}	
		}catch(MalformedURLException me){
			Log.v("MalformedURLException", me.toString());
		}
		catch(IOException ie){
			Log.v("IOException", ie.toString());		
		}catch(Exception e){
			Log.v("Exception", e.toString());			
		}

		return ret;
	}

	/**
	 * Returns the server's "item" number only when the JSON "status", trimmed, is "OK". Otherwise
	 * it returns null, as it does for a null uri or any exception, such as a null albumId.
	 */
	public Integer uploadMedia(String shareCategory, Integer albumId, String type, String host, Uri uri , String cookies, boolean isPrivate, boolean isRecording){
		Integer itemId = null;
		if( uri != null ){
			String json = null;
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			try{  
				parameters.put("i_cat", shareCategory);
				// For example, albumId 12 sends album "u12".
				parameters.put("album", "u"+albumId.toString());
				parameters.put("type", type);
				// Falls back to the bare file name when MediaStore gives no title.
				String newTitle = uriTotitle(uri);
				if( newTitle == null){
					newTitle = uriTofilename(uri, false);
				}  
				parameters.put("itemname", newTitle);
				if( isPrivate )
					parameters.put("setting", "PRIVATE"); 
				else	
					parameters.put("setting", "PUBLIC");
				parameters.put("uri", uri.toString());
				if(isRecording){
					parameters.put("r", "1");
				}

				host += "blog/uploadIphoneV.php";				
		
				json = upload(host, type, parameters, uri, cookies);
				System.gc();
	
				if(json != null){
					try{
						JSONObject jobj = new JSONObject(json);
						String status = jobj.getString("status");
						if(status.trim().equals("OK")){
							itemId = jobj.getInt("item");
						}
					}catch(Exception e){
						Log.v("Exception", e.toString());					
					}
				}
			}catch(Exception e){
				Log.v("upload media exception", e.toString());
			}
		}
		return itemId;
	}
	
	/**
	 * Returns the TITLE of the first row, or null when there is no cursor or no row.
	 */
	private String uriTotitle(Uri theUri){
		String title = null;
		Cursor cursor = ((Activity) _context).managedQuery(theUri, projection, null, null, null);  
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				title = cursor.getString(1);  
			}
		}
		return title;
	}
	
	/**
	 * Gets the MIME type from the extension and requires "gif" past index 0; for example "a.gif"
	 * maps to "image/gif", where "gif" is at index 6, so it returns true.
	 */
	public boolean isAnimation(String uriStr){
		if( uriStr == null )
			return false;
		
		String mime = mimeTypeFromFile(uriStr);
		if( mime == null )
			return false;
	
		if(mime.indexOf("gif") > 0 )
			return true;
		else
			return false;	
			
	      
	}
	public boolean isAnimation(Uri theUri){
		if(theUri == null)
			return false;
		// Looks up the file name through MediaStore, then applies the same gif test as the String
		// version.
		String mFilename = uriTofilename(theUri, false);
		if( mFilename == null ) 
			return false;
		
		String mime = mimeTypeFromFile(mFilename);
		if( mime == null )
			return false;
		if(mime.indexOf("gif") > 0 )
			return true;
		else
			return false;
	}
	
	/**
	 * With withpath true it returns the stored path as it is. Otherwise it returns the text after
	 * the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg", while a path whose only '/' is at index
	 * 0 gives null.
	 */
	public String uriTofilename(Uri theUri, boolean withpath){
		String mFilename = null;
		Cursor cursor = ((Activity) _context).managedQuery(theUri, projection, null, null, null);  
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				if(withpath){
					mFilename = cursor.getString(0);
				}else{
					mFilename = cursor.getString(0);
					int index = mFilename.lastIndexOf("/");
			
					if (index > 0)
						mFilename = mFilename.substring(index+1);
					else
						mFilename = null;
				}
			}
		}
		return mFilename;
	}
		
	/**
	 * Sends one file part named "file" followed by one part for each parameter. It returns the
	 * reply text with \r after each line, or null on any failure.
	 */
	public String upload(String serverUrl, String type, Hashtable<String, String> params, Uri uri, String cookies){
		String json = null;
		try{
			HttpURLConnection con;
			String boundary = "*****************************************";
			String newLine = "\r\n";
			URL url = new URL(serverUrl);
			InputStream fis=null;
			Integer filesize = 0;
			byte[] filebuf = null;
			
			// Type "3" uploads re-encoded bytes of the image, sized to fit 960x960. A null or
			// empty result returns null before any connection is opened.
			if(type != null && type.equals("3")){
				System.gc();
				filebuf = getResizedImage(uri, 960, 960);
				
				if( filebuf == null )
					return null;
				filesize = filebuf.length;
				if( filesize <= 0)
					return null;
			}
			else{
				// available() may tell less than the whole content, so the bytes are counted
				// and the stream is opened again for the upload.
				fis = _context.getContentResolver().openInputStream(uri);
				byte[] countbuf = new byte[MAXBUFSIZE];
				for(int n; (n = fis.read(countbuf)) > 0; )
					filesize += n;
				fis.close();
				fis = _context.getContentResolver().openInputStream(uri);
			}
	
			String filename = uriTofilename(uri, false);
			con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection","Keep-Alive");
			// The cookie is sent exactly as given, without the time= value that the request
			// methods add.
			con.setRequestProperty("Cookie", cookies);
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			// The body length is built up from the file size plus each boundary and header string.
			// writeBytes emits one byte per char, so String.length() is the byte count of the
			// ASCII parts; the file name and the parameters go out as UTF-8 and count as such.
			String tmpstr = "--" + boundary + newLine;
			// filesize must equal the bytes streamed below. For non-"3" types it is the count
			// above, so the stream has to deliver that many bytes again.
			int strlen = filesize + tmpstr.length();
			
			tmpstr = "Content-Disposition: form-data; name=\"file\";filename=\"" + filename + "\"" + newLine + newLine;
			strlen += tmpstr.getBytes("UTF-8").length;
		
			// This counts the newline and closing boundary written after the file data.
			tmpstr = newLine + "--" + boundary + "--" + newLine;
			strlen += tmpstr.length();
			{
				Set keysforlength = params.keySet(); 
				Enumeration enuForLength = Collections.enumeration(keysforlength);
				while( enuForLength.hasMoreElements() ){
					String keyl = enuForLength.nextElement().toString();
					String vall = params.get(keyl);
					tmpstr = "--" + boundary + newLine;
					strlen += tmpstr.length();
					// This has the same layout as the writes below for each parameter:
					// header, blank line, value, newline and a closing boundary. Both loops walk
					// the same Hashtable, so the totals match.
					tmpstr = "Content-Disposition: form-data;name=\"" + keyl + "\"" + newLine + newLine + vall + newLine + "--" + boundary + "--" + newLine;
					strlen += tmpstr.getBytes("UTF-8").length;
				}
			}
			
			
			// The connection will carry exactly strlen bytes, so strlen must equal every byte
			// written below. Each string summed above mirrors one write below, so change them
			// in pairs.
			con.setFixedLengthStreamingMode(strlen);
			
			DataOutputStream dos =new DataOutputStream(con.getOutputStream());
			
			// Each write must match its counted string byte for byte. The header here is the same
			// text as the one counted for the file name, built by concatenation instead of as one
			// literal.
			dos.writeBytes("--" + boundary + newLine);
			dos.write(("Content-Disposition: form-data; name=\"" + "file" + "\"" + ";" + "filename=\"" + filename + "\"" + newLine+ newLine).getBytes("UTF-8"));
			
			if(type != null && type.equals("3")){
				int bufferSize;
				bufferSize = MAXBUFSIZE;
				int pos = 0;
				// Writes in chunks of MAXBUFSIZE and shortens only the last chunk; for example,
				// 10000 bytes go out as 4096, 4096 and 1808.
				for( ; pos < filebuf.length; pos += bufferSize){
					if(pos + MAXBUFSIZE > filebuf.length)
						bufferSize = filebuf.length - pos;
					dos.write(filebuf, pos, bufferSize);						
				}
			}
			else{
				Integer bufferSize = MAXBUFSIZE;
				byte[] buffer = new byte[bufferSize];
				
				// Copies the reopened stream until read returns 0 or -1, flushing after each
				// chunk.
				Integer bytesRead = fis.read(buffer, 0, bufferSize);
				
				while(bytesRead > 0){
					dos.write(buffer, 0, bytesRead);
					dos.flush();
					bytesRead = fis.read(buffer, 0, bufferSize);
				}
				fis.close();
			}

			dos.writeBytes(newLine);
			// The file part gets its own closing boundary, and each parameter part below opens and
			// closes its own boundary as well; the length count mirrors this layout.
			dos.writeBytes("--" + boundary + "--" + newLine);
	
			{
				Set keys = params.keySet();
				Enumeration enu = Collections.enumeration(keys);
				while( enu.hasMoreElements() ){
					String key = enu.nextElement().toString();
					String val = params.get(key);
					dos.writeBytes("--" + boundary + newLine);
					// The header and value go out as UTF-8 to match the UTF-8 count taken for them
					// earlier.
					dos.write(("Content-Disposition: form-data;name=\"" + key + "\"" + newLine + newLine + val).getBytes("UTF-8"));
					dos.writeBytes(newLine);
					dos.writeBytes("--" + boundary + "--" + newLine);		
				}
			}
			
			dos.flush();
			dos.close();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer response = new StringBuffer();
			String line;
			while((line = rd.readLine()) != null){
				response.append(line);
				response.append('\r');
			}
			json = response.toString();
			rd.close();
		}catch(MalformedURLException me){
			Log.v("MalformedURLException", me.toString());
		}
		catch(IOException ie){
			Log.v("IOException", ie.toString());
		}catch(Exception e){
			Log.v("Exception", e.toString());			
		}
		return json;
	}

	/**
	 * When MimeTypeMap finds no extension, the text after the last dot is used instead. A name
	 * with no dot leaves the extension empty, and an extension with no mapping makes the lookup
	 * return null.
	 */
	public String mimeTypeFromFile(String filename){
		if(filename == null)
			return null;
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filename);
		if(TextUtils.isEmpty(fileExtension)){
			int dot = filename.lastIndexOf('.');
			if(dot >= 0){
				fileExtension = filename.substring(dot+1);
			}
		}

		String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

		return mimeType;
	}

	/**
	 * Sets the static flag that all instances share.
	 */
	public static void setCameraExtraOutput(boolean flag){
		cameraExtraOutput = flag;
	}
	
	
	public Cursor getCursor(){
		// Only _ID is looked up by name in the callers; the second entry is the content URI
		// wrapped in quotes.
		final String[] IMG_PROJECTION = { BaseColumns._ID, "\"" + MediaStore.Images.Media.getContentUri("external") + "\""};
		// Rows are sorted by _ID descending, so the scans below meet the newest images first.
		// managedQuery already has the activity manage the cursor, once.
		Cursor cur = ((Activity)_context).managedQuery(MediaStore.Images.Media.getContentUri("external"), IMG_PROJECTION, null, null, ImageColumns._ID + " DESC");
		return cur;
	}
	
	/**
	 * Call this first to record the current images; getnewPhoto and cleanUpExtraImage treat any
	 * image missing from photoList as new. Entries go in newest first because of the cursor's sort
	 * order.
	 */
	public void buildImageUriList(){
		Cursor cur = getCursor();
		int nameCol = cur.getColumnIndex(ImageColumns._ID);
		String name;
		if (cur.moveToFirst()) {
			while (true) {
				name = cur.getString(nameCol);
				if (name != null) {
					name = MediaStore.Images.Media.getContentUri("external") + "/" + name;
					photoList.add(name);
				}
				if (!cur.moveToNext())
					break;
			}
		}
		
	}

	/**
	 * Returns true for a null uri without querying, and false when the image count equals the size
	 * of photoList. Otherwise it deletes the newest image that is neither in photoList nor equal
	 * to theUri. For example, with ids 1–3 recorded, ids 1–5 present and theUri pointing to 5, it
	 * deletes 4.
	 */
	public boolean cleanUpExtraImage(Uri theUri){
		boolean removed = false;
		String name = null;
		if( theUri == null )
			return true;
	
		Cursor cur = getCursor();
		if(cur.getCount() == photoList.size())  // no more to remove, same size
			return false;
		
		int nameCol = cur.getColumnIndex(ImageColumns._ID);
		
		boolean findit = false;
		if (cur.moveToFirst()){

			while(true){
				name = cur.getString(nameCol);
				if (name != null){
					name = MediaStore.Images.Media.getContentUri("external") + "/" + name;
					int possibleIndex = photoList.indexOf(name);
					if( possibleIndex == -1 && ! theUri.toString().equals(name)){
						findit = true;
						break;
					}
				}
				if (!cur.moveToNext()){
					break;
				}
			}	
		}
		
		if (findit && name != null)  {
			_context.getContentResolver().delete(Uri.parse(name),null, null);
			removed = true;
		}
		return removed;
	}
	
	/**
	 * Returns the newest image missing from photoList, or null. For example, with {1,2,3} recorded
	 * and the cursor giving 5,4,3,2,1, it returns ".../5". Equal counts return null without any
	 * scan.
	 */
	public Uri getnewPhoto(){
		Uri theUri = null;
		String name = null;
		
		Cursor cur = getCursor();
		if( cur.getCount() == photoList.size()) // no new photo, same size
			return null;		
			
		int nameCol = cur.getColumnIndex(ImageColumns._ID);
		
		boolean findit = false;
		if (cur.moveToFirst()){

			while(true){
				name = cur.getString(nameCol);
				if (name != null){
					name = MediaStore.Images.Media.getContentUri("external") + "/" + name;
					int possibleIndex = photoList.indexOf(name);
					if( possibleIndex == -1){
						findit = true;
						break;
					}
				}
				if (!cur.moveToNext()){
					break;
				}
			}
		}
		// A managed cursor is requeried when the activity restarts, so it leaves the activity's
		// care before it is closed.
		((Activity)_context).stopManagingCursor(cur);
		cur.close();
		if (findit && name != null)  {
			theUri = Uri.parse(name);
		}
				
		return theUri;
	}
		

	/**
	 * Reads the size first without decoding pixels, then picks a power-of-two subsample, then
	 * scales to fit the box and encodes a JPEG at quality 50. A picture that already fits comes
	 * back as its original bytes, not re-encoded.
	 */
	protected byte[] getResizedImage(Uri theUri, int xlimit, int ylimit) { 
		InputStream is = null;
		if (theUri == null)
			return null;
	
		// A zero xlimit sets both limits to 960.
		if( xlimit == 0 ){
			xlimit = 960;
			ylimit = 960;
		}
					
			
		int mWidth, mHeight;
		try{
			is = _context.getContentResolver().openInputStream(theUri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// If the bounds cannot be read, BitmapFactory leaves the width and height at -1, which
			// fits the test below, so the raw bytes are returned.
			BitmapFactory.decodeStream(is, null, opt);
			mWidth = opt.outWidth;
			mHeight = opt.outHeight;
		}
		catch (FileNotFoundException error) {
			Log.e("FileNotFoundException", "IOException caught while opening stream", error);
			return null;
		}
		finally {
			try {
				if (is != null)
					is.close();
			}
			catch (IOException error) {
				Log.e("IOException", "IOException caught while closing stream", error);
			}
		}
			
		int scaleFactor = 1;
		// Doubles the factor until both sides fit, tested against xlimit. For example, 3000x2000
		// with a limit of 960 gives 1500x1000 at factor 2, then 750x500 at factor 4, so the factor
		// is 4.
		while (true) {
			if (((mWidth / scaleFactor) <= xlimit) && ((mHeight / scaleFactor) <= xlimit))
				break;
			scaleFactor *= 2;
		}
			
		if(scaleFactor == 1){
			ByteArrayOutputStream baos = null;
			byte[] buffer = new byte[256];
			int len;
			try{
				baos = new ByteArrayOutputStream();
				is = _context.getContentResolver().openInputStream(theUri);
			
				len = is.read(buffer);
				// Copies until read returns -1; a read of zero bytes just loops again.
				while (len >= 0) {
					baos.write(buffer, 0, len);
					len = is.read(buffer);
				}
			}catch (IOException error) {
				return null;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException error) {
						Log.e("upload image", "Failed to close stream", error);
					}
				}
			}
			return (baos == null) ? null : baos.toByteArray();
		}
	
		ByteArrayOutputStream os = null;
		Bitmap b;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleFactor;
			is = _context.getContentResolver().openInputStream(theUri);
			if (is != null){
				try{
					b = BitmapFactory.decodeStream(is, null, options);
		
					if (b != null) {
						// The larger ratio decides the scale, which keeps the aspect ratio. For
						// 3000x2000 in 960x960 the ratios are 3.125 and about 2.083, so the result
						// is 960x640, with 0.5 added to round.
						float scaleX = (float) mWidth / xlimit;
						float scaleY = (float) mHeight / ylimit;
						float scale = (scaleX > scaleY) ? scaleX : scaleY;
						mWidth = (int) ((mWidth / scale) + 0.5f);
						mHeight = (int) ((mHeight / scale) + 0.5f);
						b = Bitmap.createScaledBitmap(b, mWidth,mHeight, false);
		
						if (b != null) {
							os = new ByteArrayOutputStream();
							b.compress(Bitmap.CompressFormat.JPEG, 50, os);
							b.recycle();
						}
					}
				}catch(OutOfMemoryError ome){
					Log.w("upload image",
							"getResizedImageData - image too big (OutOfMemoryError), will try "
									+ " with smaller scale factor, cur scale factor: "
									+ scaleFactor);
				}
				return (os == null) ? null : os.toByteArray();
			}
		}
		catch (FileNotFoundException error) {
			Log.v("upload image", error.toString()); 
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException error) {
					Log.v("upload image", error.toString()); 
				}
			}
		}
		return null;
	}

	/**
	 * Writes the buffer under the app cache dir and returns only the file name, which
	 * loadFileFromPhone accepts. An empty buffer, an empty name or a write error returns null.
	 */
	public static String saveFileToPhone(Context context, byte[] filebuf, String filename){
		String path = null;
		File dir = context.getCacheDir();
		if (dir.isDirectory() && filebuf != null && filebuf.length>0 && filename != null && filename.length() != 0){
			try{
				File file = new File(dir, filename);
				FileOutputStream fileOutput = new FileOutputStream(file);
				int bufferSize = MAXBUFSIZE;
				int pos = 0;
				for( ; pos < filebuf.length; pos += bufferSize){
					if(pos + MAXBUFSIZE > filebuf.length)
						bufferSize = filebuf.length - pos;
					fileOutput.write(filebuf, pos, bufferSize);			
				}
				fileOutput.close();
				path = filename;
			} catch (Exception ioe) { 
				Log.v("File IO Error", ioe.toString());
			}
		}
		return path;
	}

	/**
	 * Takes a full path. Any exception, including the one from a null buffer, is logged and gives
	 * false.
	 */
	public static boolean saveBufferToPhone(Context context, byte[] filebuf, String path){
		try{
			File file = new File(path);
			FileOutputStream fileOutput = new FileOutputStream(file);
			int bufferSize = MAXBUFSIZE;
			int pos = 0;
			for( ; pos < filebuf.length; pos += bufferSize){
				if(pos + MAXBUFSIZE > filebuf.length)
						bufferSize = filebuf.length - pos;
				fileOutput.write(filebuf, pos, bufferSize);			
			}
			fileOutput.close();
		}catch (Exception ioe) { 
			Log.v("File IO Error", ioe.toString());
			return false;
		}
		return true;
	}


	/**
	 * Sizes the buffer from available(), then reads until available() reports 0 or the buffer is
	 * full. Any exception returns null.
	 */
	public static byte[] loadFileFromPhone(Context context, String filename){
		File file;
		byte[] filebuf = null;
		
		File dir = context.getCacheDir();
		if(dir != null && dir.isDirectory() && filename != null && filename.length() != 0){
			try{
				file = new File(dir, filename);
				FileInputStream fis;
				fis = new FileInputStream(file);
	
				int filesize = fis.available();
				filebuf = new byte[filesize];
				int bytesAvailable = filesize;
				int bufferSize, bytesRead, pos = 0;
				while(bytesAvailable > 0 && pos < filesize){
					bufferSize = Math.min(bytesAvailable, MAXBUFSIZE);
					bytesRead = fis.read(filebuf, pos, bufferSize);
					pos += bytesRead;
					bytesAvailable = fis.available();
				}
	
				fis.close();
			}catch (Exception ioe) { 
				Log.v("File IO Error", ioe.toString());
				filebuf = null;
			}
		}
		return filebuf;
	}

	/**
	 * Overwrites the file at the MediaStore path of uri and returns uri as a string, or null on
	 * any failure.
	 */
	protected String saveImageToPhone(byte[] filebuf, Uri uri){
		String filepath;
		filepath = uriTofilename(uri, true);
		try{
			FileOutputStream fileOutput = new FileOutputStream(filepath);
			int bufferSize = MAXBUFSIZE ;
			int pos = 0;
			for( ; pos < filebuf.length; pos += bufferSize){
				if(pos + MAXBUFSIZE > filebuf.length)
					bufferSize = filebuf.length - pos;
				fileOutput.write(filebuf, pos, bufferSize);			
			}
			fileOutput.close();
		}catch (Exception ioe) { 
		ioe.printStackTrace(); 
			return null;
		}
		return uri.toString();
	}
	
	/**
	 * Takes the extension from the text after the last dot in mime, lowercased, or uses "jpg" if
	 * there is none; "photo.PNG" gives "png", and "image/png" gives "jpg". Without srcname the
	 * name is the current millis plus that extension. The file goes under the external Pictures
	 * folder, and the method returns the full path or null.
	 */
	protected String saveImageToPhone(byte[] filebuf, String srcname, String mime){
		
		if (srcname == null && mime == null)
			return null;

		if (mime == null)
			mime = "jpg";

		int dot = mime.lastIndexOf('.');
		if (dot > 0) 
			mime = mime.substring(dot+1).toLowerCase();
		else
			mime = "jpg";

		String state = Environment.getExternalStorageState();
		String filename ;
		if( srcname != null )
			filename = srcname;
		else
			filename = String.valueOf(System.currentTimeMillis()) + "." + mime;
		
		if (!Environment.MEDIA_MOUNTED.equals(state))
			return null;  
			
		String path = Environment.getExternalStorageDirectory().getPath() + "/Pictures";
		File pathdir = new File(path);
		// mkdirs returns false when the folder already exists, so the isDirectory check decides
		// whether to go on.
		pathdir.mkdirs();
		if(!pathdir.isDirectory())
			return null;

		
		path += "/" + filename;
		try{
			FileOutputStream fileOutput = new FileOutputStream(path);
			int bufferSize = MAXBUFSIZE ;
			int pos = 0;
			for( ; pos < filebuf.length; pos += bufferSize){
				if(pos + MAXBUFSIZE > filebuf.length)
					bufferSize = filebuf.length - pos;
				fileOutput.write(filebuf, pos, bufferSize);			
			}
			fileOutput.close();
		}catch (IOException ioe) { 
			ioe.printStackTrace(); 
			return null;
		}
		
		return path;
	}
	
	/**
	 * Reads one byte at a time through a buffer until -1. It does not close inputStream, so the
	 * caller still owns it.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
		
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while(result != -1) {
			byte b = (byte)result;
			buf.write(b);
			result = bis.read();        
		} 		
		return buf.toByteArray();
	}
}
