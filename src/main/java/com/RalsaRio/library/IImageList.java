/*
 * Lets callers count, fetch by index and delete pictures; an index refers to the list's current
 * order.
 */
package com.RalsaRio.library;

/**
 * The pictures of the media store, in the order they were listed.
 */
public interface IImageList {
	public int getCount();

	/**
	 * Null out of range.
	 */
	public IImage getImageAt(int i);

	/**
	 * Deletes the picture from the media store and from this list.
	 */
	public boolean removeImageAt(int i);
}
