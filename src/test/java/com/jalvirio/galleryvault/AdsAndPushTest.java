/*
 * Drives the ad and push code under Robolectric and checks it by the analytics events it logs and
 * the preferences it writes. Each test starts from AppHost.setUp, which sends HTTP to a local
 * config server. FolderListActivity and SettingActivity load ads, AdConfigManager's counters and
 * error thresholds are called directly, and MyFirebaseMessagingService gets data messages whose
 * notifications are inspected and tapped. The analytics helper turns the FirebaseAnalytics log
 * into "category: action" lines in order. The stored helper reads an int preference, with -1
 * meaning the key was never written.
 */
package com.jalvirio.galleryvault;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.android.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirio.galleryvault.adconfig.AdConfigManager;
import jalvirio.galleryvault.adconfig.AppUtils;
import privatepic.galleryvaultapp.safegallery.R;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads through the stand-in networks and push messages, with the ad counters' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPushTest {
    /**
     * A store link for a package other than this app's; the push tests use it as an outside link,
     * unlike this app's own store link.
     */
    private static final String OTHER_STORE = "https://play.google.com/store/apps/details?id=com.example.other";
    private Context app;

    @Before
    public void setUp() {
        // Runs before every test: storage is granted, the network is online, AsyncTasks run inline
        // and the vault folders left by earlier tests are emptied.
        AppHost.setUp();
        app = AppHost.app();
    }

    /** The analytics events logged so far, as "category: action". */
    private static List<String> analytics() {
        List<String> events = new ArrayList<>();
        String category = null;
        // Two kinds of log lines arrive: ad_action user-property lines set the current category,
        // and each other line is an event paired with the last category seen, or "null" when none
        // came before it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("setUserProperty ad_action=")) {
                category = item.msg.substring("setUserProperty ad_action=".length());
            } else {
                // The regex keeps what follows item_id= up to an optional " item_name=" tail, so a
                // line ending "item_id=Banner Add Retry item_name=x" yields "Banner Add Retry"; a
                // line without item_id= is kept whole.
                events.add(category + ": " + item.msg.replaceAll(".*item_id=(.*?)( item_name=.*)?$", "$1"));
            }
        }
        return events;
    }

    private int stored(String key) {
        // The -1 default tells a key that was never written apart from a stored 0, as the first
        // test's error count assertion needs.
        return AppUtils.getInt(app, key, -1);
    }

    /** Google banner, then Facebook once, then hidden; a due interstitial shows the overlay and counts errors. */
    @Test
    public void folderListFallsBackBetweenNetworksAndCountsInterstitialErrors() {
        AppUtils.putInt(app, "direct_position", 0);
        // interstitial_position 1 makes the first counted step due, and the min and max check
        // intervals are set to the same 700 ms.
        AppUtils.putInt(app, "interstitial_position", 1);
        AppUtils.putLong(app, "min_check_process_ad_interval", 700L);
        AppUtils.putLong(app, "max_check_process_ad_interval", 700L);
        FolderListActivity folders = AppHost.start(FolderListActivity.class);
        LinearLayout adLayout = folders.findViewById(R.id.adLayout);
        // Both banner networks fail in this setup, so after Admob and then Facebook each log one
        // failure the ad layout stays hidden with no child.
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, adLayout.getChildCount());
        assertEquals(asList("Admob: Banner Failed To ReceiveAd", "Facebook: Banner Failed To ReceiveAd"), analytics());

        // Running a single main-looper task shows the ad overlay dialog before the interstitial
        // attempt finishes, so its label and the still unwritten error count can be checked.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        ArrayList<View> label = new ArrayList<>();
        hud.getWindow().getDecorView().findViewsWithText(label, folders.getString(R.string.label_txt_ad), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, label.size());
        // Still -1 here: the Google error count is only written once its interstitial fails.
        assertEquals(-1, stored("direct_ad_google_error_count"));

        // Idling lets both interstitial networks fail in turn; the overlay is dismissed and each
        // network's error count reaches 1.
        AppHost.idle();
        assertFalse(hud.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, stored("direct_ad_google_error_count"));
        assertEquals(1, stored("direct_ad_facebook_error_count"));
        assertEquals(asList("Admob: Banner Failed To ReceiveAd", "Facebook: Banner Failed To ReceiveAd",
                "Admob: Interstitial Failed To ReceiveAd", "Facebook: Interstitial Failed To ReceiveAd"), analytics());
    }

    /** Modes 2-4 pick the first network and fall back or retry once; no id stores 0; native falls back to banner. */
    @Test
    public void storedModesPickTheNetworksAndTheirSecondTry() {
        AppUtils.putInt(app, "direct_position", 0);
        AppUtils.putInt(app, "interstitial_position", 1);
        // Rows are modes 2, 3 and 4: mode 2 tries Facebook then Admob, mode 3 retries Facebook
        // once, mode 4 retries Admob once, for banners and interstitials alike.
        String[][] expected = {
                {"Facebook: Banner Failed To ReceiveAd", "Admob: Banner Failed To ReceiveAd",
                        "Facebook: Interstitial Failed To ReceiveAd", "Admob: Interstitial Failed To ReceiveAd"},
                {"Facebook: Banner Failed To ReceiveAd", "Facebook: Banner Add Retry", "Facebook: Banner Failed To ReceiveAd",
                        "Facebook: Interstitial Failed To ReceiveAd", "Facebook: Interstitial Add Retry",
                        "Facebook: Interstitial Failed To ReceiveAd"},
                {"Admob: Banner Failed To ReceiveAd", "Admob: Banner Add Retry", "Admob: Banner Failed To ReceiveAd",
                        "Admob: Interstitial Failed To ReceiveAd", "Admob: Interstitial Add Retry",
                        "Admob: Interstitial Failed To ReceiveAd"}};
        for (int mode = 2; mode <= 4; mode++) {
            // The log is cleared each round so each mode is judged only by its own events.
            ShadowLog.clear();
            AppUtils.putInt(app, "add_data_actual", mode);
            AppUtils.putInt(app, "add_data", mode);
            AppHost.start(FolderListActivity.class);
            // One second of looper time lets the retries and the interstitial attempt run.
            AppHost.idleFor(1000);
            assertEquals("mode " + mode, asList(expected[mode - 2]), analytics());
        }

        ShadowLog.clear();
        // Mode 3 with an empty Facebook banner id has no network left to ask, so the screen stores
        // 0 in add_data_actual and logs no event.
        AppUtils.putInt(app, "add_data_actual", 3);
        AppUtils.putString(app, "facebook_banner_id", "");
        AppHost.start(FolderListActivity.class);
        assertEquals(0, stored("add_data_actual"));
        assertEquals(asList(), analytics());

        // Mode 1 on the settings screen asks for a Facebook native ad first; its failure falls
        // back to the banner chain, Admob and then Facebook.
        AppUtils.putInt(app, "add_data_actual", 1);
        AppUtils.putString(app, "facebook_banner_id", "FAKE-facebook-banner-id");
        AppHost.start(SettingActivity.class);
        assertEquals(asList("Facebook: Native Failed To ReceiveAd", "Admob: Banner Failed To ReceiveAd",
                "Facebook: Banner Failed To ReceiveAd"), analytics());
    }

    /** With direct_add a due launch asks the application, whose preload fails over both networks; the screen still opens. */
    @Test
    public void directAdPreloadsThroughTheApplicationThenOpens() {
        // direct_add with direct_position 1 makes the first launch from the settings screen due
        // for a direct ad.
        AppUtils.putBoolean(app, "direct_add", true);
        AppUtils.putInt(app, "direct_position", 1);
        SettingActivity settings = AppHost.start(SettingActivity.class);
        // Cleared after the screen starts, so only events caused by the click are compared.
        ShadowLog.clear();
        AppHost.click(settings, R.id.changePasswordType);
        // Both networks' direct interstitials fail in the application's preload, logged under a
        // "Direct Ad" category, and each raises its own error count.
        assertEquals(asList("Direct Ad Admob: Interstitial Failed To ReceiveAd",
                "Direct Ad Facebook: Interstitial Failed To ReceiveAd"), analytics());
        assertEquals(1, stored("direct_ad_google_error_count"));
        assertEquals(1, stored("direct_ad_facebook_error_count"));
        // The failed ads do not block navigation: the lock type screen is still started.
        assertEquals(LockTypeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** An interstitial is due once per cycle, at the drawn target (first the position); the cycle's end resets. */
    @Test
    public void interstitialIsDueOncePerCycle() {
        AppUtils.putInt(app, "interstitial_position", 5);
        // The first cycle's target is the position, 5; the next two force progress_ad_count to 3
        // and 4, so the due step follows that key after the first cycle.
        for (int target : new int[]{5, 3, 4}) {
            if (target < 5) {
                AppUtils.putInt(app, "progress_ad_count", target);
            }
            // Five increments make one cycle, and shouldShowInterstitialAd is true only on the
            // step equal to the target, e.g. step 3 when the target is 3.
            for (int step = 1; step <= 5; step++) {
                AdConfigManager.incrementAdCounter(app);
                assertEquals("step " + step, step == target, AdConfigManager.shouldShowInterstitialAd(app));
            }
            // After step 5 both counters are back to 0 and a new target from 3 to 5 is drawn for
            // the next cycle.
            assertEquals(0, stored("progress_ad_counter"));
            assertEquals(0, stored("ad_counter_progress"));
            assertTrue(stored("progress_ad_count") >= 3 && stored("progress_ad_count") <= 5);
        }

        // progress_ad_count still holds a 3 to 5 value from the loop, yet with position 2 the due
        // steps are 2 and 4.
        AppUtils.putInt(app, "interstitial_position", 2);
        for (int step = 1; step <= 4; step++) {
            AdConfigManager.incrementAdCounter(app);
            assertEquals("step " + step, step % 2 == 0, AdConfigManager.shouldShowInterstitialAd(app));
        }
    }

    /**
     * Sets add_data, zeroes all three error counters, then records count errors for the named
     * network; any name but facebook or google counts as the shared direct error.
     */
    private void errors(int addData, String network, int count) {
        AppUtils.putInt(app, "add_data", addData);
        for (String key : new String[]{"direct_ad_error_count", "direct_ad_facebook_error_count", "direct_ad_google_error_count"}) {
            AppUtils.putInt(app, key, 0);
        }
        for (int i = 0; i < count; i++) {
            if (network.equals("facebook")) {
                AdConfigManager.incrementFacebookDirectAdError(app);
            } else if (network.equals("google")) {
                AdConfigManager.incrementGoogleDirectAdError(app);
            } else {
                AdConfigManager.incrementDirectAdError(app);
            }
        }
    }

    /** Errors reaching max_ad_error_count switch add_data to the other network, or off. */
    @Test
    public void errorThresholdsSwitchTheMode() {
        // Threshold 3: two errors leave the mode alone, the third switches it.
        AppUtils.putInt(app, "max_ad_error_count", 3);
        errors(1, "facebook", 2);
        assertEquals(1, stored("add_data"));
        // Mode 1 with three Facebook errors moves to mode 4, the Admob-only mode in the table
        // above, and sets the interstitial percentage to 1.
        errors(1, "facebook", 3);
        assertEquals(4, stored("add_data"));
        assertEquals(1, stored("interstitial_ad_percentage"));
        // Mode 2 with three Google errors moves to mode 3, the Facebook-only mode.
        errors(2, "google", 3);
        assertEquals(3, stored("add_data"));

        // When the only remaining network fails too, add_data becomes 0, direct_add is turned off
        // and the back-pressed ad flag is turned on.
        errors(4, "google", 3);
        assertEquals(0, stored("add_data"));
        assertFalse(AppUtils.getBoolean(app, "direct_add", true));
        assertTrue(AppUtils.getBoolean(app, "start_app_back_pressed_ad", false));
        errors(3, "facebook", 3);
        assertEquals(0, stored("add_data"));

        // With no Google interstitial id, mode 2 has no Admob fallback, so Facebook errors switch
        // it straight to 0.
        AppUtils.putString(app, "google_interstitial_id", "");
        errors(2, "facebook", 3);
        assertEquals(0, stored("add_data"));

        // Facebook errors in mode 4, whose network is Admob, leave the mode unchanged and raise
        // the shared direct count instead, which ends at 1.
        errors(4, "facebook", 3);
        assertEquals(4, stored("add_data"));
        assertEquals(1, stored("direct_ad_error_count"));
        // Three shared direct errors then turn mode 1 off.
        errors(1, "direct", 3);
        assertEquals(0, stored("add_data"));
    }

    /** resetAdDefaults clears the counters, writes defaults, applies meta_data, then add_data 3/4/0 overrides. */
    @Test
    public void resetAdDefaultsAppliesMetaDataAndModeOverrides() {
        // meta_data is JSON whose keys override the defaults: its direct_ad_error_count lands in
        // max_ad_error_count, and start_app_back_pressed_ad 1 reads back as true.
        AppUtils.putString(app, "meta_data", "{\"impressions_interval\":60000,\"direct_ad_error_count\":4,"
                + "\"banner_ad_percentage\":3,\"start_app_back_pressed_ad\":1}");
        AppUtils.putInt(app, "add_data", 1);
        // Values that resetAdDefaults must overwrite: an error count of 4 and an update interval
        // of 5 ms.
        AppUtils.putInt(app, "direct_ad_google_error_count", 4);
        AppUtils.putLong(app, "last_update_data_interval", 5L);
        AdConfigManager.resetAdDefaults(app);
        // Counters return to 0 and the update interval to 3600000 ms, one hour, while mode 1 keeps
        // the interstitial percentage at 2.
        assertEquals(0, stored("direct_ad_google_error_count"));
        assertEquals(60000L, AppUtils.getLong(app, "impressions_interval", -1L));
        assertEquals(3600000L, AppUtils.getLong(app, "last_update_data_interval", -1L));
        assertEquals(4, stored("max_ad_error_count"));
        assertEquals(3, stored("banner_ad_percentage"));
        assertEquals(2, stored("interstitial_ad_percentage"));
        assertTrue(AppUtils.getBoolean(app, "start_app_back_pressed_ad", false));

        // Mode 4 sets both percentages to 1, overriding meta_data's banner value of 3.
        AppUtils.putInt(app, "add_data", 4);
        AdConfigManager.resetAdDefaults(app);
        assertEquals(1, stored("banner_ad_percentage"));
        assertEquals(1, stored("interstitial_ad_percentage"));

        // With empty meta_data the error threshold falls back to 5, and mode 0 turns direct_add
        // off and the back-pressed ad on, even when direct_add was true.
        AppUtils.putString(app, "meta_data", "{}");
        AppUtils.putBoolean(app, "direct_add", true);
        AppUtils.putInt(app, "add_data", 0);
        AdConfigManager.resetAdDefaults(app);
        assertEquals(5, stored("max_ad_error_count"));
        assertEquals(1, stored("banner_ad_percentage"));
        assertFalse(AppUtils.getBoolean(app, "direct_add", true));
        assertTrue(AppUtils.getBoolean(app, "start_app_back_pressed_ad", false));
    }

    /** Delivers a data message to the service; returns the one notification it posted, or null. */
    private Notification push(String... pairs) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cancelling first means only this message's notification is counted.
        manager.cancelAll();
        Map<String, String> data = new HashMap<>();
        // Arguments come as key, value pairs, so an even count is expected; a later duplicate key
        // overwrites an earlier one.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling runs the work the service posted to the main looper before the shade is read.
        AppHost.idle();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One message may post at most one notification.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static Intent opens(Notification notification) {
        // getSavedIntent gives the intent this PendingIntent would fire, without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Plain notification opens StartActivity; a store link opens the store page; send_push false: nothing. */
    @Test
    public void pushMessageNotifiesAndOpensTheStorePage() {
        // Title and message alone give a plain notification that opens StartActivity.
        Notification plain = push("title", "Hello", "message", "New photos");
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New photos", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(StartActivity.class.getName(), opens(plain).getComponent().getClassName());

        // The icon URL points at the local config server's port so the picture download is
        // answered there.
        String icon = "http://localhost:" + AppHost.configServer.getAddress().getPort() + "/icons/1.png";
        Notification linked = push("title", "Hello", "message", "New photos", "app_url", OTHER_STORE, "icon_url", icon);
        assertTrue(linked.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent open = opens(linked);
        assertEquals(MyAlertDialogActivity.class.getName(), open.getComponent().getClassName());
        // Opening the alert with the notification's intent sends OTHER_STORE's https link to the
        // market: URI of the same package, and the alert finishes.
        Activity alert = AppHost.start(MyAlertDialogActivity.class, open);
        Intent store = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
        assertTrue(alert.isFinishing());

        // With send_push false a valid message posts nothing at all.
        AppUtils.putBoolean(app, "send_push", false);
        assertNull(push("title", "Hello", "message", "New photos"));
    }

    /** Two notifications in the shade: a tap on each opens its own link. */
    @Test
    public void eachNotificationOpensItsOwnLink() throws Exception {
        // One service instance gets both messages, so the second must not replace the first one's
        // link.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (String title : new String[]{"First", "Second"}) {
            Map<String, String> data = new HashMap<>();
            data.put("title", title);
            data.put("message", "M");
            data.put("app_url", "https://example.com/" + title);
            service.onMessageReceived(new RemoteMessage(data));
        }
        AppHost.idle();
        List<Notification> shade = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shade.size());
        for (Notification notification : shade) {
            // Sending each PendingIntent starts its activity; its app_url must match the link of
            // the same title, which holds only if each notification keeps its own extras.
            notification.contentIntent.send();
            assertEquals("https://example.com/" + notification.extras.getString(Notification.EXTRA_TITLE),
                    shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("app_url"));
        }
    }

    /** app_url without icon takes the link path; own store link without icon is plain; no title/message: nothing. */
    @Test
    public void pushKeysChooseTheNotification() {
        // An app_url without icon_url still opens the alert screen with the link, but no big
        // picture is set.
        Notification link = push("title", "T", "message", "M", "app_url", "https://example.com/news");
        assertEquals(MyAlertDialogActivity.class.getName(), opens(link).getComponent().getClassName());
        assertEquals("https://example.com/news", opens(link).getStringExtra("app_url"));
        assertFalse(link.extras.containsKey(Notification.EXTRA_PICTURE));

        // This app's own store link counts as no link, so the notification opens StartActivity.
        String own = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        assertEquals(StartActivity.class.getName(), opens(push("title", "T", "message", "M", "app_url", own))
                .getComponent().getClassName());

        // A missing title or message, or no data at all, posts nothing, even with a link and an
        // icon.
        assertNull(push("message", "M", "app_url", OTHER_STORE, "icon_url", "x"));
        assertNull(push("title", "T", "app_url", OTHER_STORE));
        assertNull(push());
    }

    /** MyAlertDialogActivity launches an installed app from its store link and opens other links in the browser. */
    @Test
    public void alertOpensTheInstalledAppOrTheBrowser() {
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registers a launchable main activity for the other package so the package manager
        // returns a launch intent for it.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        // A store link to an installed package launches that app's main activity, not the store
        // page.
        Activity alert = AppHost.start(MyAlertDialogActivity.class,
                new Intent(app, MyAlertDialogActivity.class).putExtra("app_url", OTHER_STORE));
        assertEquals(main, shadowOf(alert).getNextStartedActivity().getComponent());

        // A link that is not a store link opens as ACTION_VIEW with the same URL, and the alert
        // finishes.
        alert = AppHost.start(MyAlertDialogActivity.class,
                new Intent(app, MyAlertDialogActivity.class).putExtra("app_url", "https://example.com/news"));
        Intent browser = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertTrue(alert.isFinishing());
    }
}
