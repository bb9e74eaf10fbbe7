/*
 * Starts ChangeOrientationService whenever this receiver gets a broadcast, after logging that
 * broadcast's action.
 */
package com.pridedex.someservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("StartServiceReceiver", "recv broadcast action: " + intent.getAction());
        // The action is only logged, never checked, so any broadcast delivered here reaches this
        // start call.
        context.startService(new Intent(context, ChangeOrientationService.class));
    }
}
