/*
 * Shared static values: a timeout figure, integer codes named per action, the preferences key for
 * a messaging token, and the media type values used by AppUtils.
 */
package jalvirio.galleryvault.adconfig;

public class AppConstants {

    public static int timeout = 72000000;
    public static int codeGallery = 111;
    public static int codeCamera = 131;
    public static int codeShare = 232;
    public static int codeDelete = 333;
    public static int codeEdit = 121;
    public static int codeRename = 122;
    public static int codeMove = 123;
    public static int codeCopy = 141;
    public static int codeSearch = 242;
    public static int codeUpload = 545;
    public static int codeDownload = 646;
    public static int codeSync = 747;

    public static String fcmTokenKey = "fcm_token";
    /**
     * AppUtils.classifyMediaFile returns typeImage or typeOther, or 0 when it finds no extension.
     */
    public static int typeImage = 1;
    public static int typeOther = 2;
}
