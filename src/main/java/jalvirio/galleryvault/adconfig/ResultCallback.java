/*
 * Single-method callback that hands a boolean outcome back to its caller.
 */
package jalvirio.galleryvault.adconfig;

public interface ResultCallback {
    void onResult(boolean result);
}
