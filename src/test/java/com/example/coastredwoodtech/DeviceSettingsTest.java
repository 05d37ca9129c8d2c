/*
 * Checks the device settings screens against the device replies from the cloud server. Each screen
 * is opened with a deviceId extra and must send cmd 41 listing the setting keys it reads. The
 * reply reaches the app as a local broadcast, which the receiver registered here records, so a
 * screen counts as loaded once a reply arrives. Changes are sent as cmd 40 and read back by
 * opening the screen again. Other tests cover root-only commands and their message ids taken from
 * CmdContent's queues, hidden rows, missing device ids and failed sends.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.EmptyClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** JOBS rows 11-16: the device settings screens against the stand-in playing the devices. */
public class DeviceSettingsTest extends CloudTest {
    /**
     * Extras of every GET_SYSTEM_SETTING local broadcast, added on the main thread while the
     * looper is idled; open() empties it before each screen.
     */
    private final List<Bundle> replies = new ArrayList<>();

    @Before
    public void connectAlice() throws Exception {
        connect("alice", true);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getExtras());
            }
        }, new IntentFilter("com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING"));
    }

    /** Opens a screen as MainActivity's drawer does and waits until the device's cmd 41 answer reached it. */
    private <T extends Activity> T open(Class<T> type, int deviceId) throws Exception {
        // Cleared first, so any reply that arrives after this screen is built ends the wait.
        replies.clear();
        T activity = Robolectric.buildActivity(type, new Intent(context, type).putExtra("deviceId", deviceId)).setup().get();
        waitFor(() -> !replies.isEmpty());
        return activity;
    }

    private JSONObject sent(int cmd) throws Exception {
        // Waits up to ten seconds for a message with this cmd, and names the cmd if none arrives.
        JSONObject message = cloud.awaitMessage(cmd, 10000);
        assertNotNull("cmd " + cmd, message);
        return message;
    }

    private JSONObject written() throws Exception {
        // Written settings travel as cmd 40, so this returns the data of the next one.
        return sent(40).getJSONObject("data");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK in DialogUtil's confirm dialog. */
    private static void confirm() {
        // Clicks OK and then runs the main looper so the work the click posts has happened before
        // the test checks it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Turns the wheels of the latest picker dialog, then presses its confirm button. */
    private static void pick(int... values) {
        // Wheels are collected depth-first in layout order, and values are set in that order, so
        // pick(7, 30) sets hour 7 and minute 30. There must be at least as many wheels as values.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<NumberPicker> wheels = new ArrayList<>();
        wheels(root, wheels);
        for (int i = 0; i < values.length; i++) wheels.get(i).setValue(values[i]);
        // Some pickers have a tv_finish view; the others are confirmed through the first view
        // whose text matches.
        View finish = root.findViewById(R.id.tv_finish);
        if (finish == null) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT);
            finish = found.get(0);
        }
        finish.performClick();
    }

    private static void wheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) out.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) wheels(((ViewGroup) view).getChildAt(i), out);
    }

    private static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // setProgress alone starts no touch tracking, so only the stop callback is called by hand,
        // and a listener that acts there fires once.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void saveDevice(int id, String name) {
        // A LitePal row for alice with type 1 is what the general screen reads the device name
        // from.
        DBDevice device = new DBDevice();
        device.setDeviceId(id);
        device.setUserId("alice");
        device.setType(1);
        device.setDeviceName(name);
        device.save();
    }

    @Test
    public void voiceControlReadsAndWritesAudio() throws Exception {
        // The stored value is set false so the switch must start unchecked, showing that it
        // follows the reply.
        cloud.settings(1).put("audio_enable", false);
        VoiceControlActivity voice = open(VoiceControlActivity.class, 1);
        // The voice screen asks for exactly these two keys, in this order.
        assertEquals("[\"audio_enable\",\"audio_volume\"]", sent(41).get("data").toString());
        assertEquals("60", text(voice, R.id.volume_text));
        SwitchCompat audio = voice.findViewById(R.id.voice_switch);
        assertFalse(audio.isChecked());

        // Toggling the switch writes the new value at once as cmd 40.
        audio.performClick();
        assertTrue(written().getBoolean("audio_enable"));
        drag(voice, R.id.volume_value, 35);
        assertEquals(35, written().getInt("audio_volume"));
        voice.findViewById(R.id.voice_control_content_5).performClick();
        // The clear-cache row writes clear_cache 0 and confirms the send with a toast.
        assertEquals(0, written().getInt("clear_cache"));
        assertEquals("命令发送成功", toast());
        voice.findViewById(R.id.voice_control_content_1).performClick();
        pick(7, 30);
        voice.findViewById(R.id.voice_control_content_2).performClick();
        pick(22, 5);
        // Times are shown with two-digit hours and minutes, so 7 and 30 become 07:30.
        assertEquals("07:30", text(voice, R.id.voice_control_start_time_text));
        assertEquals("22:05", text(voice, R.id.voice_control_stop_time_text));

        // Reopening reads the values back from the device, so they show as written.
        VoiceControlActivity again = open(VoiceControlActivity.class, 1);
        assertEquals("35", text(again, R.id.volume_text));
        assertTrue(((SwitchCompat) again.findViewById(R.id.voice_switch)).isChecked());
    }

    @Test
    public void lightSettingSwitchesTimesResetsAndOpensLightMode() throws Exception {
        cloud.settings(1).put("light_enable", false);
        LightSettingActivity light = open(LightSettingActivity.class, 1);
        assertEquals("[\"light_enable\"]", sent(41).get("data").toString());
        SwitchCompat lamp = light.findViewById(R.id.light_switch);
        assertFalse(lamp.isChecked());
        lamp.performClick();
        assertTrue(written().getBoolean("light_enable"));

        light.findViewById(R.id.light_setting_content_2).performClick();
        pick(18, 0);
        light.findViewById(R.id.light_setting_content_3).performClick();
        pick(23, 45);
        assertEquals("18:00", text(light, R.id.light_start_time_text));
        assertEquals("23:45", text(light, R.id.light_stop_time_text));

        light.findViewById(R.id.light_setting_content_5).performClick();
        // Clicking reset only opens the confirm dialog; nothing containing reset_light may be sent
        // before OK.
        assertTrue(cloud.received().stream().noneMatch(m -> m.toString().contains("reset_light")));
        confirm();
        assertTrue(written().getBoolean("reset_light"));
        assertEquals("已重置灯光效果.", toast());

        light.findViewById(R.id.light_setting_content_4).performClick();
        // The light mode row starts LightModeSetting with the same deviceId.
        Intent mode = shadowOf(light).getNextStartedActivity();
        assertEquals(LightModeSetting.class.getName(), mode.getComponent().getClassName());
        assertEquals(1, mode.getIntExtra("deviceId", -1));
        assertTrue(((SwitchCompat) open(LightSettingActivity.class, 1).findViewById(R.id.light_switch)).isChecked());
    }

    @Test
    public void lightModeSendsTheWaveEffectAndResetsIt() throws Exception {
        LightModeSetting mode = open(LightModeSetting.class, 1);
        assertEquals("[\"light_effect\"]", sent(41).get("data").toString());
        assertEquals("默认", text(mode, R.id.light_mode_text));
        mode.findViewById(R.id.light_setting_content_1).performClick();
        // Wheel index 0 selects the wave mode; index 2 in the direction picker below selects the
        // third direction.
        pick(0);
        assertEquals("海浪", text(mode, R.id.light_mode_text));
        mode.findViewById(R.id.light_setting_content_3).performClick();
        pick(2);
        assertEquals("左下到右上", text(mode, R.id.direction_text));
        drag(mode, R.id.wave_height_bar, 40);
        drag(mode, R.id.wave_speed_bar, 20);
        drag(mode, R.id.peak_speed_bar, 10);
        assertEquals("40", text(mode, R.id.wave_height_text));
        mode.findViewById(R.id.reverse_direction_switch).performClick();

        mode.findViewById(R.id.light_setting_content_8).performClick();
        confirm();
        // The saved effect is nested under light_effect and Wave, and the string comparison fixes
        // both values and key order.
        JSONObject wave = written().getJSONObject("light_effect").getJSONObject("Wave");
        assertEquals("{\"direction\":2,\"height\":40,\"peak_speed\":10,\"wave_speed\":20,\"reverse\":true}", wave.toString());
        assertEquals("命令已执行.", toast());
        // A second screen opened now reads the wave mode back from the device.
        assertEquals("海浪", text(open(LightModeSetting.class, 1), R.id.light_mode_text));

        // Reset writes reset_light, and reopening shows the default mode again.
        mode.findViewById(R.id.light_setting_content_7).performClick();
        confirm();
        assertTrue(written().getBoolean("reset_light"));
        assertEquals("已重置灯光效果.", toast());
        assertEquals("默认", text(open(LightModeSetting.class, 1), R.id.light_mode_text));
    }

    @Test
    public void generalSettingRenamesTheDevice() throws Exception {
        saveDevice(1, "客厅植物墙");
        GeneralSettingActivity general = open(GeneralSettingActivity.class, 1);
        assertEquals("[\"power_saving\"]", sent(41).get("data").toString());
        assertEquals("客厅植物墙", text(general, R.id.general_setting_device_name));

        // An empty name is refused in the dialog's own error view, and renaming to the current
        // name is accepted without a change.
        View error = rename(general, "");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("输入用户名不正确，请重新输入", ((TextView) error).getText().toString());
        rename(general, "客厅植物墙");
        rename(general, "阳台植物墙");
        assertEquals("阳台植物墙", text(general, R.id.general_setting_device_name));
        assertEquals("修改命令发送成功", toast());
        DBDevice saved = DBDevice.findDeviceById(1);
        assertEquals("阳台植物墙", saved.getDeviceName());
        // The rename also sends cmd 301, whose update_time must equal the saved row's and lie
        // within a minute of now in seconds.
        JSONObject data = sent(301).getJSONObject("data");
        assertEquals("阳台植物墙", data.getString("device_name"));
        assertEquals(saved.getUpdateTime(), data.getInt("update_time"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - saved.getUpdateTime()) < 60);
        // The cloud's own device record takes the new name once cmd 301 is handled.
        waitFor(() -> "阳台植物墙".equals(cloud.device(1).optString("device_name")));
    }

    private static View rename(Activity activity, String name) {
        activity.findViewById(R.id.general_setting_content_1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ev_message)).setText(name);
        accept();
        // The error view belongs to this dialog, so it can still be checked after OK.
        return dialog.findViewById(R.id.tv_error);
    }

    @Test
    public void generalSettingRootCommandsAndTheReceiptOfCmd103() throws Exception {
        saveDevice(1, "客厅植物墙");
        GeneralSettingActivity general = open(GeneralSettingActivity.class, 1);
        // mid is the id at the head of STORAGE_QUEUE, which the next root command will take.
        int mid = (int) CmdContent.STORAGE_QUEUE.QueuePeek(), used = CmdContent.USED_QUEUE.QueueSize();
        general.findViewById(R.id.general_setting_content_3).performClick();
        // The id is taken when the row is clicked, before confirming, and moves to the end of
        // USED_QUEUE.
        assertEquals(mid, CmdContent.USED_QUEUE.getLast());
        confirm();
        assertTrue(ShadowToast.showedToast("更新程序，命令发送成功"));
        JSONObject update = sent(103);
        assertEquals(mid, update.getInt("mid"));
        // The device's receipt of cmd 103 echoes the mid in a toast, and the id then returns to
        // the end of STORAGE_QUEUE, leaving USED_QUEUE at its earlier size.
        waitFor(() -> ("我收到消息了，mid是" + mid).equals(toast()));
        assertEquals(mid, CmdContent.STORAGE_QUEUE.getLast());
        assertEquals(used, CmdContent.USED_QUEUE.QueueSize());
        // cancelled, the update gives its id back
        int next = (int) CmdContent.STORAGE_QUEUE.QueuePeek();
        // Cancelling the dialog also returns the id it took.
        general.findViewById(R.id.general_setting_content_3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertEquals(next, CmdContent.STORAGE_QUEUE.getLast());
        assertEquals(used, CmdContent.USED_QUEUE.QueueSize());

        // Each root row maps to the cmd it sends with empty data; the order of cmds does not
        // follow the order of rows.
        int[][] rows = {{R.id.general_setting_content_4, 104}, {R.id.general_setting_content_5, 105},
                {R.id.general_setting_content_6, 106}, {R.id.general_setting_content_7, 109},
                {R.id.general_setting_content_8, 108}, {R.id.general_setting_content_9, 107},
                {R.id.general_setting_content_10, 203}};
        for (int[] row : rows) {
            assertEquals(View.VISIBLE, general.findViewById(row[0]).getVisibility());
            general.findViewById(row[0]).performClick();
            confirm();
            assertEquals("", sent(row[1]).getString("data"));
        }
        // Only the last row's toast is still the latest one.
        assertEquals("检查模块列表（强制），命令发送成功", toast());
        cloud.push(1, 200, "设备正在升级");
        waitFor(() -> "设备正在升级".equals(toast()));

        // a screen left with its dialog open: the next screen's dialog is built on that screen
        general.findViewById(R.id.general_setting_content_4).performClick();
        general.finish();
        GeneralSettingActivity again = open(GeneralSettingActivity.class, 1);
        again.findViewById(R.id.general_setting_content_4).performClick();
        assertSame(again, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void generalSettingHidesRootRowsFromOtherUsers() throws Exception {
        // A non-root user opens a device with an empty name; only the rename row stays visible.
        saveUser("bobby", "bobby123", false);
        saveDevice(2, "");
        GeneralSettingActivity general = open(GeneralSettingActivity.class, 2);
        assertEquals(View.VISIBLE, general.findViewById(R.id.general_setting_content_1).getVisibility());
        int[] rows = {R.id.general_setting_content_3, R.id.general_setting_content_4, R.id.general_setting_content_5,
                R.id.general_setting_content_6, R.id.general_setting_content_7, R.id.general_setting_content_8,
                R.id.general_setting_content_9, R.id.general_setting_content_10, R.id.power_saving_switch};
        for (int row : rows) assertEquals(View.GONE, general.findViewById(row).getVisibility());
    }

    @Test
    public void generalTestReadsDebugLogAndSendsItsCommands() throws Exception {
        GeneralTestActivity test = open(GeneralTestActivity.class, 1);
        assertEquals("[\"debug_log\"]", sent(41).get("data").toString());
        SwitchCompat debug = test.findViewById(R.id.debug_mode_switch);
        assertFalse(debug.isChecked());
        debug.performClick();
        assertTrue(written().getBoolean("debug_log"));

        test.findViewById(R.id.test_btn_1).performClick();
        accept();
        // Log upload sends cmd 11 with the device's local log path and a server path that contains
        // the device id.
        JSONObject log = sent(11).getJSONObject("data");
        assertEquals("/home/pi/Desktop/Main Project 2.0/files/log/run_time_log.slog", log.getString("local_path"));
        assertEquals("/var/www/newweb/upload/设备_1_run_time_log.slog", log.getString("server_path"));
        assertEquals("上传日志发送成功", toast());
        test.findViewById(R.id.test_btn_2).performClick();
        accept();
        assertEquals("/var/www/newweb/upload/设备_1_LocalDatabase.db", sent(11).getJSONObject("data").getString("server_path"));
        // The other test buttons map to their cmds, each confirmed through the AlertDialog's
        // positive button and sent with empty data.
        int[][] buttons = {{R.id.test_btn_3, 111}, {R.id.test_btn_4, 202}, {R.id.test_btn_5, 201}};
        for (int[] button : buttons) {
            test.findViewById(button[0]).performClick();
            accept();
            assertEquals("", sent(button[1]).getString("data"));
        }
        assertEquals("更新数据库发送成功", toast());
        // Debug mode written above reads back as checked on a new screen.
        assertTrue(((SwitchCompat) open(GeneralTestActivity.class, 1).findViewById(R.id.debug_mode_switch)).isChecked());
    }

    @Test
    public void fluidTouchAndStateLightScreensReadAndWriteTheirSwitch() throws Exception {
        Object[][] screens = {{FluidSettingActivity.class, R.id.fluid_switch, "fluid_enable"},
                {TouchSettingActivity.class, R.id.touch_switch, "touch_enable"},
                {StateLightSettingActivity.class, R.id.state_light_switch, "state_light_enable"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked") Class<Activity> type = (Class<Activity>) screen[0];
            int id = (int) screen[1];
            String key = (String) screen[2];
            // The initial state comes from the cloud's settings rather than being assumed, so the
            // loop works whatever the stored value is.
            boolean stored = cloud.settings(1).getBoolean(key);
            SwitchCompat view = open(type, 1).findViewById(id);
            assertEquals("[\"" + key + "\"]", sent(41).get("data").toString());
            assertEquals(stored, view.isChecked());
            view.performClick();
            assertEquals(!stored, written().getBoolean(key));
            // Reading the flipped value back opens a second screen, which sends its own cmd 41.
            assertEquals(!stored, ((SwitchCompat) open(type, 1).findViewById(id)).isChecked());
            // That extra cmd 41 is used up here, so the next screen's sent(41) sees its own
            // request.
            sent(41);
        }
    }

    @Test
    public void settingReceiversKeepTheirControlWhenTheKeyIsAbsent() throws Exception {
        // Set true so the debug and power saving switches start checked like the others.
        cloud.settings(1).put("debug_log", true).put("power_saving", true);
        VoiceControlActivity voice = open(VoiceControlActivity.class, 1);
        LightSettingActivity light = open(LightSettingActivity.class, 1);
        LightModeSetting mode = open(LightModeSetting.class, 1);
        GeneralTestActivity test = open(GeneralTestActivity.class, 1);
        saveDevice(1, "客厅植物墙");
        GeneralSettingActivity general = open(GeneralSettingActivity.class, 1);
        FluidSettingActivity fluid = open(FluidSettingActivity.class, 1);
        int[] switches = {R.id.voice_switch, R.id.light_switch, R.id.debug_mode_switch, R.id.power_saving_switch, R.id.fluid_switch};
        Activity[] screens = {voice, light, test, general, fluid};

        replies.clear();
        // Two replies follow: one for device 1 without any of the screens' keys, and one for
        // device 3 that turns fluid off. Neither may uncheck a switch or reset the volume or mode
        // text.
        cloud.push(1, 41, new JSONObject().put("other_key", 5));
        cloud.push(3, 41, new JSONObject().put("fluid_enable", false));
        waitFor(() -> replies.size() == 2);
        for (int i = 0; i < screens.length; i++)
            assertTrue(((SwitchCompat) screens[i].findViewById(switches[i])).isChecked());
        assertEquals("60", text(voice, R.id.volume_text));
        assertEquals("默认", text(mode, R.id.light_mode_text));
    }

    @Test
    public void withoutADeviceIdTheScreensSendNoCommand() throws Exception {
        GeneralTestActivity test = Robolectric.buildActivity(GeneralTestActivity.class,
                new Intent(context, GeneralTestActivity.class)).setup().get();
        // With no deviceId extra the screen uses -1 and reports that device missing.
        waitFor(() -> "设备-1不存在".equals(toast()));
        test.findViewById(R.id.test_btn_3).performClick();
        assertEquals("设备号异常", toast());
        // A command button then shows a toast and opens no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        VoiceControlActivity voice = Robolectric.buildActivity(VoiceControlActivity.class,
                new Intent(context, VoiceControlActivity.class)).setup().get();
        voice.findViewById(R.id.voice_control_content_5).performClick();
        voice.findViewById(R.id.voice_switch).performClick();
        drag(voice, R.id.volume_value, 10);
        assertFalse(ShadowToast.showedToast("命令发送成功"));
        // A cmd 102 is sent and awaited so that everything the voice screen might have sent before
        // it has arrived; none of it may be cmd 40.
        EmptyClient.packMessage(0, 102, "");
        sent(102);
        assertTrue(cloud.received().stream().noneMatch(m -> m.optInt("cmd") == 40));
        // The screen's read request still goes out, carrying -1 as its pi_serial_id.
        assertEquals(-1, sent(41).getInt("pi_serial_id"));
    }

    @Test
    public void aFailedSendShowsTheFailureToasts() throws Exception {
        saveDevice(1, "客厅植物墙");
        GeneralSettingActivity general = open(GeneralSettingActivity.class, 1);
        LightSettingActivity light = open(LightSettingActivity.class, 1);
        // closeApp closes the client's socket and stopping the cloud keeps it from reconnecting,
        // so the sends below must fail.
        closeApp();
        cloud.stop();

        general.findViewById(R.id.general_setting_content_4).performClick();
        confirm();
        assertTrue(ShadowToast.showedToast("重启程序，命令发送失败"));
        // A failed send shows two toasts, one from the screen and then one from the client, which
        // ends up latest.
        assertEquals("此消息未发送成功,连接服务器异常", toast());
        light.findViewById(R.id.light_setting_content_5).performClick();
        confirm();
        // The reset's success toast appears only when the send succeeds.
        assertFalse(ShadowToast.showedToast("已重置灯光效果."));

        // MainActivity sends the cell readings from a thread of its own: the toast goes to the main thread
        int shown = ShadowToast.shownToastCount();
        // The send runs and finishes on a thread of its own, so the failure toast can only be
        // posted, not shown yet.
        Thread send = new Thread(() -> EmptyClient.packMessage(1, 1, new JSONObject()));
        send.start();
        send.join();
        assertEquals(shown, ShadowToast.shownToastCount());
        // Running the main looper shows exactly one toast.
        idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }
}
