package com.example.coastredwoodtech.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录工具类
 */
public class WeixinUtil {
    //微信开放平台申请的 AppID 和 AppSecret：是需要填写的设置，这里只是占位值
    private static final String APP_ID = "wx_app_id_not_set";
    private static final String APP_SECRET = "wx_app_secret_not_set";
    //微信请求实例，regToWx 之前为 null
    private static IWXAPI api;

    public static String getAppId() {
        return APP_ID;
    }

    public static String getAppSecret() {
        return APP_SECRET;
    }

    public static IWXAPI getWXApi() {
        return api;
    }

    //将应用注册到微信
    public static void regToWx(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    //请求微信授权登录，结果回到 wxapi.WXEntryActivity
    public static void authReqToWX(String state) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }
}
