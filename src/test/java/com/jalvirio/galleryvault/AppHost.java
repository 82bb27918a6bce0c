package com.jalvirio.galleryvault;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import configserver.ConfigServer;
import jalvirio.galleryvault.adconfig.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import privatepic.galleryvaultapp.safegallery.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric lacks, for the tests: a MediaStore provider over a small
 * SQLite table, granted storage permissions, the network state, AsyncTasks run in order, and the
 * system's part of starting the activities that the app asks for.
 */
class AppHost {
    /**
     * Started once per JVM and shared by every later test; while it is non-null, the proxy
     * properties below already point at it.
     */
    static HttpServer configServer;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Storage granted, online, AsyncTasks run on the calling thread, a MediaStore provider, and the
     * config-server stand-in on a free port as the JVM's HTTP proxy, so no request leaves this machine.
     */
    static void setUp() {
        // Only the first setUp in the JVM starts the server and sets the proxy; later tests reuse
        // both.
        if (configServer == null) {
            try {
                // Port 0 lets the system pick a free port, which is read back from the server's
                // address below. The settings path is relative to the working directory.
                configServer = ConfigServer.start(0, ConfigServer.load(new File("stubs/configserver/settings.properties")));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // These are the JVM's proxy settings for http URLs, so plain HTTP requests reach the
            // local server whatever host they name.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(configServer.getAddress().getPort()));
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each AsyncTask's background work runs inside execute() on the calling thread, so its
        // result is already posted when the next idle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered again for every test, and each new provider opens a new in-memory database,
        // so the MediaStore starts empty each time.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // MediaInfo(30, 0) gives the click sound a 30 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + R.raw.click), new ShadowMediaPlayer.MediaInfo(30, 0));
        setOnline(true);
        // As on a device, the public folders (the camera's Pictures) lie under the storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // StoragePaths keeps the vault of the JVM's first test: earlier tests' files are cleared.
        for (String dir : new String[]{StoragePaths.imageDirectory, StoragePaths.videoDirectory}) {
            // listFiles gives null for a missing folder, and the loop then does nothing. Only
            // plain files are removed, because delete fails on a folder that is not empty.
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Mobile is removed and Wi-Fi is always present and available. Only its State follows the
     * flag; the detailed state stays CONNECTED.
     */
    static void setOnline(boolean online) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static void idle() {
        // Runs only what is due now on the paused main looper; delayed posts wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the clock forward, so posts delayed by up to this many milliseconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /**
     * Starts the activity that the given one asked for, as the system would, and returns it.
     */
    static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // followed once. The intent must name a component, because the class is loaded from that
        // name.
        Intent next = parcelled(shadowOf(from).getNextStartedActivity());
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A copy of the intent as it crosses to another activity through the system.
     */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound after writing, or the read would begin past the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Hands the result that the started activity set back to the one that asked for it.
     */
    static void finishTo(Activity from, Activity started) {
        // The started activity's own intent tells which request this result answers.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * A file with the given bytes; parent folders are made.
     */
    static File file(File dir, String name, String content) throws IOException {
        // An existing file of the same name is overwritten.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Records a file in the MediaStore as the media scanner would.
     */
    static Uri addToMediaStore(File file, boolean image, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The same number goes in both date columns; the tests pass small values such as 100 and
        // 300, where only their order counts.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, modified);
        return app().getContentResolver().insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    static int mediaStoreCount(boolean image, String path) {
        Cursor cursor = app().getContentResolver().query(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null);
        // The number of rows whose _data is exactly this path; it is 0 once the row has been
        // removed.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The device's MediaStore, images and videos each in one SQLite table. As on a device, an
     * inserted row's display name is its file's name and its bucket is its folder, unless given.
     */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which lasts only as long as this provider.
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"}) {
                // Column names are those of the MediaStore constants, so app queries with those
                // constants work unchanged.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER, datetaken INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            }
            if (!values.containsKey(MediaStore.MediaColumns.BUCKET_ID)) {
                // The parent path's hash serves as bucket id, so every file in one folder shares a
                // bucket.
                values.put(MediaStore.MediaColumns.BUCKET_ID, file.getParent().hashCode());
            }
            if (!values.containsKey(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)) {
                values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            }
            // The row id is appended to the table URI, giving for example .../images/media/3.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A URI ending in a row id has four segments (external, images, media, id) and deletes
            // just that row; shorter ones use the selection.
            if (uri.getPathSegments().size() > 3) {
                return db.delete(table(uri), "_id=?", new String[]{uri.getLastPathSegment()});
            }
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
