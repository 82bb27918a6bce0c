package jalvirio.galleryvault.adconfig;

/**
 * Every method is empty, so logged exceptions and messages are discarded.
 */
public class Logger {

    public static void logException(Exception e) {
    }

    public static void logInfo(String message, String logMessage) {
    }

    public static void logDebug(String message, String logMessage) {
    }

    public static void logError(String message, String logMessage) {
    }
}
