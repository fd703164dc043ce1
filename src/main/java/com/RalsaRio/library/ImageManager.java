/*
 * Builds IImageList views over the media store. makeImageList stores a MIME-type filter, an
 * optional bucket filter and an _ID order, and ImageList.load runs that query on the external and
 * then the internal image table, keeping content URIs. getCount runs the query again each time, so
 * an index is only stable until the next count. Image wraps one URI and makes its thumbnail in two
 * decodes: first the bounds, then the pixels with a power-of-two sample size.
 */
package com.RalsaRio.library;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the media store's pictures (JPEG, PNG and GIF) of the external and internal volumes.
 */
public class ImageManager {
	public static final int INCLUDE_IMAGES = 1;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;
	private static final int MINI_THUMB_SIZE = 96;

	public enum DataLocation { ALL }

	public static IImageList makeEmptyImageList() {
		// A null resolver and no where clause, so load always returns early and the list stays
		// empty.
		return new ImageList(null);
	}

	/**
	 * sort SORT_DESCENDING lists the newest first; bucketId null takes every bucket.
	 */
	public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) {
		ImageList list = new ImageList(cr);
		// Without INCLUDE_IMAGES the list gets no where clause and stays empty.
		if ((inclusion & INCLUDE_IMAGES) == 0)
			return list;
		String where = MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?)";
		String[] args = { "image/jpeg", "image/png", "image/gif" };
		if (bucketId != null) {
			where += " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
			args = new String[] { args[0], args[1], args[2], bucketId };
		}
		list.where = where;
		list.args = args;
		// The order holds within each volume only: external rows always come before internal ones,
		// whatever the sort.
		list.order = MediaStore.Images.Media._ID + (sort == SORT_DESCENDING ? " DESC" : " ASC");
		list.load();
		return list;
	}

	private static class ImageList implements IImageList {
		final ContentResolver cr;
		final ArrayList<Uri> uris = new ArrayList<Uri>();
		String where, order;
		String[] args;

		ImageList(ContentResolver cr) {
			this.cr = cr;
		}

		/**
		 * Reads the store's rows again; an empty list has no query.
		 */
		void load() {
			if (where == null)
				return;
			// Cleared before refilling, so repeated loads don't duplicate rows.
			uris.clear();
			Uri[] volumes = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI };
			for (Uri base : volumes) {
				// A null cursor skips that volume.
				Cursor c = cr.query(base, new String[] { MediaStore.Images.Media._ID }, where, args, order);
				if (c == null)
					continue;
				while (c.moveToNext())
					uris.add(ContentUris.withAppendedId(base, c.getLong(0)));
				c.close();
			}
		}

		/**
		 * The count of the store as it is now: the list follows deletes and new photos.
		 */
		public int getCount() {
			load();
			return uris.size();
		}

		public IImage getImageAt(int i) {
			if (i < 0 || i >= uris.size())
				return null;
			return new Image(cr, uris.get(i));
		}

		public boolean removeImageAt(int i) {
			if (i < 0 || i >= uris.size())
				return false;
			// Returns true for any in-range index, whatever the delete call reports.
			cr.delete(uris.get(i), null, null);
			// Later pictures shift down by one index.
			uris.remove(i);
			return true;
		}
	}

	private static class Image implements IImage {
		final ContentResolver cr;
		final Uri uri;

		Image(ContentResolver cr, Uri uri) {
			this.cr = cr;
			this.uri = uri;
		}

		public Uri fullSizeImageUri() {
			return uri;
		}

		public Bitmap miniThumbBitmap() {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// This first pass reads only the dimensions and decodes no pixels.
				opt.inJustDecodeBounds = true;
				InputStream is = cr.openInputStream(uri);
				BitmapFactory.decodeStream(is, null, opt);
				is.close();
				int sample = 1;
				// Doubles the sample while halving again still leaves both sides at least 96. For
				// 1000x800, 2, 4 and 8 pass (125x100 at 8), but 16 would give 62x50, so the sample
				// is 8.
				while (opt.outWidth / (sample * 2) >= MINI_THUMB_SIZE && opt.outHeight / (sample * 2) >= MINI_THUMB_SIZE)
					sample *= 2;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				is = cr.openInputStream(uri);
				Bitmap bm = BitmapFactory.decodeStream(is, null, options);
				is.close();
				return bm;
			} catch (Exception e) {
				return null;
			}
		}
	}
}
