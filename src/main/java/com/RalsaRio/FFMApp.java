/*
 * Application subclass that keeps process-wide static state: its own instance, the app version,
 * talk-notification flags and the logged-in User. onCreate sets up the image cache, loads the user
 * from the "RalsaRio" shared preferences and then reads the installed version name. SaveLogin
 * stores a server login reply in those preferences and rebuilds the User from them, while
 * getLoginUser loads the User lazily when none is held. logoutClean clears only the in-memory
 * User, so the stored login remains in preferences.
 */
package com.RalsaRio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.RalsaRio.object.User;

import java.util.Timer;

import org.json.JSONObject;

public class FFMApp extends Application
{
	public static final int SELECT_IMAGE = 2;       /** Used to pick a pic. */
	public static final int SELECT_TONE = 5;       /** for a ringtone. */
	public static final int SELECT_VIDEO = 8;       /** for a video clip. */
    public static FFMApp ffmApp = null;
    /**
     * Fallback version, replaced in init by the installed package's versionName.
     */
    public static String  versionName = "1.21";
    public static boolean isPageAllowTalkPopup = false;
    public static boolean isPageAllowTalkBarNotif = false;
    public static boolean isTalkThreadRunning = false;
    
    static Timer newTalkTimer = null;
    
    public final static String IS_PRESET_INPUT_ADDED = "isPresetInputAdded";
    public final static String IS_USER_ALLOW_TALK_POPUP = "isUserAllowTalkPopup";
    public final static String IS_USER_ALLOW_STATUS_BAR_NOTIF = "isUserAllowStatusBarNotif";
    
    /**
     * Null means no login is loaded; it is set only by setLoginUser(SharedPreferences) and cleared
     * by logoutClean.
     */
    public static User loginUser = null;
    
    public FFMApp(){
    	// Stores the instance in the static field so that static helpers can reach the
    	// Application.
    	FFMApp.ffmApp = this;
    }
    
    public static FFMApp getApplication(){
    	try {
    		return ffmApp;
    	}catch(Exception e){
    		//Ignore
    		Log.v("Exception", e.toString());
    	}
    	return null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
    
    @Override
    public void onCreate()
    {
        
        // If the cache setup or the user load throws, the rest of this block is skipped but init
        // still runs, and getLoginUser can load the user later.
        try {
            FFMImgCache.init(this);
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            
            setLoginUser();
        } catch (Exception e) {
            Log.v("FFMApp", e.toString());
        }
        init();
    }
    
    void init(){
    	try {
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		versionName = pInfo.versionName;
    		
    	} catch (PackageManager.NameNotFoundException e) {
    		// Keeps the built-in default when the package lookup fails.
    		versionName = "1.21";
    	}
    }
    
    public static String getVersionName(){
    	return versionName;
    }
    
    public static String getVersionNameURLAppend(){
    	// With version 1.21, for example, this yields "&v=1.21", ready to follow existing query
    	// parameters.
    	return "&v=" + versionName;
    }
    
    @Override
    public void onTerminate()
    {
        Log.v("FFMApp:onTerminate", "Called");
    }
    
    /**
     * Writes to the same "RalsaRio" preferences that setLoginUser reads; commit() writes
     * synchronously.
     */
    public void setUserPrefBoolean(String key, boolean allowTalk){
    	// For the talk-popup and status-bar keys, the new value reaches loginUser only when
    	// setLoginUser runs again; the User already held is not updated here.
    	SharedPreferences prefs = getSharedPreferences("RalsaRio", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		//set the value for the key
		prefsEditor.putBoolean(key, allowTalk);
		// store the value in persistence
		prefsEditor.commit();
    }
    
    /**
     * The result argument is ignored; the call only marks the preset input as added in
     * preferences.
     */
    public void onPostExecute(String result){
		SharedPreferences prefs = FFMApp.this.getSharedPreferences("RalsaRio", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		//set the value for the key "isPresetInputAdded" to true
		prefsEditor.putBoolean(IS_PRESET_INPUT_ADDED, true);

		// store the value in persistence
		prefsEditor.commit();
	}//End of postExecute
    
    public static void SaveLogin(JSONObject jObject, SharedPreferences prefs)throws Exception{
        
        // getString throws for any missing key among sdir, h, n, blog, tone, pix and video, so the
        // method fails before anything is written.
        String sdir = jObject.getString("sdir");
        String hashCode = jObject.getString("h");
        String uname = jObject.getString("n");
        String blogUrl = jObject.getString("blog");
		String msgUrl = blogUrl;
        // A server-supplied myblog wins; otherwise the value is built from blog, so blog "B/" and
        // sdir "42" give "B/iui/wblog.php?uid=42&".
        if(jObject.has("myblog")){
            msgUrl = jObject.getString("myblog");
        }else {
            msgUrl += "iui/wblog.php?uid="+sdir+"&";
        }
        String toneUrl = jObject.getString("tone");
        String pixUrl = jObject.getString("pix");
        String videoUrl = jObject.getString("video");
            //Persist settings
        SharedPreferences.Editor prefsEditor = prefs.edit();
        //set the value for the key
        prefsEditor.putString("h", hashCode);
        prefsEditor.putString("sdir", sdir);
        prefsEditor.putString("n", uname);
        
        if(blogUrl != null) prefsEditor.putString("blog",blogUrl);
        
        if(msgUrl != null) prefsEditor.putString("myblog",msgUrl);
        
        if(toneUrl != null) prefsEditor.putString("tone",toneUrl);
        
        if(pixUrl != null) prefsEditor.putString("pix",pixUrl);
        
        if(videoUrl != null) prefsEditor.putString("video",videoUrl);
        
        String confirmed = "0";
        // Optional fields get defaults: confirmed is "0" and phone is empty.
        if(jObject.has("confirmed")) confirmed = jObject.getString("confirmed");
        prefsEditor.putString("confirmed",confirmed);
        
        String phone = "";
        if(jObject.has("phone")) phone = jObject.getString("phone");
        prefsEditor.putString("phone",phone);
        
        // store the value in persistence
        prefsEditor.commit();
        // Rebuilds loginUser from the values just committed, so memory and storage agree.
        FFMApp.setLoginUser(prefs);
    }
    
	public static void setLoginUser(SharedPreferences prefs){
		try {
		    User u = new User();
		    
		    String sdir = prefs.getString("sdir",null);
		    String h = prefs.getString("h",null);
		    // Returns without touching loginUser, so any User already held stays in place.
		    if(sdir == null || h == null) return; //New user or logged out
		    
		    u.uid = sdir;
		    u.hash = h;
		    u.unm = prefs.getString("n",null);
		    u.blogUrl = prefs.getString("blog",null);
		    u.pixUrl = prefs.getString("pix",null);
		    u.myblogUrl = prefs.getString("myblog",null);
		    u.toneUrl = prefs.getString("tone",null); //for setting alert
		    u.videoUrl = prefs.getString("video",null);
		    // The cookie string joins id, hash and name; uid "42", hash "ab" and name "x" give
		    // "sdir=42;h=ab;name=x".
		    u.requireCookies = "sdir="+u.uid+";h="+u.hash+";name="+u.unm;
                
		    // Both notification flags default to true when they were never stored.
		    boolean allowTalk = prefs.getBoolean(FFMApp.IS_USER_ALLOW_TALK_POPUP,true);
		    u.allowTalkPopup = allowTalk;
		    boolean allowNotif = prefs.getBoolean(FFMApp.IS_USER_ALLOW_STATUS_BAR_NOTIF,true);
		    u.allowStatusBarNotif= allowNotif;
		    
		    String confirmed = prefs.getString("confirmed","0");
		    u.confirmed= confirmed;
		    
		    String phone = prefs.getString("phone","");
		    u.phone= phone;
		    
		    // The User is published only after every field is filled, so an exception above leaves
		    // the previous User in place.
		    loginUser = u;
		}catch(Exception e){
			Log.v("FFMApp.setLoginUser()Exception", e.toString());
		}
    }
    
    public void setLoginUser(){
    	SharedPreferences prefs = FFMApp.this.getSharedPreferences("RalsaRio", MODE_PRIVATE);
    	if(prefs != null){
    		setLoginUser(prefs);
    	}
    }
    
    public static void logoutClean(){
    	// Preferences still hold sdir and h, so a later getLoginUser reloads the same user.
    	loginUser = null;
    }
    
    public static User getLoginUser(){
    	if(loginUser == null){
    		if(ffmApp != null){
    			ffmApp.setLoginUser();
    		}else{
    		// When no instance has been constructed, a new FFMApp is made here, and its
    		// constructor also stores it in ffmApp.
    		ffmApp = new FFMApp();
    		ffmApp.setLoginUser();
    		}
    	}
    		    	
    	return loginUser;
    }
    
    public static boolean isUserLogin(){
    	// Reports only the in-memory state and, unlike getLoginUser, never loads from preferences.
    	if(loginUser==null) return false;
    	else return true;
    }
    
    public String getMyPhoneNumber(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                     getSystemService(Context.TELEPHONY_SERVICE); 
        // getLine1Number may return null or an empty string when the line number is not available
        // on the device.
        return mTelephonyMgr.getLine1Number();
    }

}
