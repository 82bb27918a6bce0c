/*
 * Static helpers used across the app. They cover typed reads and writes over one SharedPreferences
 * file named after the package, a stored device id, network and package checks, version lookup,
 * date arithmetic and formatting, image-file creation, media classification and HTTP client setup.
 * The put methods catch and log failures, while the get methods let exceptions reach the caller.
 * getDeviceId keeps its id through putString and getString. configureRequest combines that id with
 * the stored user-agent and token preferences and with header names decoded by HeaderKeys.
 */
package jalvirio.galleryvault.adconfig;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalvirio.galleryvault.MyApplication;
import com.loopj.android.http.AsyncHttpClient;

import jalvirio.galleryvault.payload.HeaderKeys;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {
    public static String TAG = "Utils";


    /**
     * apply() writes to disk in the background but updates the in-memory map at once, so a
     * getString right after sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Unlike the put methods there is no try/catch, so a stored value of another type makes this
     * throw ClassCastException to the caller.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        try {
            SharedPreferences sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedpreferences.getLong(key, defaultValue);
    }

    /**
     * The Boolean is unboxed inside the try, so a null value throws NullPointerException, which is
     * logged, and nothing is written.
     */
    public static void putBoolean(Context context, String key, Boolean value) {
        try {
            SharedPreferences sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A null defaultValue is unboxed before the lookup and throws NullPointerException to the
     * caller, even when the key exists.
     */
    public static boolean getBoolean(Context context, String key, Boolean defaultValue) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(key, defaultValue);
    }

    /**
     * Only mobile and Wi-Fi are checked, mobile first. Any other transport, a null
     * ConnectivityManager or an exception yields false, and a link still being set up counts as
     * available.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobileNetwork != null && (mobileNetwork.isConnectedOrConnecting())) {
                    return true;
                }

                if (wifiNetwork != null && (wifiNetwork.isConnectedOrConnecting())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return false;
    }

    /**
     * The first call generates a random UUID and saves it under device_id. Later calls return the
     * saved value until the preferences file is cleared.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";

        try {
            deviceId = AppUtils.getString(context, "device_id", "");

            if (deviceId.length() == 0) {
                deviceId = UUID.randomUUID().toString();
                AppUtils.putString(context, "device_id", deviceId);
            }

            // This fallback, like the one in the catch, gives callers a non-empty placeholder
            // instead of an empty id.
            if (deviceId == null || deviceId.length() <= 0) {
                deviceId = "No DeviceId";
            }
        } catch (Exception e) {
            Logger.logException(e);
            deviceId = "No DeviceId";
        }

        Logger.logDebug(TAG, "getUserId:" + deviceId);
        return deviceId;
    }


    /**
     * Returns "1.0" when the package lookup throws.
     */
    public static String getAppVersionName(Context context) {
        String myVersionName = "1.0";
        try {
            myVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return myVersionName;
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int getAppVersionCode(Context context) {
        int myVersionCode = 0;
        try {
            myVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return myVersionCode;
    }

    /**
     * A context whose application is not MyApplication throws ClassCastException, which is logged,
     * and nothing is scanned. The two methods below work the same way.
     */
    public static void scanMediaFile(Context context, File file) {
        try {
            ((MyApplication) context.getApplicationContext()).scanMediaFile(file);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void scanMediaFileLogged(Context context, File file) {
        try {
            ((MyApplication) context.getApplicationContext()).scanMediaFileLogged(file);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void refreshExternalStorage(Context context) {
        try {
            ((MyApplication) context.getApplicationContext()).refreshExternalStorage();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    //Calculate Random number between given range
    public static int randomInRange(int min, int max) {
        // With min 1 and max 3, num falls in [1, 4), so the floor gives 1, 2 or 3. The clamp keeps
        // float rounding from ever yielding 4. If max is below min, every value lands at or above
        // max and is clamped to max.
        float num = (float) (min + Math.random() * (max - min + 1));
        int value = (int) Math.floor(num);
        if (value >= max) {
            value = max;
        }
        return value;
    }

    /**
     * Only NameNotFoundException is caught, so any other exception from the package manager
     * reaches the caller.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static File createImageFile() {

        try {
            // The US locale keeps the timestamp digits ASCII whatever the device language.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + '_';
            boolean isCreated = false;
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The fixed subfolder is tried under the public Pictures directory first, then under
            // the external storage root.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bluefield Media");
            if (!file.exists()) {
                isCreated = file.mkdirs();
                if (!isCreated) {
                    Logger.logDebug("savePicture", file + " not success");
                    file = new File(root, "Bluefield Media");
                    if (!file.exists()) {
                        isCreated = file.mkdirs();
                    } else {
                        isCreated = true;
                    }
                }
            } else {
                isCreated = true;
            }
            if (isCreated) {
                // createTempFile inserts a random number between the prefix and ".jpg", so two
                // calls in the same second get distinct files. The method returns null when no
                // folder could be made or any step throws.
                return File.createTempFile(imageFileName, ".jpg", file);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * The difference is rounded to whole days, so a 23- or 25-hour DST day between midnights
     * counts as 1 day. If parsing fails, the result is 0.
     */
    public static int daysBetween(String day1, String day2) {
        int days = 0;
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        try {
            Date date1 = formatter.parse(day1);
            Date date2 = formatter.parse(day2);
            // If day2 is earlier than day1, the count is negative.
            if (date1 != null && date2 != null) {
                long diff = date2.getTime() - date1.getTime();
                days = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        return days;
    }

    /**
     * Returns small minus big: big "10" and small "25" give 15. Null, empty or unparsable input
     * gives 0, as equal values do. The subtraction is not overflow-checked, so extreme values
     * wrap.
     */
    public static long longDifference(String big, String small) {
        long difference = 0;
        if (big == null || big.length() == 0)
            return 0;
        if (small == null || small.length() == 0)
            return 0;

        long bigValue;
        long smallValue;
        try {
            bigValue = Long.parseLong(big);
            smallValue = Long.parseLong(small);
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        }
        difference = smallValue - bigValue;
        return difference;
    }

    public static String reformatDate(String date, String inputFormat,
                                      String outputFormat) {
        // The input pattern is compiled outside the try, so an invalid inputFormat throws
        // IllegalArgumentException to the caller. A parse failure or a bad outputFormat returns
        // "".
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat,
                Locale.getDefault());
        String formattedDate = "";
        try {
            Date parsedDate = inputDateFormat.parse(date);
            DateFormat dateFormat = new SimpleDateFormat(outputFormat,
                    Locale.getDefault());
            formattedDate = dateFormat.format(parsedDate);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return formattedDate;
    }

    public static String formatDate(long date, String outputFormat) {
        // The pattern is compiled outside the try, so an invalid outputFormat throws to the caller
        // rather than returning "".
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat, Locale.getDefault());
        String formattedDate = "";
        try {
            Date date1 = new Date(date);
            formattedDate = outputDateFormat.format(date1);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return formattedDate;
    }


    /**
     * Returns null when MimeTypeMap knows no type for the extension, including a URL that has
     * none.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * The timeout is 60000 ms. The token header is sent only when isTokenRequired is true and a
     * non-empty token is stored. The fixed-param, package, device-id and flag headers are added on
     * every call. If a step throws, the request keeps whatever settings were applied before it.
     */
    public static void configureRequest(Activity activity, AsyncHttpClient request, boolean isTokenRequired) {
        try {
            HeaderKeys headers = new HeaderKeys();

            request.setUserAgent(AppUtils.getString(activity, "USER_AGENT", ""));
            request.setTimeout(60000);
            request.setEnableRedirects(true);
            // The JVM's standard HTTP proxy setting, where given, carries the request.
            String proxyHost = System.getProperty("http.proxyHost");
            if (proxyHost != null) {
                // Integer.getInteger falls back to port 80 when http.proxyPort is absent or not
                // numeric.
                request.setProxy(proxyHost, Integer.getInteger("http.proxyPort", 80));
            }
            if (isTokenRequired && AppUtils.getString(activity, "token", "").length() > 0) {
                request.addHeader(headers.getTokenKey(), AppUtils.getString(activity, "token", ""));
            }

            request.addHeader(headers.getFixedParamKey(), headers.getFixedParamValue());
            request.addHeader(headers.getPackageKey(), activity.getPackageName());
            request.addHeader(headers.getDeviceIdKey(), getDeviceId(activity));
            request.addHeader(headers.getFlagKey(), "1");

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * "photo.JPG" gives typeImage, "archive.tar.gz" takes "gz" and gives typeOther, and an empty
     * name, a name without a dot, or "file." with an empty extension gives 0.
     */
    public static int classifyMediaFile(String fileName) {
        int type = 0;
        try {
            if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
                Logger.logInfo(TAG, "isMediaPhotoFile File Name ===>" + fileName);
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                if (!TextUtils.isEmpty(extension)) {
                    Logger.logInfo(TAG, "extension:" + extension);
                    if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("jpeg")) {
                        type = AppConstants.typeImage;
                    } else {
                        type = AppConstants.typeOther;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return type;

    }
}
