// Stand-in for the Xiaomi app store update SDK's XiaomiUpdateAgent (com.xiaomi.market.sdk.XiaomiUpdateAgent),
// written for this app: there is no app store here, so every check answers "no update".
package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

public class XiaomiUpdateAgent {
    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
        Log.i("XiaomiUpdateAgent", "no app store; no update");
    }
}
