/*
 * Turns a server response cached under "last_responce_data", plus counters and timestamps kept
 * under string keys through AppUtils, into ad settings and yes/no display decisions, so every
 * caller in the app shares the same state. saveRemoteConfig copies response fields into separate
 * keys. resetAdDefaults then writes fixed defaults and overrides them from the meta_data JSON that
 * saveRemoteConfig stores. As ad networks keep failing, the error methods step the "add_data" mode
 * down toward 0. Each increment method feeds the matching should-show method, which spaces
 * interstitial and direct ads by a configured position. The time gates compare the current clock
 * with stored timestamps and intervals.
 */
package jalvirio.galleryvault.adconfig;

import android.content.Context;

import com.android.objects.MetaDataCategory;
import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds no state of its own apart from TAG. Every method reads and writes keyed values through
 * AppUtils, so changes made by one method are what the next method sees.
 */
public class AdConfigManager {

    /**
     * Tag used for every Logger.logInfo message here. It is public and not final, so other code
     * can reassign it.
     */
    public static String TAG = "LocalBaseActivity";

    /**
     * Reparses the stored response and, only when its statuscode is 1, writes each field to its
     * own key. Other methods read those keys rather than parsing the JSON again.
     */
    public static void saveRemoteConfig(Context context) {
        try {
            // The key is read with this exact spelling. Any writer that used a different spelling
            // would leave it empty, and the method would then write nothing.
            String last_response_data = AppUtils.getString(context, "last_responce_data", "");
            if (last_response_data != null && last_response_data.length() > 0) {
                Logger.logInfo(TAG, "response:" + last_response_data);
                // A malformed JSON string makes Gson throw here, before any write. The catch below
                // then leaves all stored settings as they were.
                ResponseApp responseApp = new com.google.gson.Gson().fromJson(last_response_data, new TypeToken<ResponseApp>() {
                }.getType());
                // A null parse result, or any statuscode other than 1, skips every write, so
                // values from an earlier successful response remain.
                if (responseApp != null && responseApp.statuscode == 1) {

                    // Only the value 1 counts as true for these integer flags. A response value of
                    // 0, 2 or anything else stores false.
                    if (responseApp.rotate_data == 1) {
                        AppUtils.putBoolean(context, "rotate_data", true);
                    } else {
                        AppUtils.putBoolean(context, "rotate_data", false);
                    }

                    if (responseApp.show_progress == 1) {
                        AppUtils.putBoolean(context, "show_progress", true);
                    } else {
                        AppUtils.putBoolean(context, "show_progress", false);
                    }

                    if (responseApp.direct_add == 1) {
                        AppUtils.putBoolean(context, "direct_add", true);
                    } else {
                        AppUtils.putBoolean(context, "direct_add", false);
                    }

                    if (responseApp.set_cancelable == 1) {
                        AppUtils.putBoolean(context, "set_cancelable", true);
                    } else {
                        AppUtils.putBoolean(context, "set_cancelable", false);
                    }

                    // The same value is stored twice. The increment…Error methods later rewrite
                    // only "add_data", so "add_data_actual" keeps the mode the server last sent.
                    AppUtils.putInt(context, "add_data", responseApp.add_data);
                    AppUtils.putInt(context, "add_data_actual", responseApp.add_data);

                    AppUtils.putInt(context, "photo_ideas", responseApp.photo_ideas);

                    // Written only when present. A response without a token keeps the token stored
                    // before, which differs from the ad IDs below.
                    if (responseApp.token != null) {
                        AppUtils.putString(context, "token", responseApp.token);
                    }

                    // The ad IDs are always written. A null ID replaces any earlier stored ID with
                    // a fixed non-empty string instead of keeping the old one, so the length
                    // checks in the error methods only see an empty ID if the response itself sent
                    // "".
                    if (responseApp.google_app_id != null) {
                        AppUtils.putString(context, "google_app_id", responseApp.google_app_id);
                    } else {
                        AppUtils.putString(context, "google_app_id", "YOUR_GOOGLE_APP_ID");
                    }

                    if (responseApp.google_banner_id != null) {
                        AppUtils.putString(context, "google_banner_id", responseApp.google_banner_id);
                    } else {
                        AppUtils.putString(context, "google_banner_id", "YOUR_GOOGLE_BANNER_ID");
                    }

                    if (responseApp.google_interstitial_id != null) {
                        AppUtils.putString(context, "google_interstitial_id", responseApp.google_interstitial_id);
                    } else {
                        AppUtils.putString(context, "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID");
                    }
                    if (responseApp.google_reward_video_id != null) {
                        AppUtils.putString(context, "google_reward_video_id", responseApp.google_reward_video_id);
                    } else {
                        AppUtils.putString(context, "google_reward_video_id", "YOUR_GOOGLE_REWARD_VIDEO_ID");
                    }

                    if (responseApp.facebook_banner_id != null) {
                        AppUtils.putString(context, "facebook_banner_id", responseApp.facebook_banner_id);
                    } else {
                        AppUtils.putString(context, "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID");
                    }

                    if (responseApp.facebook_interstitial_id != null) {
                        AppUtils.putString(context, "facebook_interstitial_id", responseApp.facebook_interstitial_id);
                    } else {
                        AppUtils.putString(context, "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID");
                    }
                    if (responseApp.facebook_native_banner_id != null) {
                        AppUtils.putString(context, "facebook_native_banner_id", responseApp.facebook_native_banner_id);
                    } else {
                        AppUtils.putString(context, "facebook_native_banner_id", "YOUR_FACEBOOK_NATIVE_BANNER_ID");
                    }

                    // Positions are copied without checks. interstitial_position and
                    // direct_position become the window sizes that shouldShowInterstitialAd and
                    // shouldShowDirectAd compare their counters against.
                    AppUtils.putInt(context, "interstitial_position", responseApp.interstitial_position);
                    AppUtils.putInt(context, "direct_position", responseApp.direct_position);
                    AppUtils.putInt(context, "rotate_position", responseApp.rotate_position);

                    // Like token, category_id and meta_data are overwritten only by non-null
                    // values.
                    if (responseApp.category_id != null) {
                        AppUtils.putString(context, "category_id", responseApp.category_id);
                    }

                    // Stored as a raw JSON string. resetAdDefaults parses it later, so
                    // resetAdDefaults must run after this method for new meta values to take
                    // effect.
                    if (responseApp.meta_data != null) {
                        AppUtils.putString(context, "meta_data", responseApp.meta_data);
                    }

                }

            }

        } catch (Exception ex) {
            // Every failure is only logged. The caller never sees an exception.
            Logger.logException(ex);
        }
    }

    /**
     * Always returns a list and never null. The list is empty when no response is stored, when
     * statuscode is not 1, or when the response has no apps.
     */
    public static ArrayList<MoreAppData> getMoreAppsList(Context context) {
        // A fresh list on each call, so the shuffling below never touches the parsed response.
        ArrayList<MoreAppData> moreappslist = new ArrayList<MoreAppData>();
        try {
            String last_response_data = AppUtils.getString(context, "last_responce_data", "");
            if (last_response_data != null && last_response_data.length() > 0) {
                Logger.logInfo(TAG, "response:" + last_response_data);
                ResponseApp responseApp = new com.google.gson.Gson().fromJson(last_response_data, new TypeToken<ResponseApp>() {
                }.getType());
                if (responseApp != null && responseApp.statuscode == 1) {

                    if (responseApp.moreAppDatas != null && !responseApp.moreAppDatas.isEmpty()) {

                        // Skip the entry for this app itself
                        String currentAppPackageName = context.getPackageName();
                        for (int i = 0; i < responseApp.moreAppDatas.size(); i++) {
                            // An entry whose package_name is null is kept, because equals(null) is
                            // false. A null entry throws instead, and the catch then returns only
                            // the entries gathered before it, unshuffled.
                            if (!currentAppPackageName.equals(responseApp.moreAppDatas.get(i).package_name)) {
                                moreappslist.add(responseApp.moreAppDatas.get(i));
                            }
                        }

                        // The filtered list comes back in a random order on each call.
                        Collections.shuffle(moreappslist);
                        Collections.shuffle(moreappslist);
                    }
                }
            }

        } catch (Exception ex) {
            // As in the other readers, failures are logged and the partly built list is still
            // returned.
            Logger.logException(ex);
        }
        return moreappslist;
    }

    /**
     * Returns true only when all three hold: statuscode is 1, update_app is 1 or 2, and the
     * server's current_version_code is above the installed one. For example, 12 against an
     * installed 11 gives true, while 11 against 11 gives false. An empty cache or a parse failure
     * also gives false.
     */
    public static boolean isUpdateAvailable(Context context) {
        boolean is_update_available = false;
        try {
            String last_response_data = AppUtils.getString(context, "last_responce_data", "");
            if (last_response_data != null && last_response_data.length() > 0) {
                Logger.logInfo(TAG, "response:" + last_response_data);
                ResponseApp responseApp = new com.google.gson.Gson().fromJson(last_response_data, new TypeToken<ResponseApp>() {
                }.getType());
                if (responseApp != null && responseApp.statuscode == 1) {
                    if (responseApp.update_app == 1 || responseApp.update_app == 2) {
                        if (responseApp.current_version_code > AppUtils.getAppVersionCode(context)) {
                            is_update_available = true;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return is_update_available;
    }

    /**
     * Works in two passes. The first writes fixed defaults and zeroes all three error counters, so
     * the limits in the increment…Error methods count from scratch. The second pass, run only when
     * meta_data is stored and non-empty, overrides those defaults. max_ad_error_count has no
     * first-pass default, so without meta_data the readers fall back to 5.
     */
    public static void resetAdDefaults(Context context) {

        AppUtils.putInt(context, "direct_ad_error_count", 0);
        AppUtils.putInt(context, "direct_ad_facebook_error_count", 0);
        AppUtils.putInt(context, "direct_ad_google_error_count", 0);

        // Both percentages start at 2. Meta values or the add_data checks below may lower them to
        // 1.
        AppUtils.putInt(context, "banner_ad_percentage", 2);
        AppUtils.putInt(context, "interstitial_ad_percentage", 2);

        // With 0 here and no meta override, canShowInterstitialAd treats the interval as no limit.
        AppUtils.putLong(context, "impressions_interval", 0L);
        AppUtils.putLong(context, "rewarded_video_ad_impressions_interval", 0L);
        AppUtils.putLong(context, "rewarded_video_ad_impressions_interval_temp", 0L);
        AppUtils.putBoolean(context, "check_google_rewarded_video_ad", false);

        AppUtils.putBoolean(context, "check_previous_load_add_data", false);
        AppUtils.putBoolean(context, "check_previous_load_banner_add_data", false);

        AppUtils.putBoolean(context, "start_app_back_pressed_ad", false);

        AppUtils.putLong(context, "last_update_data_interval", 3600000L);
        AppUtils.putLong(context, "min_check_process_ad_interval", 500L);
        AppUtils.putLong(context, "max_check_process_ad_interval", 1000L);

        AppUtils.putBoolean(context, "facebook_start_activity_ad", false);

        // Every later step, including the add_data checks, sits inside this branch. With no stored
        // meta_data only the first-pass defaults apply.
        String meta_data = AppUtils.getString(context, "meta_data", "");
        if (meta_data != null && meta_data.length() > 0) {
            Logger.logInfo(TAG, "response:" + meta_data);
            try {
                MetaDataCategory metaDataCategory = new com.google.gson.Gson().fromJson(meta_data, new TypeToken<MetaDataCategory>() {
                }.getType());
                if (metaDataCategory != null) {

                    // A zero in meta_data, or a missing field, keeps the default just written.
                    // This means meta_data can never set one of these intervals to 0 on purpose,
                    // and the same holds for each != 0 test below.
                    if (metaDataCategory.impressions_interval != 0L) {
                        Logger.logInfo(TAG, "impressions_interval:" + metaDataCategory.impressions_interval);
                        AppUtils.putLong(context, "impressions_interval", metaDataCategory.impressions_interval);
                    }

                    if (metaDataCategory.rewarded_video_ad_impressions_interval != 0L) {
                        Logger.logInfo(TAG, "rewarded_video_ad_impressions_interval:" + metaDataCategory.rewarded_video_ad_impressions_interval);
                        AppUtils.putLong(context, "rewarded_video_ad_impressions_interval", metaDataCategory.rewarded_video_ad_impressions_interval);
                    }

                    // Only 1 enables the flag. Any other value writes false, overriding the
                    // default pass explicitly.
                    if (metaDataCategory.check_google_rewarded_video_ad == 1) {
                        AppUtils.putBoolean(context, "check_google_rewarded_video_ad", true);
                    } else {
                        AppUtils.putBoolean(context, "check_google_rewarded_video_ad", false);
                    }

                    // A zero limit falls back to 5, the same default the increment…Error methods
                    // use when they read this key.
                    if (metaDataCategory.direct_ad_error_count != 0) {
                        AppUtils.putInt(context, "max_ad_error_count", metaDataCategory.direct_ad_error_count);
                    } else {
                        AppUtils.putInt(context, "max_ad_error_count", 5);
                    }

                    if (metaDataCategory.check_previous_load_add_data == 1) {
                        AppUtils.putBoolean(context, "check_previous_load_add_data", true);
                    } else {
                        AppUtils.putBoolean(context, "check_previous_load_add_data", false);
                    }

                    if (metaDataCategory.check_previous_load_banner_add_data == 1) {
                        AppUtils.putBoolean(context, "check_previous_load_banner_add_data", true);
                    } else {
                        AppUtils.putBoolean(context, "check_previous_load_banner_add_data", false);
                    }

                    // No first-pass default exists for this key, so a zero here keeps whatever
                    // clear_data_count held before.
                    if (metaDataCategory.clear_data_count != 0) {
                        Logger.logInfo(TAG, "clear_data_count:" + metaDataCategory.clear_data_count);
                        AppUtils.putInt(context, "clear_data_count", metaDataCategory.clear_data_count);
                    }

                    if (metaDataCategory.start_app_back_pressed_ad == 1) {
                        AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                    } else {
                        AppUtils.putBoolean(context, "start_app_back_pressed_ad", false);
                    }

                    if (metaDataCategory.facebook_start_activity_ad == 1) {
                        AppUtils.putBoolean(context, "facebook_start_activity_ad", true);
                    } else {
                        AppUtils.putBoolean(context, "facebook_start_activity_ad", false);
                    }

                    if (metaDataCategory.last_update_data_interval != 0L) {
                        Logger.logInfo(TAG, "last_update_data_interval:" + metaDataCategory.last_update_data_interval);
                        AppUtils.putLong(context, "last_update_data_interval", metaDataCategory.last_update_data_interval);
                    }

                    if (metaDataCategory.min_check_process_ad_interval != 0L) {
                        Logger.logInfo(TAG, "min_check_process_ad_interval:" + metaDataCategory.min_check_process_ad_interval);
                        AppUtils.putLong(context, "min_check_process_ad_interval", metaDataCategory.min_check_process_ad_interval);
                    }

                    if (metaDataCategory.max_check_process_ad_interval != 0L) {
                        Logger.logInfo(TAG, "max_check_process_ad_interval:" + metaDataCategory.max_check_process_ad_interval);
                        AppUtils.putLong(context, "max_check_process_ad_interval", metaDataCategory.max_check_process_ad_interval);
                    }

                    if (metaDataCategory.interstitial_ad_percentage != 0) {
                        Logger.logInfo(TAG, "interstitial_ad_percentage:" + metaDataCategory.interstitial_ad_percentage);
                        AppUtils.putInt(context, "interstitial_ad_percentage", metaDataCategory.interstitial_ad_percentage);
                    }

                    if (metaDataCategory.banner_ad_percentage != 0) {
                        Logger.logInfo(TAG, "banner_ad_percentage:" + metaDataCategory.banner_ad_percentage);
                        AppUtils.putInt(context, "banner_ad_percentage", metaDataCategory.banner_ad_percentage);
                    }
                }

                // Runs after the meta overrides and beats them. In add_data modes 3 and 4 both
                // percentages become 1 whatever meta_data said. If "add_data" was never stored,
                // the default of 1 matches neither check.
                if (AppUtils.getInt(context, "add_data", 1) == 3 ||
                        AppUtils.getInt(context, "add_data", 1) == 4) {
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                }


                // Mode 0 gets the same writes the error methods apply when they fall back to 0.
                // This also sets direct_add back to false after saveRemoteConfig may have stored
                // true.
                if (AppUtils.getInt(context, "add_data", 1) == 0) {
                    AppUtils.putBoolean(context, "direct_add", false);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                    AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                }
            } catch (Exception ex) {
                // A parse failure skips both add_data checks, because they share this try. The
                // defaults from the first pass stay in place.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Counts one direct-ad failure. When the count reaches max_ad_error_count (5 if unset), it
     * switches to mode 0 with the same writes resetAdDefaults uses. For example, with a limit of
     * 5, the fifth call since resetAdDefaults moves add_data to 0. The count is not cleared here,
     * so each later call repeats the same writes.
     */
    public static void incrementDirectAdError(Context context) {

        AppUtils.putInt(context, "direct_ad_error_count", AppUtils.getInt(context, "direct_ad_error_count", 0) + 1);
        Logger.logInfo(TAG, "*********** incrementDirectAdError *********");
        Logger.logInfo(TAG, "DIRECT_AD_ERROR_COUNT:" + AppUtils.getInt(context, "direct_ad_error_count", 0));
        // The test is >= rather than ==, so a limit lowered after failures have already passed it
        // still triggers on the next call.
        if (AppUtils.getInt(context, "direct_ad_error_count", 0) >= AppUtils.getInt(context, "max_ad_error_count", 5)) {
            AppUtils.putInt(context, "add_data", 0);
            AppUtils.putBoolean(context, "direct_add", false);
            AppUtils.putInt(context, "banner_ad_percentage", 1);
            AppUtils.putInt(context, "interstitial_ad_percentage", 1);
            AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
            Logger.logInfo(TAG, "ADD_DATA:" + AppUtils.getInt(context, "add_data", 1));
        }
        Logger.logInfo(TAG, "*********** incrementDirectAdError *********");
    }

    /**
     * Counts failures for the Facebook network separately. Once they reach the shared limit, the
     * step taken depends on the current mode. Modes 1 and 2 move to 4 when a Google interstitial
     * ID is stored, and otherwise to 0. Mode 3 moves to 0. Any other mode passes the failure on to
     * incrementDirectAdError.
     */
    public static void incrementFacebookDirectAdError(Context context) {

        AppUtils.putInt(context, "direct_ad_facebook_error_count", AppUtils.getInt(context, "direct_ad_facebook_error_count", 0) + 1);
        Logger.logInfo(TAG, "*********** incrementFacebookDirectAdError *********");
        Logger.logInfo(TAG, "DIRECT_AD_FACEBOOK_ERROR_COUNT:" + AppUtils.getInt(context, "direct_ad_facebook_error_count", 0));
        if (AppUtils.getInt(context, "direct_ad_facebook_error_count", 0) >= AppUtils.getInt(context, "max_ad_error_count", 5)) {
            Logger.logInfo(TAG, "Facebook DirectAd Max Error Occurs");
            if (AppUtils.getInt(context, "add_data", 1) == 1 ||
                    AppUtils.getInt(context, "add_data", 1) == 2) {
                // A stored ID of length zero takes the else branch. The fallback default passed
                // here is non-empty, so an absent key keeps the code on the mode-4 path.
                if (AppUtils.getString(context, "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    AppUtils.putInt(context, "add_data", 4);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                } else {
                    // No Google interstitial ID is available to switch to, so everything drops to
                    // mode 0.
                    AppUtils.putInt(context, "add_data", 0);
                    AppUtils.putBoolean(context, "direct_add", false);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                    AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                }
            } else {
                // Mode 3 is where incrementGoogleDirectAdError leaves the app, so failures on both
                // networks end in mode 0.
                if (AppUtils.getInt(context, "add_data", 1) == 3) {
                    AppUtils.putInt(context, "add_data", 0);
                    AppUtils.putBoolean(context, "direct_add", false);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                    AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                } else {
                    // Here the failure counts toward the shared direct-ad limit. For example, in
                    // mode 4, reached after Facebook hit its limit, each further Facebook failure
                    // adds one to direct_ad_error_count, and the fifth with the default limit
                    // reaches mode 0.
                    incrementDirectAdError(context);
                }
            }
            // Logs the mode after whichever branch ran, including any change made by the nested
            // incrementDirectAdError call.
            Logger.logInfo(TAG, "ADD_DATA:" + AppUtils.getInt(context, "add_data", 1));
        }
        Logger.logInfo(TAG, "*********** incrementFacebookDirectAdError *********");
    }

    /**
     * Mirror of incrementFacebookDirectAdError with the networks swapped. At the limit, modes 1
     * and 2 move to 3 when a Facebook interstitial ID is stored, and otherwise to 0. Mode 4 moves
     * to 0. Any other mode counts toward the shared direct-ad limit.
     */
    public static void incrementGoogleDirectAdError(Context context) {

        AppUtils.putInt(context, "direct_ad_google_error_count", AppUtils.getInt(context, "direct_ad_google_error_count", 0) + 1);
        Logger.logInfo(TAG, "*********** incrementGoogleDirectAdError *********");
        Logger.logInfo(TAG, "DIRECT_AD_GOOGLE_ERROR_COUNT:" + AppUtils.getInt(context, "direct_ad_google_error_count", 0));
        if (AppUtils.getInt(context, "direct_ad_google_error_count", 0) >= AppUtils.getInt(context, "max_ad_error_count", 5)) {
            Logger.logInfo(TAG, "Google DirectAd Max Error Occurs");
            if (AppUtils.getInt(context, "add_data", 1) == 1 ||
                    AppUtils.getInt(context, "add_data", 1) == 2) {

                // As with the Google check above, only an ID of length zero leads to mode 0,
                // because the fallback default string is non-empty.
                if (AppUtils.getString(context, "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    AppUtils.putInt(context, "add_data", 3);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                } else {
                    AppUtils.putInt(context, "add_data", 0);
                    AppUtils.putBoolean(context, "direct_add", false);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                    AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                }
            } else {
                // Mode 4 came from a Facebook failure limit, so reaching the Google limit as well
                // leaves no network, and the mode becomes 0.
                if (AppUtils.getInt(context, "add_data", 1) == 4) {
                    AppUtils.putInt(context, "add_data", 0);
                    AppUtils.putBoolean(context, "direct_add", false);
                    AppUtils.putInt(context, "banner_ad_percentage", 1);
                    AppUtils.putInt(context, "interstitial_ad_percentage", 1);
                    AppUtils.putBoolean(context, "start_app_back_pressed_ad", true);
                } else {
                    incrementDirectAdError(context);
                }
            }
            Logger.logInfo(TAG, "ADD_DATA:" + AppUtils.getInt(context, "add_data", 1));
        }
        Logger.logInfo(TAG, "*********** incrementGoogleDirectAdError *********");
    }

    /**
     * Decides whether a rewarded video may show now. It uses a stored start time, a base interval
     * and a remaining wait kept under the "_temp" key. A remaining wait of 0 means no wait is
     * pending, and the method returns true. Both branches below read the locals captured here, not
     * the values they write.
     */
    public static boolean canShowRewardedVideoAd(Context context) {
        boolean can_reward_impression = false;
        long previous_ad_impressions_interval = AppUtils.getLong(context, "rewarded_video_ad_previous_load_add_timemills", 0L);
        long set_ad_impressions_interval_temp = AppUtils.getLong(context, "rewarded_video_ad_impressions_interval_temp", 0L);
        long set_ad_impressions_interval = AppUtils.getLong(context, "rewarded_video_ad_impressions_interval", 0L);
        Logger.logInfo(TAG, "*********** canAdRewardVideoImpressionsInterval *********");
        Logger.logInfo(TAG, "previous_ad_impressions_interval:" + previous_ad_impressions_interval);
        Logger.logInfo(TAG, "set_ad_impressions_interval:" + set_ad_impressions_interval_temp);
        Logger.logInfo(TAG, "difference:" + (System.currentTimeMillis() - previous_ad_impressions_interval));
        // While a remaining wait is pending and differs from the base interval, each call made at
        // least one interval after the stored time takes one interval off the remaining wait. It
        // also moves the stored time forward by one interval. Only the stored keys change, so the
        // locals keep their old values for the final test.
        if (set_ad_impressions_interval_temp != 0 && set_ad_impressions_interval_temp != set_ad_impressions_interval) {
            if ((System.currentTimeMillis() - previous_ad_impressions_interval) >= set_ad_impressions_interval) {
                AppUtils.putLong(context, "rewarded_video_ad_impressions_interval_temp", set_ad_impressions_interval_temp - set_ad_impressions_interval);
                AppUtils.putLong(context, "rewarded_video_ad_previous_load_add_timemills", previous_ad_impressions_interval + set_ad_impressions_interval);
                Logger.logInfo(TAG, "REWARDED_VIDEO_AD_IMPRESSIONS_INTERVAL:" + AppUtils.getLong(context, "rewarded_video_ad_impressions_interval", 0L));
                Logger.logInfo(TAG, "REWARDED_VIDEO_AD_IMPRESSIONS_INTERVAL_TEMP:" + AppUtils.getLong(context, "rewarded_video_ad_impressions_interval_temp", 0L));
                Logger.logInfo(TAG, "REWARDED_VIDEO_AD_PREVIOUS_LOAD_ADD_TIMEMILLIS:" + AppUtils.getLong(context, "rewarded_video_ad_previous_load_add_timemills", 0L));
            }
        }
        // Example: base interval 60000, remaining wait 180000, stored time T, now T+70000. The
        // branch above stores 120000 and T+60000, but this test uses the locals, and 70000 <
        // 180000 gives false. A call at T+200000 stores 60000 and T+120000, then passes here
        // because 140000 >= 120000, clears the wait and returns true.
        if (set_ad_impressions_interval_temp == 0 || (System.currentTimeMillis() - previous_ad_impressions_interval) >= set_ad_impressions_interval_temp) {
            AppUtils.putLong(context, "rewarded_video_ad_impressions_interval_temp", 0L);
            can_reward_impression = true;
        }
        Logger.logInfo(TAG, "can_reward_impression:" + can_reward_impression);
        Logger.logInfo(TAG, "*********** canAdRewardVideoImpressionsInterval *********");
        return can_reward_impression;
    }

    /**
     * Read-only time gate that changes no stored value. With the start time never stored it
     * defaults to 0, so the elapsed time is the whole clock value and the gate passes for any
     * ordinary interval.
     */
    public static boolean canShowInterstitialAd(Context context) {
        boolean can_ad_impression = false;
        long previous_ad_impressions_interval = AppUtils.getLong(context, "previous_load_add_timemills", 0L);
        long set_ad_impressions_interval = AppUtils.getLong(context, "impressions_interval", 0L);
        Logger.logInfo(TAG, "*********** canAdImpressionsInterval *********");
        Logger.logInfo(TAG, "previous_ad_impressions_interval:" + previous_ad_impressions_interval);
        Logger.logInfo(TAG, "set_ad_impressions_interval:" + set_ad_impressions_interval);
        Logger.logInfo(TAG, "difference:" + (System.currentTimeMillis() - previous_ad_impressions_interval));
        // An interval of 0 means no limit. Otherwise, for example, with interval 30000 and a
        // stored time of 1000, a call at 25000 finds 24000 elapsed and returns false, while a call
        // at 31000 returns true.
        if (set_ad_impressions_interval == 0 || (System.currentTimeMillis() - previous_ad_impressions_interval) >= set_ad_impressions_interval) {
            can_ad_impression = true;
        }
        Logger.logInfo(TAG, "can_ad_impression:" + can_ad_impression);
        Logger.logInfo(TAG, "*********** canAdImpressionsInterval *********");
        return can_ad_impression;
    }

    /**
     * Starts a new interstitial window. Both counters go to 0 and a new target is chosen, as in
     * shouldShowInterstitialAd's reset branches. The values before the reset are read only for the
     * log.
     */
    public static void resetAdCounter(Context context) {

        try {
            int progress_ad_counter = AppUtils.getInt(context, "progress_ad_counter", 0);
            int interstitial_position = AppUtils.getInt(context, "interstitial_position", 5);
            int ad_counter_progress = AppUtils.getInt(context, "ad_counter_progress", 0);
            int progress_ad_count = AppUtils.getInt(context, "progress_ad_count", interstitial_position);
            Logger.logInfo(TAG, "*********** resetAdCounter *********");
            Logger.logInfo(TAG, "progress_ad_counter:" + progress_ad_counter);
            Logger.logInfo(TAG, "interstitial_position:" + interstitial_position);
            Logger.logInfo(TAG, "ad_counter_progress:" + ad_counter_progress);
            Logger.logInfo(TAG, "progress_ad_count:" + progress_ad_count);

            AppUtils.putInt(context, "progress_ad_counter", 0);
            AppUtils.putInt(context, "ad_counter_progress", 0);
            // Positions of 2 or less are used as they are. Above 2, the target comes from
            // AppUtils.randomInRange(position - 2, position), for example (3, 5) for the default
            // 5, so the count that triggers an ad varies from one window to the next.
            if (interstitial_position > 2) {
                AppUtils.putInt(context, "progress_ad_count", AppUtils.randomInRange(interstitial_position - 2, interstitial_position));
            } else {
                AppUtils.putInt(context, "progress_ad_count", interstitial_position);
            }

            int progress_ad_count_after = AppUtils.getInt(context, "progress_ad_count", 0);
            Logger.logInfo(TAG, "progress_ad_count set after reset:" + progress_ad_count_after);
            Logger.logInfo(TAG, "*********** resetAdCounter *********");
        } catch (Exception ex) {
            // Failures are printed and not rethrown, so a reset can stop partway, for example with
            // the counters zeroed but the old target kept.
            ex.printStackTrace();
        }

    }

    /**
     * Advances both counters together. Only the third check in shouldShowInterstitialAd resets one
     * of them without the other, and that is what lets them drift apart.
     */
    public static void incrementAdCounter(Context context) {
        AppUtils.putInt(context, "progress_ad_counter", AppUtils.getInt(context, "progress_ad_counter", 0) + 1);
        AppUtils.putInt(context, "ad_counter_progress", AppUtils.getInt(context, "ad_counter_progress", 0) + 1);
    }

    /**
     * Makes three checks in order, and the first that matches returns. A counter equal to the
     * position resets the window and shows an ad. A window counter that has reached the position
     * resets without showing. A counter that has reached the random target shows an ad. Any
     * exception gives false.
     */
    public static boolean shouldShowInterstitialAd(Context context) {
        boolean can_show_ad = false;

        try {
            int progress_ad_counter = AppUtils.getInt(context, "progress_ad_counter", 0);
            int interstitial_position = AppUtils.getInt(context, "interstitial_position", 5);
            int ad_counter_progress = AppUtils.getInt(context, "ad_counter_progress", 0);
            int progress_ad_count = AppUtils.getInt(context, "progress_ad_count", interstitial_position);

            Logger.logInfo(TAG, "*********** canShowAd *********");
            Logger.logInfo(TAG, "progress_ad_counter:" + progress_ad_counter);
            Logger.logInfo(TAG, "interstitial_position:" + interstitial_position);
            Logger.logInfo(TAG, "ad_counter_progress:" + ad_counter_progress);
            Logger.logInfo(TAG, "progress_ad_count:" + progress_ad_count);

            // This branch can only be reached when the target equals the position, such as the
            // default target on first use. Example: position 5 with no stored target means both
            // counters reach 5 together and an ad shows.
            if (ad_counter_progress == interstitial_position) {

                AppUtils.putInt(context, "progress_ad_counter", 0);
                AppUtils.putInt(context, "ad_counter_progress", 0);

                if (interstitial_position > 2) {
                    AppUtils.putInt(context, "progress_ad_count", AppUtils.randomInRange(interstitial_position - 2, interstitial_position));
                } else {
                    AppUtils.putInt(context, "progress_ad_count", interstitial_position);
                }

                int progress_ad_count_after = AppUtils.getInt(context, "progress_ad_count", 0);
                Logger.logInfo(TAG, "set after progress_ad_count:" + progress_ad_count_after);
                can_show_ad = true;
                Logger.logInfo(TAG, "*********** canShowAd *********");
                return can_show_ad;
            }
            // Ends the window without an ad, most often after the third check has already shown
            // one. For example, with position 5, a show at counters 3 and 3, and then counters 5
            // and 2, this branch resets everything and picks a new target.
            if (progress_ad_counter >= interstitial_position) {
                AppUtils.putInt(context, "progress_ad_counter", 0);
                AppUtils.putInt(context, "ad_counter_progress", 0);
                if (interstitial_position > 2) {
                    AppUtils.putInt(context, "progress_ad_count", AppUtils.randomInRange(interstitial_position - 2, interstitial_position));
                } else {
                    AppUtils.putInt(context, "progress_ad_count", interstitial_position);
                }
                int progress_ad_count_after = AppUtils.getInt(context, "progress_ad_count", 0);
                Logger.logInfo(TAG, "set without progress_ad_count:" + progress_ad_count_after);
                Logger.logInfo(TAG, "*********** canShowAd *********");
                return can_show_ad;
            }

            ad_counter_progress = AppUtils.getInt(context, "ad_counter_progress", 0);
            Logger.logInfo(TAG, "check ad_counter_progress:" + ad_counter_progress);
            // Example: position 5 and target 3. At counters 3 and 3 the first two checks fail and
            // this one passes, so an ad shows with only the second counter reset.
            if (ad_counter_progress >= progress_ad_count) {
                AppUtils.putInt(context, "ad_counter_progress", 0);
                // Setting the target past the position puts this check out of reach for the rest
                // of the window. With the counters advanced only by incrementAdCounter, the window
                // counter reaches the position first, and the second check starts the next window.
                AppUtils.putInt(context, "progress_ad_count", interstitial_position + 1);
                int progress_ad_count_after = AppUtils.getInt(context, "progress_ad_count", 0);
                Logger.logInfo(TAG, "set rotate progress_ad_count:" + progress_ad_count_after);
                can_show_ad = true;
                Logger.logInfo(TAG, "*********** canShowAd *********");
                return can_show_ad;
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        Logger.logInfo(TAG, "*********** canShowAd *********");
        return can_show_ad;
    }

    /**
     * Same pairing as incrementAdCounter, for the direct-ad counters that shouldShowDirectAd
     * reads.
     */
    public static void incrementDirectAdCounter(Context context) {
        AppUtils.putInt(context, "rotate_ad_direct_counter", AppUtils.getInt(context, "rotate_ad_direct_counter", 0) + 1);
        AppUtils.putInt(context, "ad_direct_counter_rotate", AppUtils.getInt(context, "ad_direct_counter_rotate", 0) + 1);
    }

    /**
     * Follows the same three-check flow as shouldShowInterstitialAd, using the direct-ad keys and
     * a default position of 2. Example: with position 2 the target stays 2, so counters of 1 and 1
     * give false, and counters of 2 and 2 pass the first check, reset both counters and return
     * true. The result is one direct ad for every two increments.
     */
    public static boolean shouldShowDirectAd(Context context) {
        boolean can_show_ad = false;

        try {
            int rotate_ad_direct_counter = AppUtils.getInt(context, "rotate_ad_direct_counter", 0);
            int direct_position = AppUtils.getInt(context, "direct_position", 2);
            int ad_direct_counter_rotate = AppUtils.getInt(context, "ad_direct_counter_rotate", 0);
            int direct_ad_count = AppUtils.getInt(context, "direct_ad_count", direct_position);

            Logger.logInfo(TAG, "*********** canShowDirectAd *********");
            Logger.logInfo(TAG, "rotate_ad_direct_counter:" + rotate_ad_direct_counter);
            Logger.logInfo(TAG, "direct_position:" + direct_position);
            Logger.logInfo(TAG, "ad_direct_counter_rotate:" + ad_direct_counter_rotate);
            Logger.logInfo(TAG, "direct_ad_count:" + direct_ad_count);

            if (ad_direct_counter_rotate == direct_position) {

                AppUtils.putInt(context, "rotate_ad_direct_counter", 0);
                AppUtils.putInt(context, "ad_direct_counter_rotate", 0);

                if (direct_position > 2) {
                    AppUtils.putInt(context, "direct_ad_count", AppUtils.randomInRange(direct_position - 2, direct_position));
                } else {
                    AppUtils.putInt(context, "direct_ad_count", direct_position);
                }

                int direct_ad_count_after = AppUtils.getInt(context, "direct_ad_count", 0);
                Logger.logInfo(TAG, "set after direct_ad_count:" + direct_ad_count_after);
                can_show_ad = true;
                Logger.logInfo(TAG, "*********** canShowDirectAd *********");
                return can_show_ad;
            }
            // Ends a window with no ad, after a show from the third check has moved the target
            // past the position.
            if (rotate_ad_direct_counter >= direct_position) {
                AppUtils.putInt(context, "rotate_ad_direct_counter", 0);
                AppUtils.putInt(context, "ad_direct_counter_rotate", 0);
                if (direct_position > 2) {
                    AppUtils.putInt(context, "direct_ad_count", AppUtils.randomInRange(direct_position - 2, direct_position));
                } else {
                    AppUtils.putInt(context, "direct_ad_count", direct_position);
                }
                int direct_ad_count_after = AppUtils.getInt(context, "direct_ad_count", 0);
                Logger.logInfo(TAG, "set without direct_ad_count:" + direct_ad_count_after);
                Logger.logInfo(TAG, "*********** canShowDirectAd *********");
                return can_show_ad;
            }

            ad_direct_counter_rotate = AppUtils.getInt(context, "ad_direct_counter_rotate", 0);
            Logger.logInfo(TAG, "check ad_direct_counter_rotate:" + ad_direct_counter_rotate);
            // Passing this check shows an ad early within the window. Resetting only this counter
            // and moving the target to the position plus one leaves the next window to the check
            // above.
            if (ad_direct_counter_rotate >= direct_ad_count) {
                AppUtils.putInt(context, "ad_direct_counter_rotate", 0);
                AppUtils.putInt(context, "direct_ad_count", direct_position + 1);
                int direct_ad_count_after = AppUtils.getInt(context, "direct_ad_count", 0);
                Logger.logInfo(TAG, "set rotate direct_ad_count:" + direct_ad_count_after);
                can_show_ad = true;
                Logger.logInfo(TAG, "*********** canShowDirectAd *********");
                return can_show_ad;
            }

        } catch (Exception ex) {
            // An exception logs and falls through to return false, so a failing store never shows
            // an ad.
            Logger.logException(ex);
        }
        Logger.logInfo(TAG, "*********** canShowDirectAd *********");
        return can_show_ad;
    }

    /**
     * An absent count reads as 1, so the first increment stores 2. This matches the reset below,
     * which writes 1 and not 0.
     */
    public static void incrementInterstitialLoadingCount(Context context) {
        AppUtils.putInt(context, "interstitial_ad_loading_generate_count", AppUtils.getInt(context, "interstitial_ad_loading_generate_count", 1) + 1);
    }

    public static void incrementBannerLoadingCount(Context context) {
        AppUtils.putInt(context, "banner_ad_loading_generate_count", AppUtils.getInt(context, "banner_ad_loading_generate_count", 1) + 1);
    }

    /**
     * Resets to 1, the same base value the increment uses when the key is absent.
     */
    public static void resetInterstitialLoadingCount(Context context) {
        AppUtils.putInt(context, "interstitial_ad_loading_generate_count", 1);
    }

    /**
     * Uses the same base of 1 as incrementBannerLoadingCount's default.
     */
    public static void resetBannerLoadingCount(Context context) {
        AppUtils.putInt(context, "banner_ad_loading_generate_count", 1);
    }
}
