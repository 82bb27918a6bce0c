/*
 * Starts SplashActivity under Robolectric against a local ConfigServer, reached through the
 * http.proxyPort system property, and checks what the screen stores and shows. The server's answer
 * arrives on a background thread, so tests poll with await, which both waits in real time and runs
 * the main looper. The tests share state through preferences: "last_responce_data" (the cached
 * JSON answer), "last_responce_update_date" and "last_update_data_interval" (the cache age rule),
 * and "last_user_update" with "clear_data_count" (the clean-up period). Test setup puts these keys
 * in the state it needs before starting the screen, then asserts on the same keys and on the
 * more-apps strip and the latest alert.
 */
package com.jalvirio.galleryvault;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.signature.StringSignature;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import configserver.ConfigServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jalvirio.galleryvault.adconfig.AdConfigManager;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.database.CreativeSolutionDbHelper;
import privatepic.galleryvaultapp.safegallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's remote config, more-apps strip, update and connection dialogs,
 * its cache, and the daily clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * A minimal cached answer with one related app. A strip that shows only "com.example.cached"
     * proves the screen used the cache and not the server's three apps.
     */
    private static final String CACHED = "{\"statuscode\":1,\"related\":[{\"app_name\":\"Cached\","
            + "\"package_name\":\"com.example.cached\"}]}";

    @Before
    public void setUp() {
        AppHost.setUp();
        // Stores a password before every test, so each start finds one already set.
        AppUtils.putString(AppHost.app(), "valid_password", "2580");
    }

    /**
     * Polls every 25 ms for up to 20 s. Between checks it runs the main looper, so results posted
     * from background threads reach the screen; on timeout it fails with the waited-for
     * description.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(25);
            AppHost.idle();
        }
    }

    /**
     * The home screen once its 500 ms refresh has run.
     */
    private static SplashActivity home() {
        SplashActivity splash = AppHost.start(SplashActivity.class);
        AppHost.idleFor(500);
        return splash;
    }

    private static String cache() {
        // Returns an empty string until the first answer is stored, which is why the await
        // conditions test for a non-empty length.
        return AppUtils.getString(AppHost.app(), "last_responce_data", "");
    }

    private static List<MoreAppData> strip(SplashActivity splash) {
        // The 50 ms idle lets the adapter bind its rows. Each child's tag holds its MoreAppData,
        // and only attached children are read.
        AppHost.idleFor(50);
        RecyclerView list = splash.findViewById(R.id.list_more_apps);
        List<MoreAppData> apps = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            apps.add((MoreAppData) list.getChildAt(i).getTag());
        }
        return apps;
    }

    private static HashSet<String> packages(List<MoreAppData> apps) {
        HashSet<String> names = new HashSet<>();
        for (MoreAppData app : apps) {
            names.add(app.package_name);
        }
        return names;
    }

    private static AlertDialog shownAlert() {
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed, so
        // assertNull means no alert is on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String daysAgo(int days) {
        // Uses the dd-MM-yyyy pattern stored under "last_user_update". The 24L keeps the product
        // in long, e.g. 7 days gives 604800000 ms.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                .format(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
    }

    private static void storeWall() {
        // Puts one row in Directory_Walls, so that the clean-up emptying the table can be seen.
        SQLiteDatabase db = new CreativeSolutionDbHelper(AppHost.app()).getWritableDatabase();
        db.execSQL("INSERT INTO Directory_Walls (category_id, image_path) VALUES ('1', 'a.jpg')");
        db.close();
    }

    private static long rows(String table) {
        SQLiteDatabase db = new CreativeSolutionDbHelper(AppHost.app()).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    @Test
    public void homeScreenCachesServerConfigAndListsRelatedApps() throws Exception {
        SplashActivity splash = home();
        await("the config answer", () -> cache().length() > 0);

        // After the answer is stored, the preferences hold its fields; 3600000 ms is a one-hour
        // refresh interval.
        assertEquals("FAKE-google-banner-id", AppUtils.getString(splash, "google_banner_id", ""));
        assertEquals(1, AppUtils.getInt(splash, "add_data", -1));
        assertEquals(7, AppUtils.getInt(splash, "clear_data_count", -1));
        assertEquals(3600000L, AppUtils.getLong(splash, "last_update_data_interval", -1));
        assertEquals(new HashSet<>(Arrays.asList("com.example.stub.notes", "com.example.stub.music",
                "com.example.stub.photoeditor")), packages(strip(splash)));
        // The server reports a version that is not newer, so no update alert is up.
        assertNull("the stand-in saw the app's own version: no update", shownAlert());
    }

    @Test
    public void relatedAppTapOpensStorePageOrInstalledApp() throws Exception {
        SplashActivity splash = home();
        await("the related apps", () -> cache().length() > 0);
        RecyclerView list = splash.findViewById(R.id.list_more_apps);
        List<MoreAppData> apps = strip(splash);

        AppHost.click(list.getChildAt(0));
        assertEquals("market://details?id=" + apps.get(0).package_name,
                shadowOf(splash).getNextStartedActivity().getDataString());

        // Registering a main activity with a launcher filter makes the second package count as
        // installed, so its tap starts that activity instead.
        String installed = apps.get(1).package_name;
        ComponentName main = new ComponentName(installed, installed + ".Main");
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AppHost.click(list.getChildAt(1));
        assertEquals(main, shadowOf(splash).getNextStartedActivity().getComponent());
    }

    @Test
    public void newerServerVersionShowsUpdateDialog() throws Exception {
        // Loads the shared server settings, raises current_app_version to 2 and starts a second
        // server on a free port (0). The proxy port is pointed at it, and the finally block
        // restores the port and stops the server.
        Properties settings = ConfigServer.load(new File("stubs/configserver/settings.properties"));
        settings.setProperty("current_app_version", "2");
        HttpServer newer = ConfigServer.start(0, settings);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(newer.getAddress().getPort()));
        try {
            SplashActivity splash = home();
            await("the update dialog", () -> shownAlert() != null);
            AlertDialog dialog = shownAlert();
            assertEquals(splash.getString(R.string.title_app_update), title(dialog));

            // The positive button opens the update_app_url from the same settings.
            AppHost.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(settings.getProperty("update_app_url"), shadowOf(splash).getNextStartedActivity().getDataString());
        } finally {
            System.setProperty("http.proxyPort", port);
            newer.stop(0);
        }
    }

    @Test
    public void offlineShowsConnectionDialogUnlessCached() {
        // Offline with an empty cache, the connection alert appears, and its negative button
        // finishes the screen.
        AppHost.setOnline(false);
        SplashActivity splash = home();
        AlertDialog dialog = shownAlert();
        assertNotNull(dialog);
        assertEquals(splash.getString(R.string.title_connection), title(dialog));
        AppHost.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(splash.isFinishing());

        // With a cached answer, an offline start shows no alert and lists the cached app.
        AppUtils.putString(AppHost.app(), "last_responce_data", CACHED);
        SplashActivity cachedHome = home();
        assertNull(shownAlert());
        assertEquals(new HashSet<>(Arrays.asList("com.example.cached")), packages(strip(cachedHome)));
    }

    /** A start stores the answer's time; a second start within the interval asks nothing and shows the cache. */
    @Test
    public void freshCacheIsReusedWithoutAskingServer() throws Exception {
        home();
        await("the config answer", () -> cache().length() > 0);
        Thread.sleep(5);
        // Overwrites the fresh cache. If the second start asked the server again, this value would
        // be replaced.
        AppUtils.putString(AppHost.app(), "last_responce_data", CACHED);
        SplashActivity splash = home();
        // Waits the full 2 s instead of waiting on a condition, because passing means that nothing
        // changes.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(25);
            AppHost.idle();
        }
        assertEquals(CACHED, cache());
        assertEquals(new HashSet<>(Arrays.asList("com.example.cached")), packages(strip(splash)));
    }

    @Test
    public void cacheOlderThanIntervalIsFetchedAgain() throws Exception {
        AppUtils.putString(AppHost.app(), "last_responce_data", CACHED);
        // A 60 s interval with the last update stored 120 s ago, in milliseconds as a string,
        // makes the cache stale.
        AppUtils.putLong(AppHost.app(), "last_update_data_interval", 60000L);
        AppUtils.putString(AppHost.app(), "last_responce_update_date", (System.currentTimeMillis() - 120000) + "");
        SplashActivity splash = home();
        await("the server's answer", () -> !cache().equals(CACHED));
        // Three apps is the server's list, which replaced the one-app cache.
        assertEquals(3, strip(splash).size());
    }

    @Test
    public void overdueCleanUpEmptiesTablesAndImageCacheAndStoresDate() throws Exception {
        // The last clean-up was 7 days ago and the period is 5 days, so the clean-up is overdue at
        // start.
        AppUtils.putString(AppHost.app(), "last_user_update", daysAgo(7));
        AppUtils.putInt(AppHost.app(), "clear_data_count", 5);
        storeWall();
        // Opens a 1 MiB (1 << 20) disk cache in Glide's photo cache directory and puts in one
        // entry, so its removal can be checked.
        DiskCache images = DiskLruCacheWrapper.get(Glide.getPhotoCacheDir(AppHost.app()), 1 << 20);
        Key key = new StringSignature("icon");
        images.put(key, ConfigTest::writeImage);
        assertNotNull(images.get(key));

        AppHost.start(SplashActivity.class);
        // The clean-up writes today's date when it finishes, so that date marks the end of the
        // background thread.
        await("the clean-up thread", () -> daysAgo(0).equals(AppUtils.getString(AppHost.app(), "last_user_update", "")));
        assertEquals(0, rows("Directory_Walls"));
        assertNull(images.get(key));
    }

    /**
     * The disk cache writer: true commits the three bytes as the entry, and false, on an
     * IOException, drops it.
     */
    private static boolean writeImage(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void withinCleanUpPeriodNothingIsCleared() {
        // Exactly 5 days ago with a period of 5 is still within the period, so the row and the
        // stored date stay as they were.
        AppUtils.putString(AppHost.app(), "last_user_update", daysAgo(5));
        AppUtils.putInt(AppHost.app(), "clear_data_count", 5);
        storeWall();

        AppHost.start(SplashActivity.class);
        assertEquals(1, rows("Directory_Walls"));
        assertEquals(daysAgo(5), AppUtils.getString(AppHost.app(), "last_user_update", ""));
    }

    @Test
    public void updateIsOfferedOnlyForUpdateFlagAndHigherVersion() {
        // Columns: statuscode, update_app, current_version_code, expected result. An update is
        // offered only with statuscode 1, update_app 1 or 2, and a version code of 2; the rows
        // with 1 or 0 give false.
        Object[][] cases = {
                {1, 1, 2, true}, {1, 2, 2, true}, {1, 0, 2, false}, {1, 1, 1, false}, {1, 1, 0, false},
                {0, 1, 2, false}};
        for (Object[] c : cases) {
            ResponseApp answer = new ResponseApp();
            answer.statuscode = (Integer) c[0];
            answer.update_app = (Integer) c[1];
            answer.current_version_code = (Integer) c[2];
            // The stored answer is the input, so each case rewrites the cache before the check.
            AppUtils.putString(AppHost.app(), "last_responce_data", new Gson().toJson(answer));
            // Arrays.toString(c) names the failing row in the assertion message.
            assertEquals(Arrays.toString(c), c[3], AdConfigManager.isUpdateAvailable(AppHost.app()));
        }
    }
}
