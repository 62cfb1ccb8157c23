/*
 * Home screen where the user spends coins on likes or followers. A seek bar chooses how many coins
 * to spend, and two toggle buttons switch the mode, the hint of the text field and the price line.
 * The order button checks the amount against per-mode limits and the entered link or username,
 * then sends a signed request; on success it lowers the shared coin balance in MainActivity and
 * refreshes the screen. init runs a one-time start handshake guarded by MainActivity.started: a
 * first request yields the signing key, and a second registers the device and returns the coin
 * balance. OkHttp callbacks run on worker threads, so every UI update goes through a main-looper
 * Handler or a posted Runnable.
 */
package com.miverio.followerslikesshop;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HomeFragment extends Fragment{

    ProgressDialog progressDialog;
    SharedPreferences sharedPref;
    Handler mHandler;
    Handler coins_to_redeem_handler;
    Handler coins_handler;
    /**
     * Static so the handlers and init_coins can reach the current views; reassigned on every
     * onCreateView.
     */
    public static TextView tv_coins_to_redeem;
    public static TextView tv_coins_cnt;
    /**
     * Local copy of MainActivity.coins_cnt, taken in init_coins and used as the seek bar maximum.
     */
    public static int coins_cnt;
    /**
     * Coins chosen on the seek bar, which equals its progress; the order amount is derived from it
     * by integer division.
     */
    public static int coins_to_redeem;
    /**
     * Coin prices per unit, used as divisors throughout, so neither may be zero.
     */
    public static int price_one_like = 1;
    public static int price_one_follower = 10;
    TextView tv_picture_link;
    TextView tv_price;
    /**
     * Set when the order button is clicked and read again by the response callbacks for the
     * message and the coin deduction.
     */
    int amount_ordered;
    public static SeekBar seekbar;
    Button btn_get_likes;
    Button btn_followers;
    Button btn_likes;
    /**
     * Only "likes" is tested for; any other value takes the followers path.
     */
    String followers_or_likes = "likes";
    boolean prepare_called = false;
    /**
     * Limits count units, not coins: followers need 100 × 10 = 1000 to 3000 × 10 = 30000 coins,
     * and likes need 100 to 3000 coins.
     */
    int minimal_followers_cnt = 100;
    int minimal_likes_cnt = 100;
    int maximal_followers_cnt = 3000;
    int maximal_likes_cnt = 3000;

    SharedPreferences data_pref;
    SharedPreferences.Editor edit;
    public ProgressDialog dialogStart;

    SharedPreferences sp_init;
    String order_number;
    /**
     * Loading spinner shared by the order flow and its callbacks; recreated with each view.
     */
    static ProgressDialog dialog;

    OkHttpClient client = new OkHttpClient();
    public static final MediaType FORM_URLENCODED
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the container that adds
        // it.
        View v = inflater.inflate(R.layout.fragment_home, null);

        btn_get_likes = v.findViewById(R.id.btn_get_likes);
        btn_followers = v.findViewById(R.id.btn_followers);
        btn_likes = v.findViewById(R.id.btn_likes);
        tv_coins_cnt = v.findViewById(R.id.tv_coins);
        tv_coins_to_redeem  = v.findViewById(R.id.tv_amount_likes);
        tv_picture_link  = v.findViewById(R.id.tv_picture_link);
        tv_price  = v.findViewById(R.id.tv4);
        seekbar = v.findViewById(R.id.seekBar);

        // Shown when an order starts and dismissed on every exit path, whether validation fails,
        // the network fails or a reply arrives.
        dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle("Loading");
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // Switches to followers mode and clears the field, since a picture link is not a valid
        // username.
        btn_followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followers_or_likes = "followers";
                btn_followers.setBackgroundColor(getResources().getColor(R.color.blue_checked));
                btn_likes.setBackgroundColor(getResources().getColor(R.color.light_blue));
                tv_picture_link.setHint("Username...");
                tv_picture_link.setText("");
                btn_get_likes.setText("Get Followers");
                tv_price.setText(price_one_follower +" Coins = 1 Follower");
                // Example: 1505 coins chosen gives 1505 / 10 = 150 followers, with the remainder
                // dropped.
                tv_coins_to_redeem.setText("Followers: " + (coins_to_redeem/price_one_follower));
            }
        });

        btn_likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followers_or_likes = "likes";
                btn_followers.setBackgroundColor(getResources().getColor(R.color.light_blue));
                btn_likes.setBackgroundColor(getResources().getColor(R.color.blue_checked));
                tv_picture_link.setHint("Picture Link...");
                tv_picture_link.setText("");
                btn_get_likes.setText("Get Likes");
                tv_price.setText(price_one_like +" Coins = 1 Like");
                // Shows the coin count directly; this matches the like count while price_one_like
                // is 1.
                tv_coins_to_redeem.setText("Likes: " + coins_to_redeem);
            }
        });

        // Receives text messages from worker threads and shows them in a modal dialog on the main
        // thread; it skips the dialog when the fragment no longer has a context.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                Log.w("Message", inputMessage.obj.toString());
                if (getContext() == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Easy Likes & Followers");
                builder.setMessage(inputMessage.obj.toString());
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                builder.setCancelable(false);

                // Create and show the alert dialog
                builder.show();
            }
        };

        // Sets the balance label from a worker thread after an order succeeds.
        coins_handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                tv_coins_cnt.setText(inputMessage.obj.toString());
            }
        };
        // Sets the label for the amount to order when the update comes from another thread.
        coins_to_redeem_handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                tv_coins_to_redeem.setText(inputMessage.obj.toString());
            }
        };

        // Runs after all three handlers exist, because the network callbacks in init post to them.
        init();

        btn_get_likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before validation, so every early return below must dismiss it again.
                dialog.show();
                if (followers_or_likes.equals("likes")) {

                    // Example: 250 coins at 1 coin per like gives 250 likes, which is inside the
                    // 100 to 3000 range.
                    amount_ordered = coins_to_redeem / price_one_like;

                    if (amount_ordered < minimal_likes_cnt) {
                        dialog.dismiss();
                        show_message("Something went wrong.", "The minimal amount of likes per order is " + minimal_likes_cnt);
                        return;
                    }

                    if (amount_ordered > maximal_likes_cnt) {
                        dialog.dismiss();
                        show_message("Something went wrong." , "The maximal amount of likes per order is " + maximal_likes_cnt);
                        return;
                    }

                    String picture_link = tv_picture_link.getText().toString();
                    String picture_link_stripped = picture_link.replace(" ", "");
                    // Spaces are removed first, and the link is accepted if it contains the domain
                    // fragment anywhere.
                    if (!picture_link_stripped.contains("gram.com")) {
                        dialog.dismiss();
                        show_message("Something went wrong." , "Please enter a valid picture link.");
                        return;
                    }

                    String picture_link_n = "";
                    String url;
                    try {
                        // URLEncoder declares a checked encoding exception, so building the URL
                        // sits in a try block; any failure there shows a link error.
                        picture_link_n = URLEncoder.encode(picture_link_stripped, "UTF-8");
                        // Signed with an MD5 of the device id plus MainActivity.key, which is set
                        // during the init handshake.
                        url = MainActivity.server + "/buy/reedem.php?d=" + MainActivity.device_id + "&type=likes&amount=" + amount_ordered + "&link=" + picture_link_n + "&h=" + MainActivity.md5(MainActivity.device_id + MainActivity.key);
                    } catch (Exception e) {
                        dialog.dismiss();
                        show_message("Something went wrong!", "Please check your picture link and try again.");
                        return;
                    }

                    get(url,new Callback() {
                        // Runs on an OkHttp worker thread, so the message goes through mHandler
                        // instead of showing a dialog directly.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.dismiss();
                            mHandler.obtainMessage(0, "Unable to connect to the server. Please check your connection and try again later.").sendToTarget();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body can be read only once, so it is stored for both the log and
                            // the check.
                            final String my_resp = response.body().string();

                            Log.w("orderresponse", my_resp);

                            try {
                                // Success is judged only by the quoted key order_id appearing
                                // anywhere in the raw body; the JSON is not parsed.
                                if (!my_resp.contains("\"order_id\""))
                                {
                                    dialog.dismiss();
                                    mHandler.obtainMessage(0, "Something went wrong. Please make sure your profile is public and try again later.").sendToTarget();
                                }
                                else
                                {
                                    String message_success = "Your order of " + amount_ordered + " Likes has been placed. Please wait a few minutes for your likes to start rolling in! :-)";
                                    mHandler.obtainMessage(0, message_success).sendToTarget();
                                    // Deducts units times price rather than coins_to_redeem: 1505
                                    // coins chosen for followers orders 150 and removes 1500.
                                    MainActivity.coins_cnt = (MainActivity.coins_cnt - (amount_ordered* price_one_like));
                                    dialog.dismiss();
                                    // Updates the label at once through the handler; init_coins
                                    // then rebuilds the seek bar from the new balance.
                                    coins_handler.obtainMessage(0, "Your coins: " + MainActivity.coins_cnt).sendToTarget();
                                    init_coins();
                                }
                            } catch (Exception e) {
                                dialog.dismiss();
                            }
                        }
                    });
                }

                else //// FOLLOWERS
                {
                    // Example: 1000 coins / 10 = 100 followers, the smallest order allowed.
                    amount_ordered = coins_to_redeem / price_one_follower;

                    if (amount_ordered < minimal_followers_cnt) {
                        dialog.dismiss();
                        show_message("Something went wrong.", "The minimal amount of followers per order is " + minimal_followers_cnt);
                        return;
                    }

                    if (amount_ordered > maximal_followers_cnt) {
                        dialog.dismiss();
                        show_message("Something went wrong.", "The maximal amount of followers per order is " + maximal_followers_cnt);
                        return;
                    }

                    String username = tv_picture_link.getText().toString();
                    String username_stripped = username.replace(" ","");
                    // An empty username ends the flow without a message.
                    if (username_stripped.equals("")) {
                        dialog.dismiss();
                       return;
                    }
                    // Catches a full profile URL pasted in place of a bare username.
                    if (username_stripped.contains("gram.com")) {
                        dialog.dismiss();
                        show_message("Something went wrong." , "Please enter your username only, not the full profile url.");
                        return;
                    }

                    String picture_link_encoded = "";
                    String url;
                    try {
                        // The server receives a profile URL built from the username and
                        // percent-encoded, not the bare name.
                        picture_link_encoded = URLEncoder.encode("https://www.instagram.com/" + username_stripped + "/", "UTF-8");
                        url = MainActivity.server + "/buy/reedem.php?d=" + MainActivity.device_id + "&type=followers&amount=" + amount_ordered + "&link=" + picture_link_encoded + "&h=" + MainActivity.md5(MainActivity.device_id + MainActivity.key);
                    } catch (Exception e) {
                        dialog.dismiss();
                        show_message("Something went wrong!", "Please check your picture link and try again.");
                        return;
                    }

                    Log.w("Post data", "");
                    // POST with an empty form body; all parameters travel in the query string, as
                    // on the likes path.
                    post(url,"",new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            dialog.dismiss();
                            mHandler.obtainMessage(0, "Unable to connect to the server. Please check your connection and try again later.").sendToTarget();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String my_resp = response.body().string();

                            Log.w("orderresponse", my_resp);

                            try {
                                if (!my_resp.contains("\"order_id\""))
                                {
                                    dialog.dismiss();
                                    mHandler.obtainMessage(0, "Something went wrong. Please make sure your profile is public and try again later.").sendToTarget();
                                }
                                else
                                {
                                    String message_success = "Your order of " + amount_ordered + " followers has been placed. Please be aware that followers take up to 24 hours to be delivered! :-)";
                                    mHandler.obtainMessage(0, message_success).sendToTarget();
                                    // Example: 150 followers × 10 = 1500 coins removed from the
                                    // shared balance.
                                    MainActivity.coins_cnt = (MainActivity.coins_cnt - (amount_ordered* price_one_follower));
                                    dialog.dismiss();
                                    coins_handler.obtainMessage(0, "Your coins: " + MainActivity.coins_cnt).sendToTarget();
                                    init_coins();
                                }
                            } catch (Exception e) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in coins, because init_coins sets the seek bar maximum to the coin
                // balance.
                coins_to_redeem = progress;
                if (followers_or_likes.equals("likes"))
                    tv_coins_to_redeem.setText("Likes: " + (coins_to_redeem/price_one_like));
                else
                    tv_coins_to_redeem.setText("Followers: " + (coins_to_redeem/price_one_follower));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return v;
    }

    /**
     * Runs the start handshake only once per MainActivity.started cycle; later views only refresh
     * the coin display from the stored balance.
     */
    public void init() {

        // Already started, or a handshake is in progress, so only the display is refreshed.
        if (MainActivity.started) {
            init_coins();
            return;
        }

        // Set before the requests so that a view created again meanwhile does not start a second
        // handshake; each failure path sets it back to false to allow a retry.
        MainActivity.started = true;

        // Blocks input with a spinner until the handshake ends; every path dismisses it.
        dialogStart = new ProgressDialog(getContext());
        dialogStart.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogStart.setMessage("Connecting to server...");
        dialogStart.setIndeterminate(true);
        dialogStart.setCanceledOnTouchOutside(false);
        dialogStart.show();

        // Replaces the handler created in onCreateView with one whose dialog carries a different
        // title.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                Log.w("Message", inputMessage.obj.toString());
                if (getContext() == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Buy Likes & Followers");
                builder.setMessage(inputMessage.obj.toString());
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                builder.setCancelable(false);

                // Create and show the alert dialog
                builder.show();
            }
        };

        // First step; the device id is signed with an MD5 over the id and a fixed suffix, before
        // any key is known.
        String url = MainActivity.server + "/buy/count.php?d=" + MainActivity.device_id + "&s=2332&h=" + MainActivity.md5(MainActivity.device_id + "2332");

        get(url,new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Dismissing can throw once the dialog's window is gone, so the error is swallowed
                // and the failure message still posts.
                try {
                    dialogStart.dismiss();
                } catch (Exception d) {
                }
                MainActivity.started = false;
                mHandler.obtainMessage(0, "Cannot connect to server. Check your connection and try again.").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String my_resp = response.body().string();

                try {
                    // The key is the seventh field when the body is split on 'Z'; with fewer
                    // fields this throws and the catch below resets started and reports a
                    // connection error.
                    MainActivity.key = my_resp.split("Z")[6];

                    // Second step, signed with the key just received; the push token is sent so
                    // the server can reach this device.
                    String url = MainActivity.server + "/buy/init.php?d=" + MainActivity.device_id + "&s=1234&h=" + MainActivity.md5(MainActivity.device_id + MainActivity.key) + "&fcm_token=" + MainActivity.fcmtoken;

                    get(url,new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            try {
                                dialogStart.dismiss();
                            } catch (Exception d) {
                            }
                            MainActivity.started = false;
                            mHandler.obtainMessage(0, "Cannot connect to server. Check your connection and try again.").sendToTarget();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            final String my_resp = response.body().string();
                            // Stays false when the reply cannot be parsed, which leads to the
                            // regular branch.
                            boolean first_registration = false;

                            Log.w("response", my_resp);

                            // Starts empty so that a parse failure leaves obj without "coins", and
                            // the lookup below then falls back to 0.
                            JSONObject obj = new JSONObject();
                            try {
                                obj = new JSONObject(my_resp).getJSONObject("data");
                                first_registration = obj.getBoolean("first_registration");
                            } catch (Exception e)
                            {
                            }

                            try {
                                // A missing or non-integer "coins" value sets the shared balance
                                // to 0 rather than leaving an earlier value.
                                MainActivity.coins_cnt = obj.getInt("coins");
                            } catch (Exception e) {
                                MainActivity.coins_cnt = 0;
                            }

                            // Both branches dismiss the spinner and refresh the coins; only a
                            // first registration also shows the welcome dialog.
                            if (first_registration) {
                                try {
                                    dialogStart.dismiss();
                                } catch (Exception d) {}
                                mHandler.obtainMessage(0, "Welcome! We just gave you 100 Coins for free so you can test our outstanding service. We deliver high quality likes and followers at a cheap price! After you've used your free coins, you can buy more coins at the \"Buy coins\"-Tab. \n Important: Always make sure your profile is public before placing an order!!").sendToTarget();
                                init_coins();
                            }
                            else {
                                try {
                                    dialogStart.dismiss();
                                } catch (Exception d) {}
                                init_coins();
                            }
                        }
                    });

                } catch (Exception e) {
                    MainActivity.started = false;
                    try {
                        dialogStart.dismiss();
                    } catch (Exception d) {}
                    mHandler.obtainMessage(0, "Cannot connect to server. Check your connection and try again.").sendToTarget();
                }
            }
        });
    }
    /**
     * Builds the dialog directly, so it must be called on the main thread with the fragment
     * attached; the order button handler calls it that way.
     */
    public void show_message(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        builder.setCancelable(false);

        // Create and show the alert dialog
        builder.show();
    }
    /**
     * Posts a notification that opens MainActivity in a fresh task; it works the same way as
     * push_note in CheckOrderAlarm, with fixed id 0.
     */
    public void push_note( String title, String message,Context c)
    {
        initChannels(c);
        Intent intent = new Intent(c, com.miverio.followerslikesshop.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification n  = new Notification.Builder(c)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pIntent)
                    .build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 0, so each call replaces the notification shown before.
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
     * Channels exist only from API 26; creating the same id again adds no duplicate.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Log.w("SDK", "Over 26");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Resets the seek bar and labels from MainActivity.coins_cnt, and is called from both worker
     * threads and the main thread.
     */
    public void init_coins() {

        // Posting to the main looper makes view updates legal even when this runs inside an OkHttp
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable () {
            public void run() {
                Log.d("UI thread", "I am the UI thread");
                coins_cnt = MainActivity.coins_cnt;
                // The maximum is set before the progress so the progress is not clamped to an
                // older, smaller maximum.
                seekbar.setMax(coins_cnt);
                // Starts at half the balance; for example 250 coins gives progress 125, showing
                // 125 likes or 12 followers.
                seekbar.setProgress(coins_cnt / 2);
                coins_to_redeem = coins_cnt / 2;
                if (followers_or_likes.equals("likes"))
                    tv_coins_to_redeem.setText("Likes: " + (coins_cnt / 2)/price_one_like);
                else
                    tv_coins_to_redeem.setText("Followers: " + (coins_cnt / 2)/price_one_follower);
                tv_coins_cnt.setText("Your coins: " + coins_cnt);
            }
        });

    }

    /**
     * Queues a POST whose body is form, urlencoded; the callback runs on an OkHttp worker thread.
     */
    Call post(String url, String form, Callback callback) {

        RequestBody body = RequestBody.create(FORM_URLENCODED, form);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call c = client.newCall(request);
        // Asynchronous: this returns at once, and the callback handles both the reply and the
        // failure.
        c.enqueue(callback);

        return c;
    }

    /**
     * Queues a GET and returns the call; results reach the callback off the main thread.
     */
    Call get(String url, Callback callback) {

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call c = client.newCall(request);
        c.enqueue(callback);

        return c;
    }
}
