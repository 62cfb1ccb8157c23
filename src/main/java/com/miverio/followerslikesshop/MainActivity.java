/*
 * Stores the device's ANDROID_ID in a static field and in default shared preferences. It schedules
 * a repeating inexact alarm that broadcasts to CheckOrderAlarm every fifteen minutes, and it adds
 * a HomeFragment only on a fresh start. The public static fields are process-wide state that other
 * classes read and that tests overwrite.
 */
package com.miverio.followerslikesshop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends FragmentActivity {

    public static boolean started = false;
    public static String device_id = "";
    public static String key = "";
    public static String fcmtoken = "";
    public static int coins_cnt;
    /**
     * The property is read once, when the class loads, so setting it later changes nothing; tests
     * assign this field directly instead.
     */
    public static String server = System.getProperty("orders.server", "https://www.orders-backend.example");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Rewritten on every onCreate; apply() writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("device_id", device_id).apply();

        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent each time, so a
        // repeated onCreate replaces the alarm rather than adding another.
        PendingIntent check_order = PendingIntent.getBroadcast(this, 0, new Intent(this, CheckOrderAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, check_order);

        // On recreation the fragment manager restores the old HomeFragment, so adding one again
        // would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new HomeFragment()).commit();
        }
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number non-negative, and %032x restores the leading zeros that
            // BigInteger drops; a digest starting with byte 0x0a would otherwise print only 31
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
