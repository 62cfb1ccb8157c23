/*
 * Robolectric tests drive HomeFragment through MainActivity against a MockWebServer whose address
 * is written into MainActivity.server. Each test starts from a device id of "dev", so request
 * paths and hashes are fixed strings. Start-sequence tests leave started false and queue one reply
 * for count.php and one for init.php. The home helper sets started true to get a fragment that
 * sends nothing, for testing the seek bar, type buttons and orders. Replies come back on other
 * threads, so the tests poll with waitFor and read HomeFragment's static views directly.
 */
package com.miverio.followerslikesshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    // md5("dev" + "2332") and md5("dev" + "key1"), worked out apart from the app
    static final String H_COUNT = "8ad408000d1d841fcf076e877910938f";
    static final String H_KEY = "91afa6d4cb7f53accba1383fc0d00dfb";

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, each time on a
     * new port; setUp therefore rebuilds the URL every time.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        MainActivity.server = "http://" + server.getHostName() + ":" + server.getPort();
        // These are static fields that outlive a single test, so every test resets them.
        MainActivity.started = false;
        // The start reply below also ends in key1, so H_KEY matches whichever of the two values
        // the fragment uses.
        MainActivity.key = "key1";
        // With ANDROID_ID set to "dev", every request carries d=dev.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing, and leaves the
        // following assertions to report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs whatever background callbacks have posted to the main thread, since
            // Robolectric's main looper only advances when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog on screen, or null while only the progress dialog was shown last. */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so getLatestAlertDialog can return it.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /** A HomeFragment started after the first one in this process: it only shows the coins it is given. */
    HomeFragment home(int coins) {
        // Set before the activity is built, so the fragment takes the path that makes no start
        // requests.
        MainActivity.started = true;
        MainActivity.coins_cnt = coins;
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the fragment transaction that onCreate committed, so findFragmentById can find the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startRegistersTheDeviceAndShowsItsCoins() throws Exception {
        // Replies are served in order: the first answers count.php and the second answers
        // init.php, as the path checks below confirm.
        server.enqueue(new MockResponse().setBody("1Z0Z0Z0Z0Z1Zkey1"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"first_registration\":true,\"coins\":100}}"));
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("/buy/count.php?d=dev&s=2332&h=" + H_COUNT, server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // fcm_token is empty because MainActivity.fcmtoken still holds its empty default.
        assertEquals("/buy/init.php?d=dev&s=1234&h=" + H_KEY + "&fcm_token=", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        waitFor(() -> message() != null && text(HomeFragment.tv_coins_cnt).equals("Your coins: 100"));
        assertTrue(message().startsWith("Welcome! We just gave you 100 Coins"));
        assertEquals("Your coins: 100", text(HomeFragment.tv_coins_cnt));
        // The seek bar's maximum equals the 100 coins, its progress starts at half of that, and at
        // 1 coin a like the label shows 50.
        assertEquals(100, HomeFragment.seekbar.getMax());
        assertEquals(50, HomeFragment.seekbar.getProgress());
        assertEquals("Likes: 50", text(HomeFragment.tv_coins_to_redeem));
    }

    @Test
    public void leavingBeforeTheStartRepliesShowsNoDialog() throws Exception {
        // The two-second delay makes the activity be destroyed before any reply arrives.
        server.enqueue(new MockResponse().setBody("1Z0Z0Z0Z0Z1Zkey1").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"first_registration\":true,\"coins\":100}}"));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

        // tv_coins_cnt is static, so it can still be read after the activity is gone.
        waitFor(() -> text(HomeFragment.tv_coins_cnt).equals("Your coins: 100"));
        assertEquals("Your coins: 100", text(HomeFragment.tv_coins_cnt));
        assertNull(message());
    }

    @Test
    public void startWithoutBackendSaysItCannotConnect() throws Exception {
        // Port 0 picks a free port, and closing the socket right away leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            MainActivity.server = "http://127.0.0.1:" + closed.getLocalPort();
        }
        Robolectric.buildActivity(MainActivity.class).setup();

        waitFor(() -> message() != null);
        assertEquals("Cannot connect to server. Check your connection and try again.", message());
    }

    @Test
    public void followersAndLikesButtonsSwitchTheOrderType() {
        HomeFragment home = home(1000);
        int checked = RuntimeEnvironment.getApplication().getColor(R.color.blue_checked);
        int unchecked = RuntimeEnvironment.getApplication().getColor(R.color.light_blue);

        // With 1000 coins the seek bar sits at 500; followers cost 10 coins each, so 500 / 10
        // gives 50.
        home.btn_followers.performClick();
        assertEquals("Get Followers", text(home.btn_get_likes));
        assertEquals("Username...", home.tv_picture_link.getHint().toString());
        assertEquals("10 Coins = 1 Follower", text(home.tv_price));
        assertEquals("Followers: 50", text(HomeFragment.tv_coins_to_redeem));
        assertEquals(checked, ((ColorDrawable) home.btn_followers.getBackground()).getColor());
        assertEquals(unchecked, ((ColorDrawable) home.btn_likes.getBackground()).getColor());

        home.btn_likes.performClick();
        assertEquals("Get Likes", text(home.btn_get_likes));
        assertEquals("Picture Link...", home.tv_picture_link.getHint().toString());
        assertEquals("1 Coins = 1 Like", text(home.tv_price));
        // Likes cost 1 coin each, so the same 500 coins buy 500 likes.
        assertEquals("Likes: 500", text(HomeFragment.tv_coins_to_redeem));
        assertEquals(unchecked, ((ColorDrawable) home.btn_followers.getBackground()).getColor());
        assertEquals(checked, ((ColorDrawable) home.btn_likes.getBackground()).getColor());
    }

    @Test
    public void seekBarSetsTheAmountAndASecondStartOnlyRefreshesTheCoins() {
        HomeFragment home = home(1000);
        // Zero requests shows that a start with started true skips count.php and init.php.
        assertEquals(0, server.getRequestCount());
        assertEquals("Your coins: 1000", text(HomeFragment.tv_coins_cnt));

        HomeFragment.seekbar.setProgress(250);
        assertEquals("Likes: 250", text(HomeFragment.tv_coins_to_redeem));
        home.btn_followers.performClick();
        HomeFragment.seekbar.setProgress(555);
        // 555 / 10 is 55.5, and the label shows 55, so the amount is rounded down.
        assertEquals("Followers: 55", text(HomeFragment.tv_coins_to_redeem));
    }

    @Test
    public void orderLikesSendsTheOrderAndTakesItsCost() throws Exception {
        HomeFragment home = home(1000);
        server.enqueue(new MockResponse().setBody("{\"order_id\":7,\"coins\":500}"));
        // The trailing space is missing from the expected link, so the link is trimmed before it
        // is sent.
        home.tv_picture_link.setText("https://www.instagram.com/p/abc/ ");
        home.btn_get_likes.performClick();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        // Likes go as a GET request for 500, half of the 1000 coins, with the link URL-encoded.
        assertEquals("/buy/reedem.php?d=dev&type=likes&amount=500&link=https%3A%2F%2Fwww.instagram.com%2Fp%2Fabc%2F&h=" + H_KEY, request.getPath());
        waitFor(() -> message() != null && text(HomeFragment.tv_coins_cnt).equals("Your coins: 500"));
        assertTrue(message().startsWith("Your order of 500 Likes has been placed."));
        assertEquals(500, MainActivity.coins_cnt);
        // The seek bar follows the new balance: 250 is half of the 500 coins that remain.
        assertEquals("Likes: 250", text(HomeFragment.tv_coins_to_redeem));
    }

    @Test
    public void orderLikesChecksAmountAndLinkAndReportsAFailedOrder() throws Exception {
        HomeFragment home = home(8000);
        home.tv_picture_link.setText("https://www.instagram.com/p/abc/");
        home.btn_get_likes.performClick();
        // With 8000 coins the seek bar starts at 4000, which is above the 3000 limit.
        assertEquals("The maximal amount of likes per order is 3000", message());
        HomeFragment.seekbar.setProgress(99);
        home.btn_get_likes.performClick();
        assertEquals("The minimal amount of likes per order is 100", message());

        HomeFragment.seekbar.setProgress(100);
        home.tv_picture_link.setText("https://example.com/p/abc/");
        home.btn_get_likes.performClick();
        assertEquals("Please enter a valid picture link.", message());
        // All three checks fail before anything is sent.
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("{\"error\":\"not enough coins\"}"));
        home.tv_picture_link.setText("https://www.instagram.com/p/abc/");
        home.btn_get_likes.performClick();
        server.takeRequest(5, TimeUnit.SECONDS);
        // While the earlier validation dialog is still the latest one, message() != null is true
        // at once, so this only waits if a progress dialog has replaced it.
        waitFor(() -> message() != null);
        assertEquals("Something went wrong. Please make sure your profile is public and try again later.", message());

        server.shutdown();
        home.btn_get_likes.performClick();
        waitFor(() -> message() != null);
        assertEquals("Unable to connect to the server. Please check your connection and try again later.", message());
        // Neither failure changes the balance.
        assertEquals(8000, MainActivity.coins_cnt);
    }

    @Test
    public void orderFollowersPostsTheProfileAndTakesTenCoinsAFollower() throws Exception {
        HomeFragment home = home(3000);
        home.btn_followers.performClick();
        server.enqueue(new MockResponse().setBody("{\"order_id\":8,\"coins\":1500}"));
        home.tv_picture_link.setText("some user");
        home.btn_get_likes.performClick();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // Followers are sent as POST with the same query string; "some user" loses its space and
        // becomes a full profile URL, and 150 is half of 3000 coins divided by 10.
        assertEquals("/buy/reedem.php?d=dev&type=followers&amount=150&link=https%3A%2F%2Fwww.instagram.com%2Fsomeuser%2F&h=" + H_KEY, request.getPath());
        waitFor(() -> message() != null && text(HomeFragment.tv_coins_cnt).equals("Your coins: 1500"));
        assertTrue(message().startsWith("Your order of 150 followers has been placed."));
        assertEquals(1500, MainActivity.coins_cnt);
    }

    @Test
    public void orderFollowersWantsAUsernameOnly() {
        HomeFragment home = home(3000);
        home.btn_followers.performClick();
        home.tv_picture_link.setText(" ");
        home.btn_get_likes.performClick();
        // A blank username is refused without showing any dialog.
        assertNull(message());

        home.tv_picture_link.setText("https://www.instagram.com/someuser/");
        home.btn_get_likes.performClick();
        assertEquals("Please enter your username only, not the full profile url.", message());
        assertEquals(0, server.getRequestCount());
    }
}
