// Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk.MiPushClient), written for this app:
// there is no push service here, so registering an alias is only logged.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void setAlias(Context context, String alias, String category) {
        Log.i("MiPushClient", "no push service; alias " + alias + " not registered");
    }
}
