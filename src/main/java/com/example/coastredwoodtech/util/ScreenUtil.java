package com.example.coastredwoodtech.util;

import android.content.Context;

//屏幕尺寸工具类
public class ScreenUtil {
    //屏幕高度（像素）
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
