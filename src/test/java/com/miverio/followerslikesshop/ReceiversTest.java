/*
 * Checks two broadcast paths. The alarm that MainActivity schedules leads to a check.php request
 * and a notification for a delivered order, and only one notification. A BOOT_COMPLETED broadcast
 * reaches a receiver that logs under the tag "Startup".
 */
package com.miverio.followerslikesshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    @Test
    public void theAlarmTellsOfADeliveredOrderOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.server = "http://" + server.getHostName() + ":" + server.getPort();
        // With started true, building the activity sends no start requests, so both queued replies
        // go to the alarm's check.php requests.
        MainActivity.started = true;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev");
        server.enqueue(new MockResponse().setBody("{\"data\":{\"order_number\":\"7\",\"order_cnt\":\"150\",\"order_type\":\"likes\"}}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The operation of the alarm that onCreate set; send() delivers its broadcast at once
        // instead of after fifteen minutes.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // check.php is hashed with the same fixed salt 2332 as count.php, so its hash equals
        // H_COUNT.
        assertEquals("/buy/check.php?d=dev&s=2332&h=" + HomeFragmentTest.H_COUNT, server.takeRequest(5, TimeUnit.SECONDS).getPath());
        HomeFragmentTest.waitFor(() -> notes.size() == 1);
        Notification note = notes.getAllNotifications().get(0);
        assertEquals("Your order of 150 likes has been delivered!", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second reply has empty data, so no second notification may appear.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(500); // the reply is handled on OkHttp's thread
        assertEquals(1, notes.size());
    }

    @Test
    public void bootCompletedReachesAutoStartUp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads only the first log entry under this tag.
        assertEquals("Startup fired", ShadowLog.getLogsForTag("Startup").get(0).msg);
    }
}
