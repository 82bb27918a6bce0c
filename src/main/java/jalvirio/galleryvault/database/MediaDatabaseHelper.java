/*
 * Opens the "MediaDatabase" SQLite file at version 1 and creates ImagesTable and VideosTable,
 * which share the same id, filename and filepath layout; ImageStore and VideoStore each open it
 * through this helper.
 */
package jalvirio.galleryvault.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDatabaseHelper extends SQLiteOpenHelper {
	Context context;

	public MediaDatabaseHelper(Context context) {
		super(context, "MediaDatabase", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets these statements run again without failing when the tables are
		// already present.
		db.execSQL("CREATE TABLE  IF NOT EXISTS ImagesTable ( id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, filepath TEXT )");
		db.execSQL("CREATE TABLE  IF NOT EXISTS VideosTable ( id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, filepath TEXT )");

	}

	/**
	 * With an empty onUpgrade, raising the version number leaves the existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
