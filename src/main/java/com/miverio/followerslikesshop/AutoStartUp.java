/*
 * Android broadcast receiver that stores the context it receives and writes a debug log entry each
 * time it fires.
 */
package com.miverio.followerslikesshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutoStartUp extends BroadcastReceiver {

    Context startup_context;

    @Override
    public void onReceive(Context context, Intent intent) {
        startup_context = context;
        Log.d("Startup","Startup fired");
    }

}
