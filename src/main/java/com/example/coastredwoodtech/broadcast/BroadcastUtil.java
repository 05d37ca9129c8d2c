/*
 * Wraps LocalBroadcastManager sends in two action namespaces: named app events under
 * com.coastredwoodtech.localbroadcast and per-message receipts under
 * com.coastredwoodtech.messagereceipt. Both methods do nothing when the context is null, and both
 * attach the Bundle as extras only when it is non-null.
 */
package com.example.coastredwoodtech.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastUtil {
    public static void sendLocalBroadcast(Context context, String action, Bundle args){
        if(context != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // For the action GET_SYSTEM_SETTING this yields
            // com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING, the action
            // VoiceControlActivity's receiver filters on.
            Intent intent = new Intent(String.format("com.coastredwoodtech.localbroadcast.%s", action));

            if (args != null)
                intent.putExtras(args);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public static void sendMessageReceiptBroadcast(Context context, int messageId, Bundle args){
        if(context != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // For example, message id 3 becomes com.coastredwoodtech.messagereceipt.3.
            Intent intent = new Intent(String.format("com.coastredwoodtech.messagereceipt.%d", messageId));

            if(args != null)
                intent.putExtras(args);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
