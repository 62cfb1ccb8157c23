/*
 * Broadcast receiver that asks the server whether an order for this device has been delivered and,
 * if so, shows a notification. Each broadcast reads the stored device id from default shared
 * preferences and sends an asynchronous GET to check.php, signed with an MD5 of the id plus a
 * fixed suffix. When the JSON reply carries a "data" object with the three order fields, push_note
 * builds the message and posts it on the "default" channel that initChannels creates. Network
 * failures and any parse error end silently with no notification.
 */
package com.miverio.followerslikesshop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CheckOrderAlarm extends BroadcastReceiver {
    /**
     * Content type for form bodies sent by post; get does not use it.
     */
    public static final MediaType FORM_URLENCODED
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    SharedPreferences sp;
    /**
     * Filled from the server reply in onReceive and only used to build the notification text.
     */
    String order_number = "";
    String order_cnt = "";
    String order_type = "";
    String device_id = "";
    /**
     * One HTTP client per instance of this class, shared by get and post.
     */
    OkHttpClient client = new OkHttpClient();



    /**
     * Returns as soon as the request is queued; the reply is handled later on an OkHttp worker
     * thread, which still holds the captured context.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty id when none has been stored, so the request is still sent with
        // an empty d parameter.
        device_id = sp.getString("device_id", "");

        get(MainActivity.server + "/buy/check.php?d=" + device_id + "&s=2332&h=" + MainActivity.md5(device_id + "2332"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once; if it is not JSON or has no "data" object,
                    // this throws and the catch drops the reply.
                    JSONObject obj = new JSONObject(response.body().string()).getJSONObject("data");
                    order_number = obj.getString("order_number");
                    order_cnt = obj.getString("order_cnt");
                    order_type = obj.getString("order_type");
                    // Example: order_cnt "500" and order_type "likes" give "Your order of 500
                    // likes has been delivered!".
                    push_note("Order delivered", "Your order of " + order_cnt + " " + order_type + " has been delivered!", context);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds and posts a notification that opens MainActivity when tapped, choosing the builder
     * form that fits the device's API level.
     */
    public void push_note( String title, String message,Context c)
    {
        // Ensures the "default" channel exists before a notification refers to it on API 26 and
        // later.
        initChannels(c);
        Intent intent = new Intent(c, com.miverio.followerslikesshop.MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK replaces
        // whatever the task already held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
        // every call.
        PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before API 26 notifications take no channel; from API 26 the builder needs the channel
        // id created by initChannels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification n  = new Notification.Builder(c)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pIntent)
                    .build();
            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 0, so a new notification replaces the one already shown instead of
            // stacking.
            mNotifyMgr.notify(0, n);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            Notification n  = new Notification.Builder(c,CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pIntent)
                    .build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifyMgr.notify(0, n);



        }


    }

    /**
     * Sends form as an urlencoded POST body and returns the queued call; the callback runs off the
     * main thread.
     */
    Call post(String url, String form, Callback callback) {

        RequestBody body = RequestBody.create(FORM_URLENCODED, form);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call c = client.newCall(request);
        c.enqueue(callback);

        return c;
    }

    /**
     * Queues a plain GET and returns the call at once; the result reaches the callback on an
     * OkHttp thread.
     */
    Call get(String url, Callback callback) {

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call c = client.newCall(request);
        c.enqueue(callback);

        return c;
    }

    /**
     * Channels exist only from API 26, so older devices return early.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating a channel with an existing id adds no duplicate, so this can run before
        // every notification.
        NotificationChannel channel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }
}
