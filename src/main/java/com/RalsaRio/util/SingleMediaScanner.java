/*
 * Starts the scan from the constructor, so setValues must be called before the scan completes to
 * take effect. When the scanner calls onScanCompleted, it writes mValue into column mColumn of
 * mUri through the content resolver, but only when both the URI and the column were set. Otherwise
 * the completion does nothing.
 */
package com.RalsaRio.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner scan one file. setValues asks for one column of a row to be written
 * once the scan is done.
 */
public class SingleMediaScanner implements MediaScannerConnection.OnScanCompletedListener {
	private final Context mContext;
	private String mValue;
	private Uri mUri;
	private String mColumn;

	public SingleMediaScanner(Context context, String path) {
		mContext = context;
		MediaScannerConnection.scanFile(context, new String[] { path }, null, this);
	}

	public void setValues(String value, Uri uri, String column) {
		mValue = value;
		mUri = uri;
		mColumn = column;
	}

	public void onScanCompleted(String path, Uri uri) {
		if (mUri != null && mColumn != null) {
			ContentValues values = new ContentValues();
			values.put(mColumn, mValue);
			mContext.getContentResolver().update(mUri, values, null, null);
		}
	}
}
