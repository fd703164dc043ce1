/*
 * Stand-in for the phone's media store (the "media" content provider), which Robolectric lacks.
 * Runs and tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * "media"). It keeps image and video rows of any volume (external, internal ...) in SQLite and
 * their files under the app's files folder; the thumbnail tables answer empty.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
	private static final String TABLE = "media";
	private static final String[] COLUMNS = { "_data", "_display_name", "title", "description", "mime_type",
			"_size", "date_added", "date_modified", "datetaken", "bucket_id", "bucket_display_name",
			"is_pending", "width", "height", "orientation", "duration" };

	private SQLiteDatabase db;
	private final Set<String> columns = new HashSet<String>();
	private File root;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume, kind");
		for (String c : COLUMNS)
			sql.append(", ").append(c);
		db.execSQL(sql.append(")").toString());
		columns.addAll(Arrays.asList(COLUMNS));
		columns.addAll(Arrays.asList("_id", "volume", "kind"));
		root = new File(getContext().getFilesDir(), "media");
		return true;
	}

	/** content://media/<volume>/<images|video>/<media|thumbnails>[/<id>] */
	private static boolean isThumbnails(Uri uri) {
		List<String> seg = uri.getPathSegments();
		return seg.size() < 3 || !seg.get(2).equals("media");
	}

	private String where(Uri uri, String selection, List<String> args) {
		List<String> seg = uri.getPathSegments();
		String where = "volume = ? AND kind = ?";
		args.add(0, seg.get(0));
		args.add(1, seg.get(1));
		if (seg.size() > 3) {
			where += " AND _id = ?";
			args.add(2, seg.get(3));
		}
		if (selection != null && selection.length() > 0)
			where += " AND (" + selection + ")";
		return where;
	}

	private static List<String> argList(String[] selectionArgs) {
		return new ArrayList<String>(selectionArgs == null ? new ArrayList<String>() : Arrays.asList(selectionArgs));
	}

	private void addColumns(ContentValues values) {
		for (String key : values.keySet()) {
			if (!columns.contains(key)) {
				db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN \"" + key.replace("\"", "") + "\"");
				columns.add(key);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isThumbnails(uri))
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		List<String> args = argList(selectionArgs);
		String where = where(uri, selection, args);
		return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		if (isThumbnails(uri) || uri.getPathSegments().size() < 4)
			return null;
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type;
	}

	/**
	 * A row without _data gets an empty file of its own; title and mime_type get defaults as the
	 * phone's store gives them.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initial) {
		if (isThumbnails(uri))
			return null;
		List<String> seg = uri.getPathSegments();
		ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
		String kind = seg.get(1);
		String name = values.getAsString("_display_name");
		if (!values.containsKey("title"))
			values.put("title", name == null ? null : name.replaceFirst("\\.[^.]*$", ""));
		if (!values.containsKey("mime_type"))
			values.put("mime_type", kind.equals("video") ? "video/mp4" : "image/jpeg");
		if (!values.containsKey("date_added"))
			values.put("date_added", System.currentTimeMillis() / 1000);
		values.put("volume", seg.get(0));
		values.put("kind", kind);
		addColumns(values);
		long id = db.insert(TABLE, null, values);
		if (id < 0)
			return null;
		if (values.getAsString("_data") == null) {
			String mime = values.getAsString("mime_type");
			String base = name != null ? name : values.getAsString("title") != null ? values.getAsString("title") : "media";
			if (base.indexOf('.') < 0)
				base += "." + (mime == null || mime.indexOf('/') < 0 ? "jpg" : mime.substring(mime.indexOf('/') + 1).replace("jpeg", "jpg"));
			File file = new File(root, seg.get(0) + "/" + kind + "/" + id + "/" + base);
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			ContentValues data = new ContentValues();
			data.put("_data", file.getPath());
			db.update(TABLE, data, "_id = ?", new String[] { String.valueOf(id) });
		}
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (isThumbnails(uri))
			return 0;
		addColumns(values);
		List<String> args = argList(selectionArgs);
		String where = where(uri, selection, args);
		return db.update(TABLE, values, where, args.toArray(new String[0]));
	}

	/**
	 * Removes the rows and their files.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isThumbnails(uri))
			return 0;
		List<String> args = argList(selectionArgs);
		String where = where(uri, selection, args);
		String[] whereArgs = args.toArray(new String[0]);
		Cursor c = db.query(TABLE, new String[] { "_data" }, where, whereArgs, null, null, null);
		while (c.moveToNext()) {
			if (c.getString(0) != null)
				new File(c.getString(0)).delete();
		}
		c.close();
		return db.delete(TABLE, where, whereArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = isThumbnails(uri) ? null : query(uri, new String[] { "_data" }, null, null, null);
		String path = c != null && c.moveToFirst() ? c.getString(0) : null;
		if (c != null)
			c.close();
		if (path == null)
			throw new FileNotFoundException("no file for " + uri);
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
