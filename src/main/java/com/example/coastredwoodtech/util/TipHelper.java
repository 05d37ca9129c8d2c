package com.example.coastredwoodtech.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

//震动提示
public class TipHelper {
    public static void Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(milliseconds);
    }
}
