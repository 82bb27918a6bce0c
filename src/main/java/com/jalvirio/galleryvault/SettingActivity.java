/*
 * Builds the settings screen: sound and vibration toggles stored as 0 for on and 1 for off, links
 * to the lock type chooser, the about page, sharing and more apps, and a change-lock row. Changing
 * the lock takes two steps. The PIN or pattern screen is first opened in set mode with request
 * code 321 or 322, which for a stored PIN checks it. Only a RESULT_OK from that step lets
 * openChangeLock open the same screen in change mode. onActivityResult refreshes the change-lock
 * label after every returned result.
 */
package com.jalvirio.galleryvault;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;

import privatepic.galleryvaultapp.safegallery.R;

public class SettingActivity extends LocalBaseActivity {

    /**
     * Text of the change-lock row; updateChangeLockLabel switches it between the pattern and
     * password wording.
     */
    private TextView changePinLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        TextView titleText = (TextView) findViewById(R.id.txt_title_folder);
        titleText.setText(getString(R.string.title_settings));

        final RelativeLayout soundLayout = (RelativeLayout) findViewById(R.id.lout_sound);
        final SwitchCompat soundSwitch = (SwitchCompat) findViewById(R.id.tgOnOff);
        // Tapping the row flips its selected state and mirrors it on the switch. It stores 0 when
        // sound is turned on and 1 when it is turned off; SetPinActivity plays clicks only for 0.
        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundLayout.isSelected()) {
                    soundLayout.setSelected(false);
                    soundSwitch.setChecked(false);
                    AppUtils.putInt(getActivityContext(), "param_valid_sound", 1);
                } else {
                    soundLayout.setSelected(true);
                    soundSwitch.setChecked(true);
                    AppUtils.putInt(getActivityContext(), "param_valid_sound", 0);
                }
            }
        });
        // An unset value defaults to 0, so sound starts enabled; the row's selected state is then
        // matched to the switch, so the first tap toggles from the shown state.
        if (AppUtils.getInt(getActivityContext(), "param_valid_sound", 0) == 0) {
            soundSwitch.setChecked(true);
        } else {
            soundSwitch.setChecked(false);
        }
        soundLayout.setSelected(soundSwitch.isChecked());

        final RelativeLayout vibrateLayout = (RelativeLayout) findViewById(R.id.lout_vibrate);
        final SwitchCompat vibrateSwitch = (SwitchCompat) findViewById(R.id.tgvibrateOnOff);

        // Same toggle scheme for vibration; SetPinActivity vibrates on a PIN mismatch only while
        // the stored value is 0.
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vibrateLayout.isSelected()) {
                    vibrateLayout.setSelected(false);
                    vibrateSwitch.setChecked(false);
                    AppUtils.putInt(getActivityContext(), "param_valid_vibrate", 1);
                } else {
                    vibrateLayout.setSelected(true);
                    vibrateSwitch.setChecked(true);
                    AppUtils.putInt(getActivityContext(), "param_valid_vibrate", 0);
                }
            }
        });
        if (AppUtils.getInt(getActivityContext(), "param_valid_vibrate", 0) == 0) {
            vibrateSwitch.setChecked(true);
        } else {
            vibrateSwitch.setChecked(false);
        }
        vibrateLayout.setSelected(vibrateSwitch.isChecked());

        RelativeLayout changePasswordTypeLayout = (RelativeLayout) findViewById(R.id.changePasswordType);
        changePasswordTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, LockTypeActivity.class);
                // Code 108 matches no branch in onActivityResult, which for it only refreshes the
                // change-lock label.
                startActivityWithAd(getActivityContext(), intent, 108);
            }
        });

        changePinLabel = (TextView) findViewById(R.id.txt_change_pin);
        updateChangeLockLabel();
        RelativeLayout changePinLayout = (RelativeLayout) findViewById(R.id.lay_change_pin);
        changePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Lock type 1 selects the pattern screen; any other value, including the
                    // default 0, selects the PIN screen. Both open in set mode, which on
                    // SetPinActivity checks the stored PIN first, and onActivityResult waits for
                    // their codes, 321 and 322.
                    if (AppUtils.getInt(getActivityContext(), "valid_locktype", 0) == 1) {
                        Intent intent = new Intent(getActivityContext(), SetPatternActivity.class);
                        intent.putExtra("is_set_pattern", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityWithAd(getActivityContext(), intent, 322);
                    } else {
                        Intent intent = new Intent(getActivityContext(), SetPinActivity.class);
                        intent.putExtra("is_set_pin", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityWithAd(getActivityContext(), intent, 321);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        RelativeLayout aboutUS = (RelativeLayout) findViewById(R.id.lay_about_us);
        aboutUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent about = new Intent(getActivityContext(), AboutUSActivity.class);
                startActivityWithAd(getActivityContext(), about, 108);
            }
        });

        RelativeLayout tellFriend = (RelativeLayout) findViewById(R.id.lay_tell_a_friend);
        tellFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without a network, a dialog reports that no connection is available instead
                    // of sharing the app.
                    if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                        permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection),
                                getString(R.string.msg_connection_not_available), false);
                    } else {
                        StoragePaths.shareApp(getActivityContext());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });

        RelativeLayout lay_more_from_us = (RelativeLayout) findViewById(R.id.lay_more_from_us);
        lay_more_from_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same network check as the share row, here before opening the more-apps link.
                    if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                        permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection),
                                getString(R.string.msg_connection_not_available), false);
                    } else {
                        StoragePaths.openMoreApps(getActivityContext());
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadNativeAd();
            checkProcessAd();
        }
    }

    /**
     * Called at creation and after every activity result, so the row text follows the current
     * "valid_locktype".
     */
    public void updateChangeLockLabel() {
        if (AppUtils.getInt(getActivityContext(), "valid_locktype", 0) == 1) {
            changePinLabel.setText(getString(R.string.lbl_change_pattern));
        } else {
            changePinLabel.setText(getString(R.string.lbl_change_password));
        }
    }

    /**
     * Second step of the change flow: opens the screen for the current lock type with its set flag
     * false, so SetPinActivity starts with an empty first entry and asks for a new PIN twice.
     */
    private void openChangeLock() {
        try {
            if (AppUtils.getInt(getActivityContext(), "valid_locktype", 0) == 1) {
                Intent intent = new Intent(getActivityContext(), SetPatternActivity.class);
                intent.putExtra("is_set_pattern", false);
                startActivityWithAd(getActivityContext(), intent, 108);
            } else {
                Intent intent = new Intent(getActivityContext(), SetPinActivity.class);
                intent.putExtra("is_set_pin", false);
                startActivityWithAd(getActivityContext(), intent, 108);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful check from 321 (PIN) or 322 (pattern) continues to the change screen;
        // a cancelled or failed check only refreshes the label.
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                openChangeLock();
            }
        } else if (requestCode == 322) {
            if (resultCode == RESULT_OK) {
                openChangeLock();
            }
        }
        updateChangeLockLabel();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; the event is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
