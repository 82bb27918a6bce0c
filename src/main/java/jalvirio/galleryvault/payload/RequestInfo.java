/*
 * Builds the data the app sends to its server. getCombinedKey joins two decoded strings from
 * HeaderKeys. buildRequestParams fills a RequestParams with the app name and package, version name
 * and code, a store label, the device id from AppUtils and the stored FCM token, each under a name
 * decoded by HeaderKeys.
 */
package jalvirio.galleryvault.payload;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;

import privatepic.galleryvaultapp.safegallery.R;

public class RequestInfo {

    public static String getCombinedKey(Context paramContext) {
        HeaderKeys headerKeys = new HeaderKeys();
        // The result depends only on the stored byte arrays, not on the context passed in.
        return headerKeys.getPrimaryKey() + headerKeys.getSecondaryKey();
    }

    public static RequestParams buildRequestParams(Context paramContext) {
        String versionName = "";
        String versionCode = "";
        String appName = "";
        RequestParams requestParams;

        HeaderKeys headerKeys = new HeaderKeys();
        try {
            // Concatenating with "" turns a null versionName into the text "null".
            versionName = versionName + paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionName;
            versionCode = versionCode + paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionCode;
            // A failure here leaves the fields set so far filled and the rest as "", and the
            // parameters are still built.
            appName = paramContext.getString(R.string.app_name)+"("+ paramContext.getPackageName()+")";
        } catch (Exception e) {
            Logger.logException(e);
        }
        requestParams = new RequestParams();
        requestParams.put(headerKeys.getNumericIdKey(), "309");
        requestParams.put(headerKeys.getAppNameKey(), appName);
        requestParams.put(headerKeys.getVersionNameKey(), versionName);
        requestParams.put(headerKeys.getVersionCodeKey(), versionCode);
        requestParams.put(headerKeys.getStoreKey(), "Google Play Store");
        requestParams.put(headerKeys.getDeviceKey(), AppUtils.getDeviceId(paramContext));
        // An absent token is sent as an empty string. getDeviceId on the line above may create and
        // store a new id as a side effect.
        requestParams.put(headerKeys.getFcmTokenKey(), "" + AppUtils.getString(paramContext, AppConstants.fcmTokenKey, ""));
        return requestParams;
    }
}
