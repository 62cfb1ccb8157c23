/*
 * Runs the app's start once with no assertions, so a run fails only if something throws; its
 * output is what it prints.
 */
package com.miverio.followerslikesshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part under Robolectric (the app's host here), launches MainActivity
 * against MainActivity.server (-Dorders.server=...) and prints what the home screen shows.
 * mvn -B test -Dtest=Start -Dorders.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A fixed id, so the backend sees the same d= value on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c1d2e3a4b6789");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // Waits, for about five seconds at most, until the start's progress dialog closes.
        HomeFragmentTest.waitFor(() -> !home.dialogStart.isShowing());
        // Results posted just after the dialog closes reach the views only after this pause and
        // one more idle of the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Backend: " + MainActivity.server);
        System.out.println(HomeFragment.tv_coins_cnt.getText());
        System.out.println(HomeFragment.tv_coins_to_redeem.getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog has no result to print, so it is skipped.
        if (dialog != null && !(dialog instanceof ProgressDialog)) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
