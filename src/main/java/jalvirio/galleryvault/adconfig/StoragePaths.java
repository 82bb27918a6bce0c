package jalvirio.galleryvault.adconfig;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * The vault's folders and the store and share helpers. The two folders are hidden (dot names) on
 * external storage and end with the separator, since callers append file names to them.
 */
public class StoragePaths {

    /**
     * Read once when the class loads, so a later change of the external storage path is not picked
     * up.
     */
    private static final String VAULT_ROOT = Environment.getExternalStorageDirectory().getPath()
            + File.separator + ".GalleryVault" + File.separator;
    public static String imageDirectory = VAULT_ROOT + ".images" + File.separator;
    public static String videoDirectory = VAULT_ROOT + ".videos" + File.separator;

    public static final String TEST_DEVICE_ID = "0123456789ABCDEF0123456789ABCDEF";

    /**
     * The bytes HeaderKeys decodes for the fixed request parameter. Its value is not known here, so
     * it stays empty.
     */
    public static byte[] encodedFixedParamValue = new byte[0];

    public static String feedbackTag = "Android";

    private static final String STORE_PAGE = "market://details?id=";
    private static final String WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the store app's page for the package, or the web page when no store app answers.
     */
    public static void openStorePage(Context context, String packageName) {
        openInStore(context, STORE_PAGE + packageName, WEB_PAGE + packageName);
    }

    /**
     * The store link is tried first, and the web link only when no activity handles it. If the web
     * link also has no handler, the exception reaches the caller.
     */
    private static void openInStore(Context context, String storeUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }

    public static void launchApp(Context context, String packageName) {
        // A null intent means the package is not installed or has no launcher entry. In that case
        // nothing starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void openPlayStore(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    public static void openRatePage(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Opens the store's list of this publisher's apps.
     */
    public static void openMoreApps(Context context) {
        // The name is URI-encoded because it goes into a query in both links, so a space becomes
        // %20.
        String publisher = Uri.encode(context.getString(R.string.app_name));
        openInStore(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/apps/developer?id=" + publisher);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(context, context.getString(R.string.default_share_text)));
        // The chooser asks the user for the target app every time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    /**
     * The given text followed by this app's store link.
     */
    public static String buildShareText(Context context, String text) {
        // The text, a newline, then the web store page with this package name appended.
        return text + "\n" + WEB_PAGE + context.getPackageName();
    }
}
