/*
 * Drives the launch flow under Robolectric. The splash screen is built with notifications switched
 * on or off, and the test waits for its notification channels. It then checks that the splash
 * starts the login screen and finishes. With notifications off, the splash first shows a confirm
 * dialog: OK sends the user to the app's notification settings and only the later return to the
 * splash opens login, while cancel opens login at once. A splash finished during its wait must
 * start nothing once the app's threads have ended.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.example.coastredwoodtech.view.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends CloudTest {

    /**
     * Reads the message text of the most recent dialog; the cast requires that dialog's layout to
     * hold an AppCompatTextView under this id.
     */
    private static String dialogText() {
        return ((AppCompatTextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString();
    }

    /**
     * The shadowed notification switch is set before the activity is built, so the splash sees it
     * during setup. After the error channel appears, the second channel must already exist, so
     * both have to be created together.
     */
    private ActivityController<Splash> splash(boolean notifications) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(notifications);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> manager.getNotificationChannel("error_channel") != null);
        assertNotNull(manager.getNotificationChannel("ping_pang"));
        return splash;
    }

    /**
     * Consumes the next started intent, so a second call on the same splash would see the
     * following start or null.
     */
    private static Intent assertOpensLogin(Splash splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void splashOpensLoginAndLoginChecksTheUserName() throws Exception {
        Splash splash = splash(true).get();
        waitFor(splash::isFinishing);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, assertOpensLogin(splash)).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("请输入正确用户名", ((AppCompatTextView) dialog.findViewById(R.id.tv_msg)).getText().toString());

        // a splash left during its wait opens nothing afterwards
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup();
        // Finishing and then destroying stands for leaving the splash. Waiting for app threads to
        // end and draining the main looper lets any delayed start run before the test asserts that
        // none happened.
        left.get().finish();
        left.pause().stop().destroy();
        waitFor(CloudTest::appThreadsEnded);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void notificationsOffAsksFirstThenOpensLogin() throws Exception {
        ActivityController<Splash> ok = splash(false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("是否打开通知，及时查看设备信息？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent settings = shadowOf(ok.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(ok.get().isFinishing());
        // Cycling the lifecycle back to resume stands for returning from the settings screen, and
        // only this return is expected to open login.
        ok.pause().stop().restart().start().resume();
        assertOpensLogin(ok.get());

        // Clears the dialog record so the wait below sees the new splash's dialog and not the one
        // left from the first run.
        ShadowDialog.reset();
        Splash cancel = splash(false).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertOpensLogin(cancel);
    }
}
