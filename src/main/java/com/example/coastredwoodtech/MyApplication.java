package com.example.coastredwoodtech;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.example.coastredwoodtech.util.WeixinUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.litepal.LitePalApplication;

/**
 * 各页面的基类：上下文、用户信息、版本号、微信实例，以及 ZoomableView 回调到页面的方法（MainActivity 重写）
 */
public class MyApplication extends AppCompatActivity {

    public Context getContext() {
        return this;
    }

    /**
     * 保存的用户名，未知时为 ""
     */
    public static String getUser_2() {
        return PreferenceManager.getDefaultSharedPreferences(LitePalApplication.getContext()).getString("user_name", "");
    }

    public String getVersionName() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isRootUser() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("root_user", false);
    }

    /**
     * 微信请求实例，未注册时先注册
     */
    public IWXAPI getWXApi() {
        if (WeixinUtil.getWXApi() == null)
            WeixinUtil.regToWx(getApplicationContext());
        return WeixinUtil.getWXApi();
    }

    //点击植物
    public void touchPlant(int position) {
    }

    //点击植物后抬起，显示植物信息
    public void upScrollShowPlant(int position) {
    }

    public void toastMessage(String message) {
    }

    //开始拖动，收起底部面板
    public void downScroll() {
    }

    //标尺跟随平移
    public void rulerTranslate(float dx, float dy) {
    }

    //标尺跟随缩放
    public void rulerScale(float sx, float sy, float px, float py) {
    }

    public void hideRules() {
    }

    public void showRules() {
    }
}
