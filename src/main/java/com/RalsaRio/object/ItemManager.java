/*
 * Sends item requests to the login user's blog server and returns the server's reply text. sendPMM
 * posts the recipient IDs and item identifiers. deleteBlogItem goes through deleteOnBlogServer
 * with type "IT", which issues a GET. Each call takes its base URL and cookies from FFMApp's login
 * user. Any exception is logged and turned into the string "error". The static synchronized
 * methods lock on the class, so these requests run one at a time.
 */
package com.RalsaRio.object;

import android.util.Log;

import com.RalsaRio.FFMApp;
import com.RalsaRio.FFMHttpUtil;

import java.util.Hashtable;

public class ItemManager {
	
	public synchronized static String sendPMM(String toUIDs, String itemID, String itemUID){
		String result = "";
		try{
			User loginUser = FFMApp.getLoginUser();
			
			String urlAction = "api/sendPMMApi.php";
			// A null login user or null blog URL fails inside the try, so the caller gets "error"
			// instead of an exception.
			String url = loginUser.getBlogURL() + urlAction;
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("post", "1");
			param.put("uid", toUIDs);	
			param.put("item", itemID);	
			param.put("d", itemUID);	
			result = FFMHttpUtil.ffmHttpPost(url, loginUser.getRequireCookies(), param);
		}
		catch(Exception e){
			Log.v("Exception", e.toString());
			result = "error";
		}
		
		return result;
	}
	
	public synchronized static String deleteBlogItem(String itemID){
		return deleteOnBlogServer("IT", itemID);
	}
	
	//item: "IT"
	public synchronized static String deleteOnBlogServer(String t, String itemID){
		String result = "";
		try{
			User loginUser = FFMApp.getLoginUser();
			
			// For example, deleteBlogItem("42") requests "api/wDeleteApi.php?t=IT&i=42" relative
			// to the blog URL.
			String urlAction = "api/wDeleteApi.php?t=" + t + "&i=" + itemID;
			String url = loginUser.getBlogURL() + urlAction;
			result = FFMHttpUtil.ffmHttpGet(url, loginUser.getRequireCookies());
		}
		catch(Exception e){
			Log.v("Exception", e.toString());
			result = "error";
		}
		
		return result;
	}
}
