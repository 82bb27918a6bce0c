/*
 * Static hooks that the other classes call to record caught exceptions and tagged info, debug and
 * error messages.
 */
package jalvirio.galleryvault.adconfig;

public class Logger {

    public static void logException(Exception e) {
    }

    public static void logInfo(String tag, String logMessage) {
    }

    public static void logDebug(String tag, String logMessage) {
    }

    public static void logError(String tag, String logMessage) {
    }
}
