package com.RalsaRio.popup;

public class Log {
	
  // modify the value to switch on/off debugging
  public static final boolean DEBUG = true;

  public static final String LOGTAG = "SMSPopup";

	/**
	 * Messages are logged under the "SMSPopup" tag, and only while DEBUG is true.
	 */
	public static void v(String msg) {
    if (DEBUG)
      android.util.Log.v(LOGTAG, msg);
  }
  
	public static void e(String msg) {
  	if (DEBUG)
  		android.util.Log.e(LOGTAG, msg);
	}

}
