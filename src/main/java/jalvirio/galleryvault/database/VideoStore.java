/*
 * Mirrors ImageStore for VideosTable in the same MediaDatabase, mapping each video filename to a
 * stored filepath. A writable connection opened in the constructor serves every call until
 * close(). insertVideo inserts only when videoExists finds no row for the name, getVideoPath reads
 * the path back with an external-storage fallback, and deleteVideo removes every row with that
 * filename. Exceptions in the query methods are logged and swallowed.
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

public class VideoStore {
	private String tag = getClass().getSimpleName();
	private Context context;
	private MediaDatabaseHelper helper;
	private SQLiteDatabase database;

	public VideoStore(Context ctx) {
		context = ctx;
		helper = new MediaDatabaseHelper(context);
		// Opening here means the caller owns this connection and must call close() when finished
		// with the store.
		database = helper.getWritableDatabase();
	}

	public void close() {
		database.close();
		helper.close();
	}

	public void insertVideo(String filename, String filepath) {
		try {
			// A duplicate filename is ignored rather than updated, so the first stored path wins.
			if (!videoExists(filename)) {
				ContentValues values = new ContentValues();
				values.put("filename", filename);
				values.put("filepath", filepath);
				long rowid = database.insert("VideosTable", null, values);
				if (rowid != -1) {
					Logger.logDebug(tag, "insertVideo inserted");
				} else {
					Logger.logDebug(tag, "insertVideo failed to insert");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getVideoPath(String filename) {
		String file_path = null;
		try {
			// The empty start value is what gets returned if the query throws, because that
			// exception skips the fallback below.
			file_path = "";
			Cursor c = database
					.rawQuery(
							"SELECT filepath FROM VideosTable WHERE filename=?",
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

	public void deleteVideo(String filename) {
		try {
			Logger.logDebug(tag, "deletePath::" + filename);
			// The bound "?" argument matches the name exactly, and a missing name deletes 0 rows
			// without raising an error.
			int deletedRows = database.delete("VideosTable",
					"filename = ?", new String[] { filename });
			Logger.logDebug(tag, "is_delete::" + deletedRows);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean videoExists(String filename) {
		boolean isExists = false;
		try {
			// The name is inlined after sqlEscapeString quotes it and doubles embedded quotes,
			// unlike the bound arguments used elsewhere in this class.
			String countQuery = "SELECT  * FROM VideosTable where filename="
					+ DatabaseUtils.sqlEscapeString(filename);
			Logger.logDebug(tag, "isPathExists:" + countQuery);
			Cursor cursor = database.rawQuery(countQuery, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					Logger.logDebug(tag, "isPathExists Count:"
							+ cursor.getCount());
					isExists = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			// Logging is wrapped in its own try so that a failure inside the logger still lets the
			// method return false.
			try {
				Logger.logException(e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return isExists;
	}

}
