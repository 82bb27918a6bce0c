/*
 * Tests the settings screen and the home-screen actions, starting each test at SplashActivity with
 * the PIN preset to 2580. That preset makes the vault entry ask for a PIN instead of setting one.
 * next reads started intents from the application's shadow, so one call sees a start made by any
 * activity and consumes it. dialog finds an alert by its title. returnTo and returnFromDashboard
 * come back to home from settings or from the vault; the rate-us tests count these returns to
 * decide when the prompt should show.
 */
package com.jalvirio.galleryvault;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jalvirio.galleryvault.adconfig.AppUtils;
import privatepic.galleryvaultapp.safegallery.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, and rate, share, feedback and exit on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHomeTest {

    private static final String PIN = "2580";

    @Before
    public void setUp() {
        AppHost.setUp();
        // Stored before any activity starts, so every screen in these tests finds the PIN already
        // set.
        AppUtils.putString(AppHost.app(), "valid_password", PIN);
    }

    private static SplashActivity home() {
        SplashActivity home = AppHost.start(SplashActivity.class);
        AppHost.idleFor(1000);
        return home;
    }

    private static SettingActivity settings(Activity home) {
        AppHost.click(home, R.id.img_settings);
        return (SettingActivity) AppHost.follow(home);
    }

    /**
     * Uses the application's shadow, so a start from home or from settings shows up here alike.
     * Each call takes one intent off the queue; with none left it returns null.
     */
    private static Intent next() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /**
     * Unlike LockTest.type, this helper handles no back or clear keys, only digits.
     */
    private static void type(Activity pin, String digits) {
        int[] keys = {R.id.lout_num0, R.id.lout_num1, R.id.lout_num2, R.id.lout_num3, R.id.lout_num4,
                R.id.lout_num5, R.id.lout_num6, R.id.lout_num7, R.id.lout_num8, R.id.lout_num9};
        for (char digit : digits.toCharArray()) {
            AppHost.click(pin, keys[digit - '0']);
        }
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * The showing alert dialog with the given title, or null.
     */
    private static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later dismissed stay in the shown list, so only those
            // still showing are checked. alertTitle is the title view of the support AlertDialog.
            TextView titleView = dialog.isShowing() ? dialog.findViewById(R.id.alertTitle) : null;
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String rateTitle() {
        // Formatted from rate_us_title with the app name, so the text matches the title of the
        // prompt that is shown.
        return AppHost.app().getString(R.string.rate_us_title, AppHost.app().getString(R.string.app_name));
    }

    private static void returnTo(SplashActivity home, Activity started) {
        // The started screen is finished before finishTo hands control back to home. The 1000 ms
        // idle then lets any prompt home shows on return appear before the test checks.
        started.finish();
        AppHost.finishTo(home, started);
        AppHost.idleFor(1000);
    }

    private static void returnFromDashboard(SplashActivity home) {
        // Enters the vault through the PIN screen, so the return comes from the dashboard rather
        // than from settings.
        AppHost.click(home, R.id.img_gallery_private);
        Activity pin = AppHost.follow(home);
        type(pin, PIN);
        AppHost.finishTo(home, pin);
        returnTo(home, AppHost.follow(home));
    }

    @Test
    public void soundAndVibrateSwitchesPersistAndSilenceThePinScreen() {
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        SplashActivity home = home();
        SettingActivity settings = settings(home);
        // Both switches start on when nothing has been stored.
        assertTrue(checked(settings, R.id.tgOnOff) && checked(settings, R.id.tgvibrateOnOff));
        AppHost.click(settings, R.id.lout_sound);
        AppHost.click(settings, R.id.lout_vibrate);
        assertFalse(checked(settings, R.id.tgOnOff) || checked(settings, R.id.tgvibrateOnOff));
        returnTo(home, settings);

        SettingActivity again = settings(home);
        assertFalse("the switches reopen as left", checked(again, R.id.tgOnOff) || checked(again, R.id.tgvibrateOnOff));
        // With sound and vibration off, a wrong current PIN must keep the screen open with no
        // click player and 0 ms of vibration.
        AppHost.click(again, R.id.lay_change_pin);
        Activity pin = AppHost.follow(again);
        type(pin, "1111");
        assertFalse(pin.isFinishing());
        assertEquals("no key click", 0, players[0]);
        assertEquals("no vibration", 0, shadowOf(pin.getSystemService(Vibrator.class)).getMilliseconds());

        AppHost.click(again, R.id.lout_sound);
        assertTrue(checked(again, R.id.tgOnOff));
        // Turning sound back on stores 0, so 0 means on and 1 (as in LockTest) means off.
        assertEquals(0, AppUtils.getInt(again, "param_valid_sound", -1));
    }

    @Test
    public void lockTypeBecomesPatternThenThePatternChanges() {
        SettingActivity settings = settings(home());
        AppHost.click(settings, R.id.changePasswordType);
        Activity lockType = AppHost.follow(settings);
        AppHost.click(lockType, R.id.lay_lock_pattern);
        Activity set = AppHost.follow(lockType);
        // Two identical strokes set the pattern. The lock-type screen then finishes on its own
        // once the pattern screen returns.
        LockTest.draw(set, 0, 1, 2, 5);
        LockTest.draw(set, 0, 1, 2, 5);
        AppHost.finishTo(lockType, set);
        assertTrue(lockType.isFinishing());
        AppHost.finishTo(settings, lockType);
        assertEquals(1, AppUtils.getInt(settings, "valid_locktype", 0));
        assertEquals(settings.getString(R.string.lbl_change_pattern), label(settings, R.id.txt_change_pin));

        String old = AppUtils.getString(settings, "valid_pattern", "");
        AppHost.click(settings, R.id.lay_change_pin);
        Activity ask = AppHost.follow(settings);
        assertEquals(ask.getString(R.string.lbl_enter_pattern), label(ask, R.id.txt_enter_pattern));
        LockTest.draw(ask, 0, 1, 2, 5);
        AppHost.finishTo(settings, ask);
        Activity change = AppHost.follow(settings);
        assertEquals(change.getString(R.string.lbl_change_pattern), label(change, R.id.txt_enter_pattern));
        // Dots 6, 7, 8 and 5 are the bottom row, then the middle of the right column; this differs
        // from the old pattern.
        LockTest.draw(change, 6, 7, 8, 5);
        LockTest.draw(change, 6, 7, 8, 5);
        assertTrue(change.isFinishing());
        assertNotEquals(old, AppUtils.getString(settings, "valid_pattern", old));
    }

    @Test
    public void changePinAsksTheCurrentOneThenSetsTheNewOne() {
        SettingActivity settings = settings(home());
        AppHost.click(settings, R.id.lay_change_pin);
        Activity ask = AppHost.follow(settings);
        assertEquals(ask.getString(R.string.lbl_enter_password), label(ask, R.id.txt_enter_password));
        type(ask, PIN);
        AppHost.finishTo(settings, ask);
        Activity change = AppHost.follow(settings);
        // After the current PIN is given, the next screen is in change mode and needs the new PIN
        // twice.
        assertEquals(change.getString(R.string.lbl_change_password), label(change, R.id.txt_enter_password));
        type(change, "1357");
        type(change, "1357");
        assertTrue(change.isFinishing());
        assertEquals("1357", AppUtils.getString(settings, "valid_password", ""));
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingActivity settings = settings(home());
        AppHost.click(settings, R.id.lay_about_us);
        Activity about = AppHost.follow(settings);
        assertEquals(about.getString(R.string.lbl_version, "1.0"), label(about, R.id.txt_version));
    }

    /** Tell a friend shares the store link, more from us opens the store; offline both show the connection dialog. */
    @Test
    public void tellAFriendAndMoreFromUsNeedTheNetwork() {
        SettingActivity settings = settings(home());
        AppHost.click(settings, R.id.lay_tell_a_friend);
        // Tell a friend starts a chooser, whose EXTRA_INTENT holds the SEND intent.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + settings.getPackageName()));
        AppHost.click(settings, R.id.lay_more_from_us);
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        // Offline, each click shows the connection dialog and starts nothing. The dialog is
        // dismissed so the next pass finds a newly shown one rather than this one.
        AppHost.setOnline(false);
        String title = settings.getString(R.string.title_connection);
        for (int id : new int[]{R.id.lay_tell_a_friend, R.id.lay_more_from_us}) {
            AppHost.click(settings, id);
            AlertDialog offline = dialog(title);
            assertNotNull(offline);
            assertNull(next());
            offline.dismiss();
        }
    }

    @Test
    public void rateOpensTheStorePageAndNeverAsksAgain() {
        SplashActivity home = home();
        AppHost.click(home, R.id.img_rate);
        // The rate button opens the store page as a market URI.
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()), next().getData());
        // Four returns from settings cover both the first return and the fourth, the two points at
        // which the prompt would otherwise show.
        for (int i = 0; i < 4; i++) {
            returnTo(home, settings(home));
        }
        assertNull(dialog(rateTitle()));
    }

    /** The rate-us prompt shows on the first return from the vault or settings, then after every third. */
    @Test
    public void rateUsPromptComesAfterThreeReturns() {
        SplashActivity home = home();
        returnTo(home, settings(home));
        AlertDialog first = dialog(rateTitle());
        assertNotNull(first);
        // Declining the prompt still leaves it set to come back later, unlike rating.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        returnFromDashboard(home);
        // This is the third return, still before the prompt comes due again.
        returnTo(home, settings(home));
        assertNull(dialog(rateTitle()));
        // The fourth return, three after the first, brings the prompt back.
        returnFromDashboard(home);
        assertNotNull(dialog(rateTitle()));
    }

    /** Share sends the store link; feedback mails the support address. */
    @Test
    public void shareAndFeedbackSendTheirIntents() {
        SplashActivity home = home();
        AppHost.click(home, R.id.img_share);
        // Share also uses a chooser, whose inner intent carries the store link.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + home.getPackageName()));
        AppHost.click(home, R.id.img_feedback);
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{home.getString(R.string.support_address)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback for"));
    }

    /** Back once toasts and stays; a second press within 3 s goes home and finishes, a later one only toasts again. */
    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        SplashActivity home = home();
        home.onBackPressed();
        assertEquals(home.getString(R.string.msg_exit_application), ShadowToast.getTextOfLatestToast());
        // 3100 ms is past the 3 s window, so the next press counts as a first press again.
        AppHost.idleFor(3100);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertNull(next());
        // 2000 ms after the previous press falls inside the window, so this press finishes home
        // and starts the HOME category intent.
        AppHost.idleFor(2000);
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        AppHost.idleFor(3100);
    }
}
