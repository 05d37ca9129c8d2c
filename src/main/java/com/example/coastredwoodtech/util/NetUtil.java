package com.example.coastredwoodtech.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//网络状态工具类
public class NetUtil {
    /**
     * 无网络返回 0，有网络返回网络类型 + 1
     */
    public static int isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        return info.getType() + 1;
    }
}
