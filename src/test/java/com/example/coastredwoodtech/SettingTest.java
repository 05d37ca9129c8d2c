/*
 * Tests the settings screen of a logged-in user: the version check and upgrade path, the
 * notification switch, and a test row visible only to root users. An upgrade goes from a tap,
 * through a confirm dialog and a download, to an install-permission request. The result of that
 * request decides whether an install intent for the downloaded package starts or a refusal toast
 * is shown. The test row opens a screen whose custom view draws ten rectangles, and two draws must
 * differ in their tops.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

public class SettingTest extends CloudTest {

    private SettingActivity open(String user, boolean root) throws Exception {
        // The password is the name plus 123. Install permission starts out denied, so the upgrade
        // path has to request it.
        saveUser(user, user + "123", root);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((AppCompatTextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps upgrade, answers the confirm with OK and returns the install-permission request that follows the download. */
    private ShadowActivity.IntentForResult confirmUpgrade(SettingActivity setting) throws Exception {
        setting.findViewById(R.id.setting_content_3).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("升级APP到最新版本？", ((AppCompatTextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // The permission request is started for a result after the download, so the wait peeks
        // without consuming it and the request is then taken.
        waitFor(() -> shadowOf(setting).peekNextStartedActivityForResult() != null);
        return shadowOf(setting).getNextStartedActivityForResult();
    }

    @Test
    public void upgradeChecksTheVersionThenDownloadsAndInstallsTheApk() throws Exception {
        SettingActivity setting = open("alice", true);
        assertEquals("alice", text(setting, R.id.user_name));
        // With the cloud's version equal to the app's, the first tap only shows a toast.
        assertEquals("V 1.0", text(setting, R.id.app_version));
        setting.findViewById(R.id.setting_content_3).performClick();
        waitFor(() -> "已经是最新版本啦！".equals(ShadowToast.getTextOfLatestToast()));

        // Raising the cloud's version makes the next tap take the upgrade path.
        cloud.setAppVersion("1.1");
        ShadowActivity.IntentForResult ask = confirmUpgrade(setting);
        // The request targets this package's unknown-sources setting, under the request code
        // asserted below.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals("package:com.example.coastredwoodtech", ask.intent.getDataString());
        assertEquals(10086, ask.requestCode);

        // Granting the permission before delivering the result lets the activity continue to the
        // install.
        shadowOf(setting.getPackageManager()).setCanRequestPackageInstalls(true);
        // FileProvider keeps the roots it read first: the data dir of an earlier test of this sandbox
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        ShadowActivity shadow = shadowOf(setting);
        // Delivering OK for the recorded request intent hands the result back to the activity's
        // onActivityResult.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.example.coastredwoodtech.fileprovider", install.getData().getAuthority());
        // The download lands in the cache dir as a zip whose entry text names the version set on
        // the cloud.
        try (ZipFile apk = new ZipFile(new File(setting.getCacheDir(), "plant-app.apk"))) {
            String content = new String(apk.getInputStream(apk.getEntry("stand-in.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("app package stand-in, version 1.1", content);
        }
    }

    @Test
    public void installPermissionRefusedIsAskedOnceAndNoInstallerOpens() throws Exception {
        SettingActivity setting = open("alice", true);
        cloud.setAppVersion("2.0");
        ShadowActivity.IntentForResult ask = confirmUpgrade(setting);
        ShadowActivity shadow = shadowOf(setting);
        // Cleared so that the null check below sees only starts made after the refused result.
        shadow.clearNextStartedActivities();
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertEquals("未允许安装未知应用，无法安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifySwitchToastsAndTheRootTestRowShowsMovingBars() throws Exception {
        SettingActivity setting = open("alice", true);
        // Each tap toggles the switch, first off and then on, each with its own toast.
        setting.findViewById(R.id.notify_switch).performClick();
        assertEquals("已关闭通知", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.notify_switch).performClick();
        assertEquals("已开启通知", ShadowToast.getTextOfLatestToast());
        View testRow = setting.findViewById(R.id.setting_content_4);
        assertEquals(View.VISIBLE, testRow.getVisibility());
        testRow.performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, next).setup().get();
        // The custom view is taken as the second child of the toolbar's parent, which ties the
        // test to that layout order.
        MyCreateView bars = (MyCreateView) ((ViewGroup) test.findViewById(R.id.toolbar).getParent()).getChildAt(1);
        assertTrue(bars.getHeight() > 0);
        // The two draws return different tops, so the bars move between frames.
        assertNotEquals(draw(bars), draw(bars));

        // A non-root user gets the row hidden as GONE.
        assertEquals(View.GONE, open("bobby", false).findViewById(R.id.setting_content_4).getVisibility());
    }

    private static List<Float> draw(View view) {
        // A canvas without a bitmap only records draw calls under Robolectric; they are read back
        // below as rectangle events.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<Float> tops = new ArrayList<>();
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = shadow.getDrawnRect(i);
            assertEquals(view.getHeight(), rect.bottom, 0);
            // Bar i ends at width/10*(i+1) with integer division; for example a width of 300 gives
            // right edges 30, 60 up to 300, and every bar reaches the bottom.
            assertEquals(view.getWidth() / 10 * (i + 1), rect.right, 0);
            tops.add(rect.top);
        }
        // Each draw must produce exactly ten rectangles.
        assertEquals(10, tops.size());
        return tops;
    }
}
