package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.example.coastredwoodtech.fragment.HomeFragment;
import com.example.coastredwoodtech.fragment.MyFragment;
import com.example.coastredwoodtech.fragment.NotifyFragment;
import com.example.coastredwoodtech.service.HeartbeatService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class StartTest extends CloudTest {

    private ActivityController<StartActivity> controller;

    private StartActivity start() throws Exception {
        saveUser("alice", "alice123", true);
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the home tab's sync is done
        return start;
    }

    private Fragment shown(StartActivity start) {
        for (Fragment f : start.getSupportFragmentManager().getFragments()) if (!f.isHidden()) return f;
        return null;
    }

    @Test
    public void mainScreenLogsInStartsHeartbeatAndSwitchesTabs() throws Exception {
        StartActivity start = start();
        JSONObject login = cloud.awaitMessage(20000, 5000);
        assertEquals("alice", login.getString("data"));
        assertEquals("alice", cloud.loggedInUser());
        assertEquals(HeartbeatService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());

        BottomNavigationView nav = start.findViewById(R.id.navigation);
        assertTrue(shown(start) instanceof HomeFragment);
        nav.setSelectedItemId(R.id.navigation_my);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(start) instanceof MyFragment);
        nav.setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(start) instanceof NotifyFragment);
        nav.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(start) instanceof HomeFragment);

        // closed, it stops the heartbeat for good: the alarm that would start the service again is cancelled
        Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        waitFor(CloudTest::appThreadsEnded);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm());
        controller.destroy();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void otherLoginClearsPasswordAndShowsAlertOnce() throws Exception {
        StartActivity start = start();
        cloud.awaitMessage(20000, 5000);
        assertEquals(1, cloud.push(0, 21000, "other"));
        waitFor(start::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("", prefs.getString("password", null));
        assertFalse(prefs.getBoolean("root_user", true));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals("此账户在其他设备登录！", LoginTest.alert());
        assertFalse(prefs.getBoolean("other_login", true));
    }

    @Test
    public void backTwiceExits() throws Exception {
        StartActivity start = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(start.isFinishing());
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(start.isFinishing());
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() throws Exception {
        StartActivity start = start();
        ((BottomNavigationView) start.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my);
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.my_setting).performClick();
        Intent open = shadowOf(start).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setting.findViewById(R.id.login_out).performClick();
        assertEquals("请确认登出操作！", LoginTest.alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertEquals("alice", prefs.getString("user_name", null));
        assertFalse(setting.isFinishing());
        setting.findViewById(R.id.login_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("user_name", null));
        assertEquals("", prefs.getString("password", null));
        assertFalse(prefs.getBoolean("root_user", true));
        assertTrue(setting.isFinishing());
        assertTrue(start.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDialogLeftWithBackDoesNotComeBackInPlaceOfTheNextOne() throws Exception {
        saveUser("alice", "alice123", true);
        cloud.setAppVersion("9.0");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.login_out).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        setting.findViewById(R.id.setting_content_3).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("升级APP到最新版本？", LoginTest.alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", null));
    }
}
