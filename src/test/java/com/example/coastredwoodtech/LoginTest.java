/*
 * Checks the login screen against the test cloud. Valid credentials are stored in default shared
 * preferences together with a root flag and lead to the start screen, and saved credentials log in
 * as soon as the screen opens. Bad input, no network or a refused account leave the screen in
 * place. Network cases are awaited through awaitFlag, which polls a private boolean of the
 * activity by reflection, waits for app threads to end, then drains the main looper so the posted
 * result runs before the assertions.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;

import com.example.coastredwoodtech.dbBean.DBUser;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class LoginTest extends CloudTest {

    /**
     * Package-visible so SignupTest can reuse it; returns the message text of the latest dialog.
     */
    static String alert() {
        return ((AppCompatTextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString();
    }

    /** Waits until the activity's network thread set its boolean field and ended, then runs the result it posted. */
    static void awaitFlag(Object activity, String name) throws Exception {
        // getDeclaredField looks only at the activity's own class, so the flag must be declared
        // there and not in a superclass; an unknown name throws NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        waitFor(() -> {
            try {
                return field.getBoolean(activity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor(CloudTest::appThreadsEnded);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh activity, fills both fields and taps login without waiting, so each caller
     * decides how long to let the network work run.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((AppCompatEditText) login.findViewById(R.id.input_user)).setText(user);
        ((AppCompatEditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private String started(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        // Null means no activity was started, which the failure cases assert.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginSavesCredentialsRootFlagAndFirstLoginUser() throws Exception {
        LoginActivity login = login("alice", "alice123");
        awaitFlag(login, "loginFlag");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("alice", prefs.getString("user_name", null));
        assertEquals("alice123", prefs.getString("password", null));
        // The default is false, so a true result proves the flag was written.
        assertTrue(prefs.getBoolean("root_user", false));
        assertEquals(StartActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());

        // an answer that comes after more than 2 s still logs in
        LoginActivity slow = login("alice", "alice123");
        // Advancing the main looper clock by 3 s before the answer arrives checks that an elapsed
        // delay does not cancel the login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitFlag(slow, "loginFlag");
        assertEquals(StartActivity.class.getName(), started(slow));
        // Two logins as the same user leave exactly one DBUser row, so a repeat login adds no
        // duplicate.
        assertEquals(1, LitePal.where("userId = ?", "alice").find(DBUser.class).size());
    }

    @Test
    public void savedCredentialsLogInByThemselves() throws Exception {
        // Credentials are saved with the root flag false; the activity logs in during setup, with
        // no click.
        saveUser("bobby", "bobby123", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitFlag(login, "loginFlag");
        assertEquals(StartActivity.class.getName(), started(login));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("root_user", false));
    }

    @Test
    public void badInputIsAnsweredWithAlertsOrToasts() throws Exception {
        // Each row is user, password and expected alert: a name that is too short, too long or
        // contains a space, then a password that is too short or too long.
        String[][] bad = {{"abc", "alice123", "请输入正确用户名"}, {"abcdefghijklm", "alice123", "请输入正确用户名"},
                {"ali ce", "alice123", "请输入正确用户名"}, {"alice", "abc", "请输入正确密码"}, {"alice", "abcdefghijklm", "请输入正确密码"}};
        for (String[] b : bad) {
            LoginActivity login = login(b[0], b[1]);
            // The input name is the assertion message, so a failure names its row.
            assertEquals(b[0], b[2], alert());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            assertTrue(login.findViewById(R.id.btn_login).isEnabled());
            // Idling 3 s after dismissing the alert proves that no delayed navigation follows
            // rejected input.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(started(login));
        }

        // With no active network the connectivity check fails before any request, so one idle is
        // enough for the toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity offline = login("alice", "alice123");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请检查网络连接！", ShadowToast.getTextOfLatestToast());
        assertNull(started(offline));
    }

    @Test
    public void cloudRefusesUnknownUserAndWrongPassword() throws Exception {
        // An unknown name and a known name with another user's password each produce their own
        // toast; the second wait relies on the toast text changing.
        LoginActivity unknown = login("李雷12", "alice123");
        waitFor(() -> "此账号不存在！".equals(ShadowToast.getTextOfLatestToast()));
        LoginActivity wrong = login("alice", "bobby123");
        waitFor(() -> "密码输入错误！".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(started(unknown));
        assertNull(started(wrong));
        assertTrue(wrong.findViewById(R.id.btn_login).isEnabled());
        // The empty default shows that neither refused attempt saved a user name.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", ""));
    }
}
