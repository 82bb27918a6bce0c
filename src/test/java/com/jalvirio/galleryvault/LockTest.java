/*
 * Drives the PIN and pattern lock screens under Robolectric, starting from the launcher intent as
 * a home screen would. Each test steps from one screen to the next with AppHost.follow, enters
 * input through type (key clicks) or draw (touch strokes), then checks labels, the stored
 * preferences and which activity comes next. Preferences such as valid_password and valid_locktype
 * are written before launch to choose the route the launcher takes. draw is package-visible so
 * that SettingsAndHomeTest can reuse it.
 */
package com.jalvirio.galleryvault;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.patternview.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jalvirio.galleryvault.adconfig.AppUtils;
import privatepic.galleryvaultapp.safegallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting and asking the PIN and the pattern, from the launcher's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Before
    public void setUp() {
        AppHost.setUp();
    }

    /**
     * Builds StartActivity with a MAIN/LAUNCHER intent, then idles 1000 ms so that a screen
     * StartActivity starts after a delay is there for follow.
     */
    private static StartActivity launch() {
        StartActivity start = AppHost.start(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppHost.idleFor(1000);
        return start;
    }

    private static void type(Activity pin, String keys) {
        // Indexed by digit value, so '7' - '0' = 7 picks lout_num7.
        int[] digits = {R.id.lout_num0, R.id.lout_num1, R.id.lout_num2, R.id.lout_num3, R.id.lout_num4,
                R.id.lout_num5, R.id.lout_num6, R.id.lout_num7, R.id.lout_num8, R.id.lout_num9};
        for (char key : keys.toCharArray()) {
            // '<' is the back key and 'C' is the clear key. Any other character outside '0' to '9'
            // would index past the array and throw. For example, "12<345" clicks 1, 2, back, 3, 4,
            // 5.
            AppHost.click(pin, key == '<' ? R.id.lout_numback : key == 'C' ? R.id.lout_clear : digits[key - '0']);
        }
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the dots, given as row * 3 + column, with one finger stroke.
     */
    static void draw(Activity activity, int... dots) {
        PatternView view = activity.findViewById(R.id.patternView);
        // The padded area is split into a 3 by 3 grid, so each dot sits at the centre of its cell.
        float cellW = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellH = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // For dot 5, the column is 5 % 3 = 2 and the row is 5 / 3 = 1, so x = padLeft + 2.5 *
            // cellW and y = padTop + 1.5 * cellH.
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * cellW;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * cellH;
            // Only the first dot gets DOWN and the rest get MOVE, so the dots form one stroke.
            // Event times rise by 1 ms per dot.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            // UP at the last dot's position ends the stroke, which is what makes the view take the
            // pattern.
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        AppHost.idle();
    }

    @Test
    public void firstRunSetsPinTwiceThenGoesHome() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StartActivity start = launch();
        Activity pin = AppHost.follow(start);
        assertTrue(pin instanceof SetPinActivity);
        assertEquals(pin.getString(R.string.lbl_set_password), label(pin, R.id.txt_enter_password));

        // The back key removes the 2, so the first entry is 1345. After four digits the label
        // switches to the confirm prompt.
        type(pin, "12<345");
        assertEquals(pin.getString(R.string.lbl_confirm_password), label(pin, R.id.txt_enter_password));
        assertTrue("a key click plays the sound", players.size() > 0 && shadowOf(players.get(players.size() - 1))
                .getState() == ShadowMediaPlayer.State.STARTED);
        // Clear wipes the 99, so the confirmation is 1345 and matches. The PIN is then saved, with
        // lock type 0.
        type(pin, "99C1345");
        assertEquals("1345", AppUtils.getString(pin, "valid_password", ""));
        assertEquals(0, AppUtils.getInt(pin, "valid_locktype", -1));
        assertTrue(pin.isFinishing());

        // Once the PIN screen finishes, control returns to StartActivity, which goes on to
        // SplashActivity.
        AppHost.finishTo(start, pin);
        assertEquals(SplashActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void differingSecondEntryClearsAndStays() {
        AppUtils.putInt(AppHost.app(), "param_valid_sound", 1);
        int[] created = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0]++);
        Activity pin = AppHost.follow(launch());
        type(pin, "1234");
        // A second entry that differs leaves the screen open and stores no password.
        type(pin, "4321");
        assertFalse(pin.isFinishing());
        assertEquals("", AppUtils.getString(pin, "valid_password", ""));
        assertEquals("sound turned off", 0, created[0]);
        // Typing 1234 again finishes the screen, so the mismatch only cleared the second entry.
        type(pin, "1234");
        assertTrue("the first entry still stands after the mismatch", pin.isFinishing());
    }

    @Test
    public void pinUnlocksTheVaultAndAWrongOneClears() {
        // With a PIN already stored, the launcher goes to SplashActivity instead of the set-PIN
        // screen.
        AppUtils.putString(AppHost.app(), "valid_password", "2580");
        StartActivity start = launch();
        Activity splash = AppHost.follow(start);
        assertTrue(splash instanceof SplashActivity);

        AppHost.click(splash, R.id.img_gallery_private);
        Activity pin = AppHost.follow(splash);
        assertEquals(pin.getString(R.string.lbl_enter_password), label(pin, R.id.txt_enter_password));
        // A volume key must not start any activity, for example a jump to the home screen.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull("a volume key leaves the app open", shadowOf(pin).getNextStartedActivity());
        type(pin, "1111");
        assertFalse(pin.isFinishing());
        type(pin, "2580");
        assertTrue(pin.isFinishing());

        AppHost.finishTo(splash, pin);
        assertEquals(DashBoardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void patternIsSetTwiceThenUnlocks() {
        // Lock type 1 makes the launcher open SetPatternActivity instead of the PIN screen.
        AppUtils.putInt(AppHost.app(), "valid_locktype", 1);
        StartActivity start = launch();
        Activity set = AppHost.follow(start);
        assertTrue(set instanceof SetPatternActivity);

        // Three dots fall below the four-dot minimum, so only a toast appears.
        draw(set, 0, 1, 2);
        assertEquals(set.getString(R.string.error_please_choose_at_least_4_dots), ShadowToast.getTextOfLatestToast());
        // Dots 0, 1, 2 and 5 are the top row, then the middle of the right column.
        draw(set, 0, 1, 2, 5);
        assertEquals(set.getString(R.string.lbl_confirm_pattern), label(set, R.id.txt_enter_pattern));
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals(1, AppUtils.getInt(set, "valid_locktype", 0));
        AppHost.finishTo(start, set);
        Activity splash = AppHost.follow(start);

        AppHost.click(splash, R.id.img_gallery_private);
        Activity unlock = AppHost.follow(splash);
        unlock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNull("a volume key leaves the app open", shadowOf(unlock).getNextStartedActivity());
        // Dots 0, 4, 8 and 7 (the diagonal, then the bottom middle) differ from the stored
        // pattern, so a not-matched toast appears and the screen stays open.
        draw(unlock, 0, 4, 8, 7);
        assertEquals(unlock.getString(R.string.error_pattern_not_matched), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        draw(unlock, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
        AppHost.finishTo(splash, unlock);
        assertEquals(DashBoardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
