/*
 * Stand-in for the image editor SDK's session uploader interface (Aviary's library.tracking).
 */
package com.aviary.android.feather.library.tracking;

public interface SessionUploader {
	/**
	 * Posts the blob; true when the server answered.
	 */
	boolean uploadSessions(String blob);
}
