/*
 * Turns incoming push data messages into system notifications. onMessageReceived reads title,
 * message, app_url and icon_url from the data map. Depending on which of these are non-empty, it
 * posts a text-only notification that opens StartActivity or hands off to
 * showNotificationWithImage. That method either falls back to the text notification or starts
 * NotificationTask. The task downloads the icon on a worker thread, then on the main thread posts
 * a notification whose tap opens MyAlertDialogActivity with all four fields. A message that
 * carries only a notification payload is logged but not shown.
 */
package com.android.fcm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalvirio.galleryvault.MyAlertDialogActivity;
import com.jalvirio.galleryvault.StartActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

import privatepic.galleryvaultapp.safegallery.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A stored flag read with a default of true; when it is false, every incoming message is
        // dropped without logging.
        if (AppUtils.getBoolean(getApplicationContext(), "send_push", true)) {
            Logger.logDebug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
            if (remoteMessage.getData().size() > 0) {
                Logger.logDebug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            }
            if (remoteMessage.getNotification() != null) {
                Logger.logDebug("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                // Each field stays empty when its key is missing, so the length checks below treat
                // missing and empty alike.
                String title = "";
                String message = "";
                String app_url = "";
                String icon_url = "";
                if (remoteMessage.getData().containsKey("title")) {
                    title = remoteMessage.getData().get("title");
                    Logger.logDebug("MyFirebaseMsgService", "title: " + title);
                }
                if (remoteMessage.getData().containsKey("message")) {
                    message = remoteMessage.getData().get("message");
                    Logger.logDebug("MyFirebaseMsgService", "message: " + message);
                }
                if (remoteMessage.getData().containsKey("app_url")) {
                    app_url = remoteMessage.getData().get("app_url");
                    Logger.logDebug("MyFirebaseMsgService", "app_url: " + app_url);
                }
                if (remoteMessage.getData().containsKey("icon_url")) {
                    icon_url = remoteMessage.getData().get("icon_url");
                    Logger.logDebug("MyFirebaseMsgService", "icon_url: " + icon_url);
                }
                // Net effect: if title, message and app_url are all non-empty, the image path runs
                // even when icon_url is empty. If only title and message are set, the text
                // notification is posted; otherwise nothing is shown. For example, title, message
                // and icon_url set with app_url missing gives a text notification with no image.
                if (title.length() == 0 || message.length() == 0 || app_url.length() == 0 || icon_url.length() == 0) {
                    if (title.length() == 0 || message.length() == 0 || app_url.length() == 0) {
                        if (title.length() != 0 && message.length() != 0) {
                            showBasicNotification(title, message);
                            return;
                        }
                        return;
                    }
                    showNotificationWithImage(title, message, app_url, icon_url);
                    return;
                }
                showNotificationWithImage(title, message, app_url, icon_url);
            }
        }
    }

    /**
     * Posts a notification that opens StartActivity with a notify_open extra; auto-cancel removes
     * it when tapped.
     */
    private void showBasicNotification(String title, String message) {
        Intent resultIntent = new Intent(this, StartActivity.class);
        resultIntent.putExtra("notify_open", "notify_open");
        // An existing StartActivity is brought forward and the activities above it are cleared.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification's id, so each notification keeps a PendingIntent of
        // its own.
        int notificationId = AppUtils.randomInRange(0, 999);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The large icon is an app drawable, not anything from the message, and the big text style
        // shows the whole message when expanded.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_store)).setSmallIcon(R.drawable.img_menu_notification).setContentTitle(title).setContentText(message).setTicker(title).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message)).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on, a notification is dropped unless its channel exists. Creating the
        // channel again with the same id keeps the settings it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Falls back to the text notification only when app_url is a store link whose id query
     * parameter equals this app's package name and image_url is empty. Every other case, including
     * a store link without an id, goes to NotificationTask, which still posts when no image loads.
     */
    public void showNotificationWithImage(String title, String message, String app_url, String image_url) {
        try {
            if (app_url.contains("play.google.com")) {
                // getQueryParameter returns null when the link has no id parameter; the next check
                // covers that case.
                String package_name = Uri.parse(app_url).getQueryParameter("id");
                try {
                    if (package_name != null && package_name.length() != 0) {
                        if (package_name.equalsIgnoreCase(getApplicationContext().getPackageName())) {
                            if (image_url == null || image_url.length() == 0) {
                                showBasicNotification(title, message);
                            } else {
                                new NotificationTask(getApplicationContext(), title, message, app_url, image_url).execute(new String[0]);
                            }
                        } else {
                            new NotificationTask(getApplicationContext(), title, message, app_url, image_url).execute(new String[0]);
                        }
                    } else {
                        new NotificationTask(getApplicationContext(), title, message, app_url, image_url).execute(new String[0]);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    new NotificationTask(getApplicationContext(), title, message, app_url, image_url).execute(new String[0]);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The task is inner and non-static, so it keeps a reference to the service until it finishes;
     * the lint warning for that is suppressed.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class NotificationTask extends AsyncTask {
        String appUrl;
        // Written by loadBitmap on the worker thread and read by showNotificationResult
        // afterwards; it stays null unless a download decodes.
        Bitmap bitmap = null;
        Context context;
        String iconUrl;
        String message;
        String title;

        NotificationTask(Context context, String title, String message, String appUrl, String iconUrl) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.appUrl = appUrl;
            this.iconUrl = iconUrl;
        }

        // Called from doInBackground on the worker thread. The strings argument is not read, and
        // the result is always null: the outcome is left in bitmap.
        protected Void loadBitmap(String... strings) {
            try {
                // Downloads only when iconUrl is non-null and non-empty and the network is
                // reported available; otherwise bitmap stays null.
                if (!(this.iconUrl == null || this.iconUrl.length() == 0 || !AppUtils.isNetworkAvailable(this.context))) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(this.iconUrl).openConnection();
                        try {
                            connection.setDoInput(true);
                            connection.connect();
                            // decodeStream returns null for data it cannot decode, which also
                            // leads to the text-only style.
                            this.bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        } finally {
                            // disconnect sits in finally, so the connection is released even when
                            // decoding throws.
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void showNotificationResult(Void v) {
            super.onPostExecute(v);
            NotificationCompat.BigPictureStyle bigPictureStyle;
            Intent resultIntent;
            PendingIntent resultPendingIntent;
            NotificationManager notificationManager;
            // Stays null only if the builder's constructor or the channel id lookup throws; the
            // null checks below then skip styling and posting.
            NotificationCompat.Builder builder = null;
            try {
                String channelId = MyFirebaseMessagingService.this.getString(R.string.default_notification_channel_id);
                builder = new NotificationCompat.Builder(this.context, channelId);
                builder.setSmallIcon(R.drawable.img_menu_notification);
                builder.setContentTitle(this.title);
                builder.setContentText(this.message);
                builder.setTicker(this.title);
                builder.setLargeIcon(BitmapFactory.decodeResource(MyFirebaseMessagingService.this.getResources(), R.drawable.ic_play_store));
                builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(this.title).bigText(this.message));
            } catch (Exception e) {
                Logger.logException(e);
            }
            if (this.bitmap != null) {
                Logger.logDebug("MyFirebaseMsgService", "bitmap != null");
                try {
                    // BigPictureStyle replaces the BigTextStyle set above, and the message moves
                    // into its summary text.
                    bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(this.bitmap);
                    bigPictureStyle.setSummaryText(this.message);
                    if (builder != null) {
                        builder.setStyle(bigPictureStyle);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                Logger.logDebug("MyFirebaseMsgService", "bitmap == null");
            }
            try {
                // Unlike the text notification, a tap here opens MyAlertDialogActivity and passes
                // all four fields as extras.
                resultIntent = new Intent(this.context, MyAlertDialogActivity.class);
                resultIntent.putExtra("notify_open", "notify_open");
                resultIntent.putExtra("title", this.title);
                resultIntent.putExtra("message", this.message);
                resultIntent.putExtra("app_url", this.appUrl);
                resultIntent.putExtra("icon_url", this.iconUrl);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int notificationId = AppUtils.randomInRange(0, 999);
                // FLAG_UPDATE_CURRENT: a pending intent still held under the same id takes this
                // message's extras.
                resultPendingIntent = PendingIntent.getActivity(this.context, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                if (builder != null) {
                    builder.setContentIntent(resultPendingIntent);
                    builder.setAutoCancel(true);
                    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = MyFirebaseMessagingService.this.getString(R.string.default_notification_channel_id);
                        NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    // Sound, vibration and auto-cancel are added on the built Notification, on top
                    // of setAutoCancel on the builder.
                    Notification notif = builder.build();
                    // PRIORITY_MAX only takes effect below API 26, where channels do not set
                    // importance.
                    notif.defaults |= Notification.DEFAULT_SOUND;
                    notif.defaults |= Notification.DEFAULT_VIBRATE;
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    notif.priority = Notification.PRIORITY_MAX;
                    if (notificationManager != null) {
                        notificationManager.notify(notificationId, notif);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Runs on a worker thread. execute is given an empty String array, which arrives here as
        // the params array, so the cast holds.
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadBitmap((String[]) objects);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Object param) {
            showNotificationResult((Void) param);
        }
    }

}
