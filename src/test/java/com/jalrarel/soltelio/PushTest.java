/*
 * Exercises both halves of push handling: registration, and posting a notification for a received
 * message. Registration stores the token and app version in the "SolteLio - Magazine Reader"
 * preferences and sends the token to the test server once. A message is delivered as a broadcast
 * with the receive action. Idling the main looper lets the receiver start the intent service,
 * which is then built and run directly until a notification appears. Between pushes the
 * notification manager is cleared, so each returned list holds only that push's notifications.
 */
package com.jalrarel.soltelio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.jalrarel.gcm.GCMNotificationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppTestBase {

    @Test
    public void registersOnceAVersionAndTellsTheServer() throws Exception {
        Config.getInstance(RuntimeEnvironment.getApplication()).processConfig();
        Config.getInstance().configArray.put("client_folder", "unknown");
        Activity_Main main = startMain();
        AppStart.run(1500);
        SharedPreferences prefs = main.getSharedPreferences("SolteLio - Magazine Reader", Context.MODE_PRIVATE);
        // After the first run with the client folder set to "unknown", no registration ID has been
        // stored.
        assertEquals("", prefs.getString("registrationID", ""));

        // In a fresh process the app sends exactly one token of the form gcm-000000000000-… and
        // stores that same value with appVersion 22.
        AppStart.newProcess();
        main = startMain();
        AppStart.runUntil(3000, () -> server.deviceTokens.size() > 0);
        AppStart.run(500);
        assertEquals(1, server.deviceTokens.size());
        assertTrue(server.deviceTokens.get(0).startsWith("gcm-000000000000-"));
        assertEquals(server.deviceTokens.get(0), prefs.getString("registrationID", ""));
        assertEquals(22, prefs.getInt("appVersion", 0));

        // A third process start must not send another token, so the server still holds one.
        AppStart.newProcess();
        startMain();
        AppStart.run(1000);
        assertEquals(1, server.deviceTokens.size());
    }

    /** Sends a push message to the app as the push service would, and runs the service it starts. */
    static List<Notification> push(String thumbnail) throws Exception {
        return push(new Intent().putExtra("message", "The December issue is out").putExtra("items", "3").putExtra("issueImageThumb", thumbnail));
    }

    static List<Notification> push(Intent message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // The broadcast is only delivered when the main looper runs; getNextStartedService then
        // returns the intent the receiver started, and the service is created and run from it.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMNotificationIntentService.class, shadowOf((android.app.Application) app).getNextStartedService()).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting can finish after handleIntent returns, so this polls for up to 3000 ms; when
        // nothing is posted, an empty list comes back once the wait ends.
        AppStart.runUntil(3000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications();
    }

    /** The large icon's colour: the issue's placeholder thumbnail, or the launcher icon. */
    static void assertColour(int rgb, Notification notification) {
        // Reads pixel (1, 1) of the large icon and compares blue, green and red bytes each within
        // 8, leaving alpha unchecked; for example, shift 16 gives 0xAD from 0xAD1457.
        int pixel = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap().getPixel(1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((rgb >> shift) & 0xFF, (pixel >> shift) & 0xFF, 8);
        }
    }

    @Test
    public void aPushMessagePostsOneNotificationUnlessSwitchedOff() throws Exception {
        Activity_Main main = startMain();
        String thumbnail = DataCache.getInstance().issueListing.get(1).issueImageThumb;
        Notification withThumbnail = push(thumbnail).get(0);
        assertEquals("Magazine Reader", withThumbnail.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The December issue is out", withThumbnail.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The "items" extra "3" becomes the notification number; the plain message below, which
        // has no items extra, gets 0.
        assertEquals(3, withThumbnail.number);
        assertColour(0xAD1457, withThumbnail);

        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // An empty thumbnail gives the launcher-icon colour, as does a message with no thumbnail
        // extra at all.
        Notification withIcon = push("").get(0);
        assertColour(0x1E88E5, withIcon);

        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Notification plain = push(new Intent().putExtra("message", "Hello")).get(0);
        assertColour(0x1E88E5, plain);
        assertEquals(0, plain.number);
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A message carrying only a deviceToken extra posts nothing, and the wake lock taken for
        // it is no longer held afterwards.
        assertTrue(push(new Intent().putExtra("deviceToken", "token")).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // commit writes allowNotifications=false synchronously before the push, and with it off no
        // notification is posted.
        main.getSharedPreferences("SolteLio - Magazine Reader", Context.MODE_PRIVATE).edit().putBoolean("allowNotifications", false).commit();
        assertTrue(push(thumbnail).isEmpty());
    }
}
