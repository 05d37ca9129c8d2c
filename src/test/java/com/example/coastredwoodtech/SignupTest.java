/*
 * Tests sign-up and password reset, both reached from links on the login screen. form opens login,
 * follows a link, checks which screen started and fills its fields in order; signup and reset then
 * tap the form's button. A successful run is awaited on the form's private flag. The test then
 * checks the cloud's stored user, the saved preferences, and that the login screen the form opens
 * logs in by itself. Invalid fields get an alert and no navigation, cloud refusals get a toast,
 * and no network gets a toast before any request.
 */
package com.example.coastredwoodtech;

import static com.example.coastredwoodtech.LoginTest.alert;
import static com.example.coastredwoodtech.LoginTest.awaitFlag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SignupTest extends CloudTest {

    /** Opens the login screen, follows its link to the form and fills the form's fields with the values. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T form(int link, Class<T> type, int[] fields, String... values) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Fails early if the link opened a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T form = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < fields.length; i++) ((AppCompatEditText) form.findViewById(fields[i])).setText(values[i]);
        return form;
    }

    /**
     * The field order here is the order of the values passed to signup and reset.
     */
    private static final int[] SIGNUP = {R.id.input_name, R.id.input_mobile, R.id.input_password, R.id.input_reEnterPassword};
    private static final int[] RESET = {R.id.input_mobile, R.id.input_password, R.id.input_reEnterPassword};

    private SignupActivity signup(String... values) {
        SignupActivity signup = form(R.id.link_signup, SignupActivity.class, SIGNUP, values);
        signup.findViewById(R.id.btn_signup).performClick();
        return signup;
    }

    private ForgetPasswdActivity reset(String... values) {
        ForgetPasswdActivity reset = form(R.id.link_forget_passwd, ForgetPasswdActivity.class, RESET, values);
        reset.findViewById(R.id.btn_change_pwd).performClick();
        return reset;
    }

    /** The form opened the login screen, which logs in with the saved credentials. */
    private void assertLoginOpensWithSaved(Activity form, String user, String password) throws Exception {
        // Preferences are checked first, because the login screen built below logs in from them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(user, prefs.getString("user_name", null));
        assertEquals(password, prefs.getString("password", null));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Login moves on only after its own network flag is set.
        awaitFlag(login, "loginFlag");
        assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private void offline() {
        // With no active network the forms' connectivity check fails before any request is made.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void assertAlerts(Activity form, String text) {
        assertEquals(text, alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Idling 4 s covers the delay of a successful form, so no started activity means the
        // invalid input led nowhere.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void signupAddsTheUserSavesItAndOpensLogin() throws Exception {
        SignupActivity signup = signup("小明user", "13912345678", "pass1234", "pass1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the answer comes after more than 3 s
        // The form's flag is set once the cloud has answered.
        awaitFlag(signup, "signupFlag");
        // The cloud record must hold the submitted password and mobile.
        assertEquals("pass1234", cloud.user("小明user").getString("password"));
        assertEquals("13912345678", cloud.user("小明user").getString("telphone"));
        assertLoginOpensWithSaved(signup, "小明user", "pass1234");
    }

    @Test
    public void signupChecksItsFieldsAndRefusesATakenName() throws Exception {
        // Each row is name, mobile, password, repeat and expected alert. The name fails with five
        // characters or an underscore, the mobile with a leading 2 or ten digits, the password as
        // letters only, digits only or thirteen characters, and the last row has a differing
        // repeat.
        String[][] bad = {{"short", "13912345678", "pass1234", "pass1234", "用户名为6-12位中英文数字组合"},
                {"user_name", "13912345678", "pass1234", "pass1234", "用户名为6-12位中英文数字组合"},
                {"newuser", "23912345678", "pass1234", "pass1234", "请输入有效手机号"},
                {"newuser", "1391234567", "pass1234", "pass1234", "请输入有效手机号"},
                {"newuser", "13912345678", "password", "password", "密码为6-12位数字英文字符组合"},
                {"newuser", "13912345678", "12345678", "12345678", "密码为6-12位数字英文字符组合"},
                {"newuser", "13912345678", "pass123456789", "pass123456789", "密码为6-12位数字英文字符组合"},
                {"newuser", "13912345678", "pass1234", "pass1235", "密码不一致"}};
        for (String[] b : bad) assertAlerts(signup(b), b[4]);

        // This mobile is bobby's, as the reset tests show. The cloud refuses the sign-up with a
        // toast and creates no user alice1.
        SignupActivity taken = signup("alice1", "13800000002", "pass1234", "pass1234");
        waitFor(() -> "此账号已被注册！".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(taken).getNextStartedActivity());
        assertNull(cloud.user("alice1"));

        offline();
        signup("newuser", "13912345678", "pass1234", "pass1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请检查网络连接！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetSetsTheNewPasswordAndOpensLoginAsTheUser() throws Exception {
        // 13800000002 is bobby's mobile, so the reset changes bobby's password and login opens as
        // bobby.
        ForgetPasswdActivity reset = reset("13800000002", "newpass9", "newpass9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the answer comes after more than 3 s
        awaitFlag(reset, "forgetPasswdFlag");
        assertEquals("newpass9", cloud.user("bobby").getString("password"));
        assertLoginOpensWithSaved(reset, "bobby", "newpass9");
    }

    @Test
    public void resetChecksItsFieldsAndRefusesAnUnknownMobile() throws Exception {
        // The rows fail for a ten-digit mobile, a letters-only password and a differing repeat.
        String[][] bad = {{"1380000000", "newpass9", "newpass9", "请输入有效手机号"},
                {"13800000002", "newpass", "newpass", "密码为6-12位数字英文字符组合"},
                {"13800000002", "newpass9", "newpass8", "密码不一致"}};
        for (String[] b : bad) assertAlerts(reset(b), b[3]);

        // An unregistered mobile gets a toast and leaves bobby's password unchanged.
        ForgetPasswdActivity unknown = reset("13800000009", "newpass9", "newpass9");
        waitFor(() -> "该手机号未进行注册".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertEquals("bobby123", cloud.user("bobby").getString("password"));

        offline();
        // Offline, the reset form shows a different toast from the one sign-up and login show, and
        // the password stays unchanged.
        reset("13800000002", "newpass9", "newpass9");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请连接wifi或蜂窝", ShadowToast.getTextOfLatestToast());
        assertEquals("bobby123", cloud.user("bobby").getString("password"));
    }
}
