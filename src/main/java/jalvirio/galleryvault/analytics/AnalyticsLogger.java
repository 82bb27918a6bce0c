/*
 * Passes an analytics event, given as a category and an action name, to the application object's
 * logSelectContent together with an empty Bundle. Failures, such as a context whose application is
 * not MyApplication, are logged and dropped.
 */
package jalvirio.galleryvault.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvirio.galleryvault.MyApplication;

import jalvirio.galleryvault.adconfig.Logger;

public class AnalyticsLogger {

    public static void logEvent(Context context, String category, String actionName) {
        try {
            Bundle bundle = new Bundle();
            ((MyApplication) context.getApplicationContext()).logSelectContent(category, actionName, bundle);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
