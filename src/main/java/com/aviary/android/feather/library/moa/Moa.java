/*
 * Static JNI entry points into a native image library, plus a Result holder that applyActions
 * fills with a string and a bitmap.
 */
package com.aviary.android.feather.library.moa;

import android.graphics.Bitmap;
import android.os.Build;

/**
* This class abstracts access to the Moa library
*/
public class Moa {
	public static class Result {
		public String string;
		public Bitmap bitmap;
	}

	/**
	 * Every native method is static synchronized, so calls from any thread are serialized on the
	 * Moa class.
	 */
	public static synchronized native boolean cpuIsArmv7();
	public static synchronized native void init( String facesDir );
	public static synchronized native String[] getActions();
	public static synchronized native String queryActions( String query );
	public static synchronized native void applyActions( String actions, Bitmap bitmap, Result result );


	static {
		// Libraries load only above API level 7; on older platforms any native call fails with
		// UnsatisfiedLinkError.
		if( Build.VERSION.SDK_INT > 7 ) {
			System.loadLibrary("cutils");
			System.loadLibrary("jpeg");
			System.loadLibrary("android_runtime");

			System.loadLibrary("feathernative");
		}
	}
}
