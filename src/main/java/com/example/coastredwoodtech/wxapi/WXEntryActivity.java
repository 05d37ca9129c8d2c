/*
 * Receives the WeChat SDK's callbacks after a share or login request and, for a successful login,
 * fetches the user's profile over HTTP. onCreate and onNewIntent hand the incoming intent to the
 * SDK, which calls back onReq or onResp on this activity. For an approved login, onResp starts a
 * worker thread that exchanges the code for tokens, checks them at sns/auth, loads sns/userinfo
 * into static fields read by the static getters, and sends a local broadcast. The activity
 * finishes itself at the end of every callback without waiting for that thread.
 */
package com.example.coastredwoodtech.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.coastredwoodtech.MyApplication;
import com.example.coastredwoodtech.broadcast.BroadcastUtil;
import com.example.coastredwoodtech.util.WeixinUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends MyApplication implements IWXAPIEventHandler {
    private final String TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI wxApi;//微信请求实例
    /**
     * Read once per instance, when the activity object is constructed.
     */
    private String appId = WeixinUtil.getAppId();//App 的 appid
    private String secret = WeixinUtil.getAppSecret();//App 的 secret

    /**
     * These profile fields are static, so they outlive the activity that fills them: they stay
     * null until a login completes in this process and are written from the worker thread.
     */
    private static String user_nickname;// 昵称
    private static String user_headimgurl;//  头像地址
    private static String user_unionid;// 用户唯一标识
    /**
     * Written only by the worker thread; while it is null, onResp builds the authorization_code
     * URL instead of the refresh_token one.
     */
    private String refresh_token = null;// 用于刷新 access_token
    private static String user_country; // 国家
    private static String user_province; // 省份
    private static String user_city;// 城市
    private static String user_language; //语言
    private static String user_sex; //性别
    private String openid; //用户的唯一标识
    private String access_token;// 接口调用凭证

    /**
     * 获得用户唯一标识
     */
    public static String getUnionId() {
        return user_unionid;
    }

    /**
     * 获得头像地址
     */
    public static String getHeadImgUrl() {
        return user_headimgurl;
    }

    /**
     * 获得国家
     */
    public static String getCountry() {
        return user_country;
    }

    /**
     * 获得省份
     */
    public static String getProvince() {
        return user_province;
    }

    /**
     * 获得城市
     */
    public static String getCity() {
        return user_city;
    }

    /**
     * 获得语言
     */
    public static String getLanguage() {
        return user_language;
    }

    /**
     * 获得昵称
     */
    public static String getNickname() {
        return user_nickname;
    }

    /**
     * 获得用户性别
     */
    public static String getSex() {
        return user_sex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wxApi has to be set here, because onNewIntent calls it directly.
        wxApi= getWXApi();
        // The SDK parses the intent and calls onReq or onResp synchronously on this handler.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        wxApi.handleIntent(intent, this);
        Log.d("anshan", "WXEntryActivity onNewIntent");
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("anshan", "WXEntryActivity onReq:" + baseReq);

        // Incoming requests are only logged before the activity closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 2: 分享, 1: 登录
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Log.i("anshan", "微信分享操作.....");
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only a login response with ERR_OK gets here; failed or cancelled logins and other
            // response types do nothing and go straight to finish().
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            String code = authResp.code;//即为所需的code
            String country = authResp.country;
            String state = authResp.state;
            Log.d(TAG, String.format("code：%s ,城市%s,state %s", code, country, state));
            String url;
            if (refresh_token != null)
                url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", appId, refresh_token);
            else
                url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", appId, secret, code);
            // The lambda can only capture an effectively final local, so url is copied into
            // finalUrl.
            String finalUrl = url;
            // The blocking OkHttp calls run on this thread, off the main thread; inside the
            // lambda, this still refers to the activity, which is used for the broadcast.
            new Thread(() -> {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(finalUrl)
                        .build();
                Call call = client.newCall(request);
                try {
                    String responseData;
                    Response response = call.execute();
                    responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // The null fallback means a reply without access_token goes to the error
                    // branch, which logs errcode and errmsg.
                    String token = jsonObject.optString("access_token", null);
                    if (token != null) {
                        Log.d(TAG, "responseBody received");
                        // getString throws JSONException when a key is absent, so a partial reply
                        // ends the thread in the catch below, with no broadcast.
                        refresh_token = jsonObject.getString("refresh_token");//  刷新用的token
                        access_token = jsonObject.getString("access_token");
                        openid = jsonObject.getString("openid");
                        String requestUrl = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", access_token, openid);
                        request = new Request.Builder()
                                .url(requestUrl)
                                .build();
                        call = client.newCall(request);
                        response = call.execute();
                        responseData = response.body().string();
                        jsonObject = new JSONObject(responseData);
                        // The token counts as valid only when errcode reads as "0"; otherwise the
                        // user-info request is skipped.
                        if (jsonObject.getString("errcode").equals("0")) {
                            requestUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN", access_token, openid);
                            request = new Request.Builder()
                                    .url(requestUrl)
                                    .build();
                            call = client.newCall(request);
                            response = call.execute();
                            responseData = response.body().string();
                            jsonObject = new JSONObject(responseData);
                            // Each getString can throw on a missing key, and fields assigned
                            // before the failure keep their new values.
                            user_nickname = jsonObject.getString("nickname");
                            user_headimgurl = jsonObject.getString("headimgurl");
                            user_unionid = jsonObject.getString("unionid");
                            user_country = jsonObject.getString("country");
                            user_province = jsonObject.getString("province");
                            user_city = jsonObject.getString("city");
                            user_language = jsonObject.getString("language");
                            user_sex = jsonObject.getString("sex");
                            // Only the nickname and avatar URL go into the broadcast; receivers
                            // read the other fields through the static getters.
                            Bundle bundle = new Bundle();
                            bundle.putString("nickname", user_nickname);
                            bundle.putString("headImg", user_headimgurl);
                            // Receivers listening for the "WX_LOGIN_SUCCESS" action get this
                            // bundle.
                            BroadcastUtil.sendLocalBroadcast(this, "WX_LOGIN_SUCCESS", bundle);
                            Log.d(TAG, "用户信息" + jsonObject);
                        } else {
                            Log.d(TAG, "token无效，请刷新");
                        }
                    } else {
                        Log.e(TAG, "error_code: " + jsonObject.getString("errcode") + "  error_message: " + jsonObject.getString("errmsg"));
                    }
                } catch (IOException e) {
                    // Network failures are only printed, and listeners receive no broadcast.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
            Log.i("anshan", "微信登录操作.....");
        }
        // Runs right after the thread starts, so the profile may arrive after the activity is
        // already finishing.
        finish();
    }

}
