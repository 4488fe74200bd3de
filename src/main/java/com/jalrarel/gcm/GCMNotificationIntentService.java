/*
 * Turns incoming push intents into status-bar notifications on the IntentService worker thread. It
 * refreshes the config, accepts only messages of type "gcm", checks the user's allowNotifications
 * flag, and then builds the notification. If a thumbnail URL is given, the image is downloaded
 * asynchronously and the notification is posted from the loader callback; otherwise the launcher
 * icon is used and it is posted at once. Both branches post under NOTIFICATION_ID, and tapping the
 * notification opens Activity_SplashScreen.
 */
package com.jalrarel.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalrarel.soltelio.Activity_SplashScreen;
import com.jalrarel.soltelio.Config;
import com.jalrarel.soltelio.DataCache;
import com.jalrarel.soltelio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class GCMNotificationIntentService extends IntentService {
    /**
     * A single fixed id, so each new notify call replaces the notification already shown instead
     * of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Reassigned on every post from whichever branch runs, so it only holds the last manager
     * fetched.
     */
    private NotificationManager mNotificationManager;


    /**
     * IntentService uses this name for its worker thread, where onHandleIntent runs one intent at
     * a time.
     */
    public GCMNotificationIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any exception from the refresh is swallowed, so the push is still handled with the
        // config already in memory.
        try {
            // Get any new/updated data
            Config.getInstance(this).processConfig();
        } catch (Exception e) {
        }


        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The message type is read from the intent; only the value "gcm" leads on to a
        // notification.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (messageType != null) {

                // The device token key is only logged here and never stored.
                if (extras.containsKey("deviceToken"))
                    Log.v(DataCache.getInstance().globalLogTag, "Device Token received");

                // check if messageType is for GCM
                if (messageType.equals("gcm")) {

                    // Check if notifications are allowed
                    SharedPreferences prefs = getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);
                    // The default is true, so a missing preference means notifications are
                    // allowed.
                    boolean sendNotification = true;
                    // The preferences file name is built from app_display_name, the same way
                    // GCMRegistration names the file it stores its registration ID in.
                    if (prefs.contains("allowNotifications"))
                        sendNotification = prefs.getBoolean("allowNotifications", true);

                    // Send notification. A message without text posts nothing; a missing item
                    // count or thumbnail counts as none.
                    if (sendNotification && extras.containsKey("message"))
                        sendNotification(extras.getString("message"), Integer.valueOf(extras.getString("items", "0")), extras.getString("issueImageThumb", ""));

                }

            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }


// Put the message into a notification and post it.
    private void sendNotification(final String message, int itemCount, String issueImageThumb) {

        // An empty string, which is also the default when the issueImageThumb extra is absent,
        // selects the launcher-icon branch.
        if (!issueImageThumb.isEmpty()) {

            // Configuration for UILoader
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(500, true, false, false))
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
            // Sets up the process-wide ImageLoader singleton with memory and disk caching, which
            // loadImage below needs before it runs.
            ImageLoader.getInstance().init(config);

            // Download image
            final GCMNotificationIntentService service = this;
            // loadImage returns at once, and the notification is posted later, only from
            // onLoadingComplete.
            ImageLoader.getInstance().loadImage(issueImageThumb, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                // A failed download leaves this empty callback to run, so no notification is
                // posted for that message.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    //Create the notification with thumbnail
                    mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Request code 0 with flags 0 means each notification shares one matching
                    // PendingIntent for the splash screen.
                    PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                            new Intent(service, Activity_SplashScreen.class), 0);

                    // setLights(Color.WHITE, 3000, 3000) blinks on 3 s and off 3 s; the vibrate
                    // pattern {0, 1000} waits 0 ms and then vibrates 1 s; for example, an items
                    // extra of "3" shows 3 as the count.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(service)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setLargeIcon(loadedImage)
                                    .setContentTitle(Config.getInstance().configArray.get("app_display_name"))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setTicker(message)
                                    .setLights(Color.WHITE, 3000, 3000)
                                    .setVibrate(new long[]{0, 1000})
                                    .setNumber(itemCount);
                    mBuilder.setContentIntent(contentIntent);
                    // Posting with the shared id replaces any notification from an earlier
                    // message.
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

            });

        } else {
            //Create the notification with no thumbnail
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Activity_SplashScreen.class), 0);

            // Uses the same settings as the thumbnail branch; only the large icon differs, decoded
            // here from the launcher drawable.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                            .setContentTitle(Config.getInstance().configArray.get("app_display_name"))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setTicker(message)
                            .setLights(Color.WHITE, 3000, 3000)
                            .setVibrate(new long[]{0, 1000})
                            .setNumber(itemCount);
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }

    }


}
