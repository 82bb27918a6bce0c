/*
 * Keeps one filename-to-filepath row per image in ImagesTable of the shared MediaDatabase. The
 * constructor opens a writable connection that every method reuses until close() is called.
 * insertImage consults imageExists first, and getImagePath reads the stored path back,
 * substituting an external-storage path when none is found. The query methods catch and log their
 * exceptions, so failures show up as a skipped insert, a false result or a fallback path rather
 * than as a throw.
 */
package jalvirio.galleryvault.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import jalvirio.galleryvault.adconfig.Logger;

import java.io.File;

public class ImageStore {
	private String tag = getClass().getSimpleName();
	private Context context;
	private MediaDatabaseHelper helper;
	private SQLiteDatabase database;

	public ImageStore(Context ctx) {
		context = ctx;
		helper = new MediaDatabaseHelper(context);
		// The connection is opened eagerly, so even an unused instance holds the database open
		// until close() runs.
		database = helper.getWritableDatabase();
	}

	public void close() {
		database.close();
		helper.close();
	}

	public void insertImage(String filename, String filepath) {
		try {
			// A filename already present is skipped silently, so calling insertImage again with a
			// new path leaves the old path in place.
			if (!imageExists(filename)) {
				ContentValues values = new ContentValues();
				values.put("filename", filename);
				values.put("filepath", filepath);
				long rowid = database.insert("ImagesTable", null, values);
				if (rowid != -1) {
					Logger.logDebug(tag, "insertImage inserted");
				} else {
					Logger.logDebug(tag, "insertImage failed to insert");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getImagePath(String filename) {
		String file_path = null;
		try {
			// If rawQuery throws, control jumps past the fallback and the method returns this
			// empty string.
			file_path = "";
			Cursor c = database
					.rawQuery(
							"SELECT filepath FROM ImagesTable WHERE filename=?",
							new String[] { filename });
			if (c.moveToFirst()) {
				file_path = c.getString(c.getColumnIndex("filepath"));
			}
			c.close();

			// no stored path: fall back to the external storage root
			if (file_path == null || file_path.length() == 0) {
				file_path = Environment.getExternalStorageDirectory().getPath()
						+ File.separator + filename;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file_path;
	}

	public void deleteImage(String filename) {
		try {
			Logger.logDebug(tag, "deletePath::" + filename);
			// The returned count is 0 when no row matches, and that is only logged, not reported
			// to the caller.
			int deletedRows = database.delete("ImagesTable",
					"filename = ?",
					new String[] { filename });
			Logger.logDebug(tag, "is_delete::" + deletedRows);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean imageExists(String filename) {
		boolean isExists=false;
		try {
			// sqlEscapeString wraps the name in single quotes and doubles any inner quote, so a
			// name such as "it's.jpg" is matched literally.
			String countQuery = "SELECT * FROM ImagesTable where filename="+ DatabaseUtils.sqlEscapeString(filename);
			Logger.logDebug(tag, "countQuery:" + countQuery);
			Cursor cursor = database.rawQuery(countQuery, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					Logger.logDebug(tag, "isPathExists Count:"+ cursor.getCount());
					isExists = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return isExists;
	}
}
