package com.jalvirio.galleryvault;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import jalvirio.galleryvault.adconfig.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with Robolectric as the device: launches StartActivity, runs
 * the main looper, follows the activities the app starts, then prints the class of the activity on
 * screen (and a dialog's message, if one shows) and saves its picture to target/start.png. The device
 * counts as online when the HTTP proxy that the run names (the config-server stand-in) answers;
 * -Dstart.pin=NNNN starts it as a device where that PIN was set before. Not named like a test: run it
 * with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no mobile network, the Wi-Fi entry alone decides whether the app sees a connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                proxyAnswers() ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));

        // Stored before the launch, so StartActivity sees a device with the PIN already set.
        String pin = System.getProperty("start.pin");
        if (pin != null) {
            AppUtils.putString(RuntimeEnvironment.getApplication(), "valid_password", pin);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity top = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // 60 steps of 100 ms give 6 s of main-looper time. The real 50 ms sleep gives other
        // threads time to finish.
        for (int step = 0; step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(top).getNextStartedActivity();
            // Intents with no component are skipped, and only the newest activity is followed.
            if (next != null && next.getComponent() != null) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        System.out.println("On screen: " + top.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        View screen = top.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the window has a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean proxyAnswers() {
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // The port defaults to 80 and the wait to 1 s. A bad port number or a refused
            // connection counts as offline.
            socket.connect(new InetSocketAddress(host, Integer.parseInt(System.getProperty("http.proxyPort", "80"))), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
