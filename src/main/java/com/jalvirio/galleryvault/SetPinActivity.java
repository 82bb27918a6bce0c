/*
 * Runs a four-digit PIN keypad that either checks the stored PIN or records a new one entered
 * twice. Each digit key appends to enteredPin and calls updateDots, which redraws the four dot
 * images. Once four digits are present, updateDots either keeps them in firstEntry and asks for
 * confirmation, or compares them with firstEntry. A match saves the PIN under "valid_password"
 * with "valid_locktype" 0 and finishes with RESULT_OK; a mismatch clears the entry and shakes the
 * layout. In set mode initViews preloads firstEntry with any stored PIN, so the same comparison
 * path checks an existing PIN.
 */
package com.jalvirio.galleryvault;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;

import privatepic.galleryvaultapp.safegallery.R;

public class SetPinActivity extends LocalBaseActivity {

    /**
     * Player for the latest click sound; playClickSound releases it before creating the next one,
     * and onDestroy releases it when the screen closes.
     */
    private MediaPlayer mediaPlayer;
    private RelativeLayout num1Layout;
    private RelativeLayout num2Layout;
    private RelativeLayout num3Layout;
    private RelativeLayout num4Layout;
    private RelativeLayout num5Layout;
    private RelativeLayout num6Layout;
    private RelativeLayout num7Layout;
    private RelativeLayout num8Layout;
    private RelativeLayout num9Layout;
    private RelativeLayout num0Layout;
    private RelativeLayout clearLayout;
    private RelativeLayout backspaceLayout;
    private ImageView dot1Image;
    private ImageView dot2Image;
    private ImageView dot3Image;
    private ImageView dot4Image;
    private TextView passwordText;

    private LinearLayout mainPassLayout;
    private String logTag = SetPinActivity.class.getSimpleName();
    /**
     * First complete entry waiting for confirmation, or the stored PIN when one is being checked;
     * while it is empty, the next four-digit entry is taken as the first one.
     */
    private String firstEntry = "";
    /**
     * Digits typed so far; it stays between zero and four characters because the digit listeners
     * stop appending at length 4.
     */
    private String enteredPin = "";
    /**
     * True unless the launching intent carries "is_set_pin" explicitly set to false; false selects
     * the change flow, which starts with an empty firstEntry and the change label.
     */
    private boolean isSetPinMode = true;
    /**
     * Drawable ids for filled and empty dots; applyBackgrounds assigns the same values again.
     */
    private int filledDotResId = R.drawable.pin_view_feel_dot;
    private int emptyDotResId = R.drawable.pin_view_open_dot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);

        // A missing intent, missing extras or an absent key all count as set mode, so only an
        // explicit false extra switches to change mode; for example, a launch with no extras gives
        // true.
        isSetPinMode = getIntent() == null || getIntent().getExtras() == null ||
                !getIntent().getExtras().containsKey("is_set_pin") || getIntent().getExtras().getBoolean("is_set_pin", false);
        // initViews reads isSetPinMode, so the mode must be decided before it runs.
        initViews();
        // Native ad loading and ad processing are attempted only when a network is available.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadNativeAd();
            checkProcessAd();
        }
    }

    public void initViews() {
        num1Layout = findViewById(R.id.lout_num1);
        num2Layout = findViewById(R.id.lout_num2);
        num3Layout = findViewById(R.id.lout_num3);
        num4Layout = findViewById(R.id.lout_num4);
        num5Layout = findViewById(R.id.lout_num5);
        num6Layout = findViewById(R.id.lout_num6);
        num7Layout = findViewById(R.id.lout_num7);
        num8Layout = findViewById(R.id.lout_num8);
        num9Layout = findViewById(R.id.lout_num9);
        num0Layout = findViewById(R.id.lout_num0);
        backspaceLayout = findViewById(R.id.lout_numback);
        clearLayout = findViewById(R.id.lout_clear);
        dot1Image = findViewById(R.id.img_dot1);
        dot2Image = findViewById(R.id.img_dot2);
        dot3Image = findViewById(R.id.img_dot3);
        dot4Image = findViewById(R.id.img_dot4);

        passwordText = findViewById(R.id.txt_enter_password);

        mainPassLayout = findViewById(R.id.lay_main_pass_code);
        // With a stored PIN, firstEntry is preloaded with it, so the next four digits are compared
        // against it instead of being kept as a new first entry; with no stored PIN, the label
        // asks the user to set one.
        if (isSetPinMode) {
            if (!AppUtils.getString(getActivityContext(), "valid_password", "").equals("")) {
                firstEntry = AppUtils.getString(getActivityContext(), "valid_password", "");
                passwordText.setText(R.string.lbl_enter_password);
            } else {
                passwordText.setText(R.string.lbl_set_password);
            }
        } else {
            passwordText.setText(R.string.lbl_change_password);
        }
        applyBackgrounds();
        setKeypadListeners();
    }

    public void applyBackgrounds() {
        filledDotResId = R.drawable.pin_view_feel_dot;
        emptyDotResId = R.drawable.pin_view_open_dot;
        // A stored "valid_background" of 0, which is also the default when unset, means no custom
        // background and gives the default image; any other value is used directly as a drawable
        // resource id.
        if (AppUtils.getInt(getActivityContext(), "valid_background", 0) != 0) {
            mainPassLayout.setBackgroundResource(AppUtils.getInt(getActivityContext(), "valid_background", R.drawable.img_background));
        } else {
            mainPassLayout.setBackgroundResource(R.drawable.img_background);
        }
        // Every key, including clear and backspace, gets the same pressed-state background.
        num1Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num2Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num3Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num4Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num5Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num6Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num7Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num8Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num9Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        num0Layout.setBackgroundResource(R.drawable.pin_view_number_press);
        backspaceLayout.setBackgroundResource(R.drawable.pin_view_number_press);
        clearLayout.setBackgroundResource(R.drawable.pin_view_number_press);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While an existing PIN is being checked in set mode, Back first launches the home screen
        // as a new task; the key event is then still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSetPinMode && !AppUtils.getString(getActivityContext(), "valid_password", "").equals("")) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setKeypadListeners() {
        // Each of the ten digit listeners plays the click, then appends its digit only while fewer
        // than four digits are entered, so a fifth press is ignored; for example, "123" plus 7
        // becomes "1237" and reaches the completion step in updateDots.
        num1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "1";
                    updateDots(enteredPin);
                }
            }
        });
        num2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "2";
                    updateDots(enteredPin);
                }
            }
        });
        num3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "3";
                    updateDots(enteredPin);
                }
            }
        });
        num4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "4";
                    updateDots(enteredPin);
                }
            }
        });
        num5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "5";
                    updateDots(enteredPin);
                }
            }
        });
        num6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "6";
                    updateDots(enteredPin);
                }
            }
        });
        num7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "7";
                    updateDots(enteredPin);
                }
            }
        });
        num8Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "8";
                    updateDots(enteredPin);
                }
            }
        });
        num9Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "9";
                    updateDots(enteredPin);
                }
            }
        });
        num0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if (enteredPin.length() != 4) {
                    enteredPin = enteredPin + "0";
                    updateDots(enteredPin);
                }
            }
        });
        // Backspace gets the current entry; when that entry is empty, it may step back from the
        // confirm prompt to the first entry.
        backspaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                handleBackspace(enteredPin);
            }
        });
        // Clear drops all typed digits but keeps firstEntry, so during confirmation the user stays
        // on the confirm step.
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                clearPin();
            }
        });
    }

    /**
     * A "param_valid_sound" value of 0, which is also the default, means sound is on;
     * SettingActivity writes 1 to turn it off.
     */
    private void playClickSound() {
        // Any exception while creating or starting playback is printed and swallowed, so a sound
        // failure does not stop the key press from being handled.
        try {
            if (AppUtils.getInt(getActivityContext(), "param_valid_sound", 0) == 0) {
                // The previous player is stopped and released before a new one is created, so
                // rapid presses do not pile up players.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(getActivityContext(), R.raw.click);
                mediaPlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the last click player so it does not outlive the activity.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * For lengths 1 to 4, removes the last digit and redraws the dots; for example, "482" becomes
     * "48" with two filled dots. On an empty entry with a pending firstEntry, it steps back from
     * the confirm prompt: the first entry goes back into enteredPin, all four dots are filled and
     * firstEntry is cleared. updateDots is not called here, so the restored digits are not
     * resubmitted, and digit keys stay blocked until a backspace removes one.
     */
    private void handleBackspace(String enteredPassword) {
        Logger.logDebug(logTag, "clear" + enteredPassword.length());

        if (enteredPassword.length() == 0) {
            Logger.logDebug(logTag, "clear" + enteredPassword.length());
            if (firstEntry.length() != 0 && isSetPinMode) {
                // When a stored PIN is being checked, firstEntry holds that PIN, so it is neither
                // cleared nor shown as the user's entry; only the label is reset.
                if (!AppUtils.getString(getActivityContext(), "valid_password", "").equals("")) {
                    passwordText.setText(R.string.lbl_enter_password);
                } else {
                    passwordText.setText(R.string.lbl_set_password);
                    enteredPin = firstEntry;
                    firstEntry = "";
                    try {
                        dot1Image.setImageResource(filledDotResId);
                        dot2Image.setImageResource(filledDotResId);
                        dot3Image.setImageResource(filledDotResId);
                        dot4Image.setImageResource(filledDotResId);
                    } catch (Exception ex) {
                        // If drawing the dots fails, the restored entry is dropped, so enteredPin
                        // does not hold digits the dots do not show.
                        ex.printStackTrace();
                        enteredPin = "";
                    }
                }
            } else if (firstEntry.length() != 0) {
                // In change mode firstEntry never holds the stored PIN, so any pending first entry
                // is restored the same way, under the change label.
                enteredPin = firstEntry;
                firstEntry = "";
                passwordText.setText(R.string.lbl_change_password);
                try {
                    dot1Image.setImageResource(filledDotResId);
                    dot2Image.setImageResource(filledDotResId);
                    dot3Image.setImageResource(filledDotResId);
                    dot4Image.setImageResource(filledDotResId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    enteredPin = "";
                }
            }
        } else if (enteredPassword.length() == 1) {
            // Each length from 1 to 4 drops exactly the last character, so every branch has the
            // same effect.
            enteredPin = enteredPassword.substring(0,
                    enteredPassword.length() - 1);
            updateDots(enteredPin);
        } else if (enteredPassword.length() == 2) {
            enteredPin = enteredPassword.substring(0,
                    enteredPassword.length() - 1);
            updateDots(enteredPin);
        } else if (enteredPassword.length() == 3) {
            enteredPin = enteredPassword.substring(0,
                    enteredPassword.length() - 1);
            updateDots(enteredPin);
        } else if (enteredPassword.length() == 4) {
            enteredPin = enteredPassword.substring(0,
                    enteredPassword.length() - 1);
            updateDots(enteredPin);
        }
    }

    /**
     * Empties the entry and redraws all dots as empty; for length 0, updateDots does nothing more.
     */
    private void clearPin() {
        enteredPin = "";
        updateDots(enteredPin);
    }

    /**
     * Fills the first n dots for an entry of length n and empties the rest; for example, "59"
     * fills dots 1 and 2. Any exception while drawing resets enteredPin to empty. Only length 4
     * goes on to the completion step.
     */
    private void updateDots(String enteredPassword) {
        Logger.logDebug(logTag, "pass length" + enteredPassword.length());
        if (enteredPassword.length() == 0) {
            try {
                dot1Image.setImageResource(emptyDotResId);
                dot2Image.setImageResource(emptyDotResId);
                dot3Image.setImageResource(emptyDotResId);
                dot4Image.setImageResource(emptyDotResId);
            } catch (Exception ex) {
                ex.printStackTrace();
                enteredPin = "";
            }
        }
        if (enteredPassword.length() == 1) {
            try {
                dot1Image.setImageResource(filledDotResId);
                dot2Image.setImageResource(emptyDotResId);
                dot3Image.setImageResource(emptyDotResId);
                dot4Image.setImageResource(emptyDotResId);
            } catch (Exception ex) {
                ex.printStackTrace();
                enteredPin = "";
            }
        }
        if (enteredPassword.length() == 2) {
            try {
                dot1Image.setImageResource(filledDotResId);
                dot2Image.setImageResource(filledDotResId);
                dot3Image.setImageResource(emptyDotResId);
                dot4Image.setImageResource(emptyDotResId);
            } catch (Exception ex) {
                ex.printStackTrace();
                enteredPin = "";
            }
        }
        if (enteredPassword.length() == 3) {
            try {
                dot1Image.setImageResource(filledDotResId);
                dot2Image.setImageResource(filledDotResId);
                dot3Image.setImageResource(filledDotResId);
                dot4Image.setImageResource(emptyDotResId);
            } catch (Exception ex) {
                ex.printStackTrace();
                enteredPin = "";
            }
        }
        if (enteredPassword.length() == 4) {
            try {
                dot1Image.setImageResource(filledDotResId);
                dot2Image.setImageResource(filledDotResId);
                dot3Image.setImageResource(filledDotResId);
                dot4Image.setImageResource(filledDotResId);
            } catch (Exception ex) {
                ex.printStackTrace();
                enteredPin = "";
            }
            // With no first entry yet, the four digits become firstEntry and the keypad is cleared
            // for confirmation; clearPin calls this method again with an empty string, which only
            // empties the dots.
            if (TextUtils.isEmpty(firstEntry)) {
                firstEntry = enteredPassword;
                passwordText.setText(R.string.lbl_confirm_password);
                clearPin();
            } else if (firstEntry.length() != 0 && firstEntry.equals(enteredPassword)) {
                AppUtils.putInt(getActivityContext(), "valid_locktype", 0);
                AppUtils.putString(getActivityContext(), "valid_password", firstEntry);
                if (isSetPinMode) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // On a mismatch, only the current entry is cleared while firstEntry is kept, so
                // the user retries the confirmation or check instead of starting over.
                clearPin();
                // Animation and vibration failures are printed and ignored; the entry is already
                // cleared by then.
                try {
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    findViewById(R.id.shakelayout).startAnimation(shake);
                    // Vibrate for 200 milliseconds
                    if (AppUtils.getInt(getActivityContext(), "param_valid_vibrate", 0) == 0) {
                        // Reached only when "param_valid_vibrate" is 0, its default, which
                        // SettingActivity stores for vibration on; a null service is skipped.
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (v != null)
                            v.vibrate(200);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
