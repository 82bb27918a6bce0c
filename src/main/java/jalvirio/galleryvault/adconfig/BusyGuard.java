package jalvirio.galleryvault.adconfig;

import android.os.Handler;

public class BusyGuard {

    /**
     * Created at class load, so the first use must be on a thread with a Looper.
     */
    private static Handler handler = new Handler();
    private static boolean busyFlag = false;

    static Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            busyFlag = false;
        }
    };

    public static boolean isBusy() {
        return busyFlag;
    }

    /**
     * Sets the flag now, and the posted runnable clears it after delayTime milliseconds on the
     * handler's thread; a reset still pending from an earlier call is dropped.
     */
    public static void markBusy(long delayTime) {
        busyFlag = true;
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, delayTime);
    }
}
