/*
 * Defines the SQLite database "HdCreativeSolution" at schema version 3 and the six tables that
 * onCreate builds. onUpgrade drops all six tables and calls onCreate, so any version change
 * replaces stored rows with an empty schema. clearAllTables empties five of the tables but keeps
 * their structure, and leaves Shayari_Favourite rows in place.
 */
package jalvirio.galleryvault.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jalvirio.galleryvault.adconfig.Logger;

public class CreativeSolutionDbHelper extends SQLiteOpenHelper {
	private String tag = getClass().getSimpleName();

	public CreativeSolutionDbHelper(Context context) {
		// Version 3 is compared with the version stored on the device, and a higher number here
		// makes SQLiteOpenHelper run onUpgrade on first open.
		super(context, "HdCreativeSolution", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Directory_Walls("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "category_id TEXT," 
				+ "image_path TEXT)");
		
		db.execSQL("CREATE TABLE Ideas_Category("
				+ "category_id INTEGER PRIMARY KEY," 
				+ "category_slug TEXT," 
				+ "category_name TEXT,"
				+ "total_count TEXT,"
				+ "parent_id TEXT"
				+ ")");

		db.execSQL("CREATE TABLE Ideas_Images("
				+ "id INTEGER PRIMARY KEY," 
				+ "name TEXT," 
				+ "hash TEXT,"
				+ "category_id TEXT,"
				+ "parent_id TEXT,"
				+ "width TEXT,"
				+ "height TEXT"
				+ ")");

		db.execSQL("CREATE TABLE Shayari_Category("
				+ "id INTEGER PRIMARY KEY," 
				+ "name TEXT,"
				+ "parent_id TEXT"
				+ ")");
		
		db.execSQL("CREATE TABLE Shayari_Walls("
				+ "story_id INTEGER PRIMARY KEY," 
				+ "category_id TEXT,"
				+ "parent_id TEXT," 
				+ "title TEXT,"
				+ "image TEXT," 
				+ "short_description TEXT,"
				+ "description TEXT," 
				+ "shayari_category TEXT"
				+ ")");
		
		db.execSQL("CREATE TABLE Shayari_Favourite("
				+ "story_id INTEGER PRIMARY KEY," 
				+ "title TEXT,"
				+ "image TEXT," 
				+ "short_description TEXT,"
				+ "description TEXT," 
				+ "shayari_category TEXT"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logDebug(tag, "onUpgrade:oldVersion:"+oldVersion);
		Logger.logDebug(tag, "onUpgrade:newVersion:"+newVersion);
		// The drops ignore oldVersion and newVersion, so every upgrade path, whether 1 to 3 or 2
		// to 3, discards all data, favourites included, before onCreate rebuilds the tables.
		db.execSQL("DROP TABLE IF EXISTS " + "Ideas_Category");
		db.execSQL("DROP TABLE IF EXISTS " + "Ideas_Images");
		db.execSQL("DROP TABLE IF EXISTS " + "Shayari_Favourite");
		db.execSQL("DROP TABLE IF EXISTS " + "Shayari_Category");
		db.execSQL("DROP TABLE IF EXISTS " + "Shayari_Walls");
		db.execSQL("DROP TABLE IF EXISTS " + "Directory_Walls");
		onCreate(db);
	}

	public void clearAllTables() {
		// SQLiteOpenHelper's getReadableDatabase normally hands back the same writable connection,
		// which is why the deletes succeed; closing it at the end means the next caller reopens
		// the database.
		SQLiteDatabase db = getReadableDatabase();
		// A null where clause deletes every row; Shayari_Favourite is not in this list, so its
		// rows survive a clear.
		db.delete("Ideas_Category", null, null);
		db.delete("Ideas_Images", null, null);
		db.delete("Shayari_Category", null, null);
		db.delete("Shayari_Walls", null, null);
		db.delete("Directory_Walls", null, null);
		db.close();
	}
}
