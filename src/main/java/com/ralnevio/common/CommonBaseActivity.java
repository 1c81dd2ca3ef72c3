/*
 * Lets any screen be closed from elsewhere in the app. A receiver for the "finishActivity" action
 * lives for the activity's whole lifetime: it is registered in onCreate and unregistered in
 * onDestroy. A subclass that overrides performBroadcast has to call through to keep the finishing.
 */
package com.ralnevio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's screens: it listens for the SDK's "finishActivity" broadcast and hands each
 * one to {@link #performBroadcast(Intent)}.
 */
public abstract class CommonBaseActivity extends AppCompatActivity {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("finishActivity");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The filter already admits only this action, so the check matters when the method is called
     * directly.
     */
    public void performBroadcast(Intent intent) {
        if ("finishActivity".equals(intent.getAction())) {
            finish();
        }
    }
}
