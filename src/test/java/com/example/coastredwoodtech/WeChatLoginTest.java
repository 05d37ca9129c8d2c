package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.coastredwoodtech.util.WeixinUtil;
import com.example.coastredwoodtech.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatLoginTest extends CloudTest {

    @Test
    public void loginCodeFetchesTheUserInfoAndLoginSavesIt() throws Exception {
        setStatic(WeixinUtil.class, "api", null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-alice";
        entry.onResp(resp);
        assertNotNull(WeixinUtil.getWXApi());
        assertTrue(entry.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        waitFor(() -> prefs.contains("wx_nickname"));
        assertEquals("爱丽丝", prefs.getString("wx_nickname", null));
        assertEquals("http://www.placeholder-host.example/wx/alice.png", prefs.getString("wx_headImg_url", null));
        assertEquals("微信头像获取成功", ShadowToast.getTextOfLatestToast());
    }
}
