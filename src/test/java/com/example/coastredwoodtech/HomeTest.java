/*
 * Runs the home tab, the device list and the water-box list against cloud data that each test
 * edits first. It checks both what the screens show and the rows the syncs leave in LitePal.
 * openHome can run more than once in a test: each call saves the user and syncs again, so later
 * calls see what earlier ones stored. Tests that reach a grid open it with the intent the tapped
 * row started.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.util.CmdContent;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends GridCloudTest {

    /**
     * The icon is matched by the resource id its drawable was created from, not by its pixels.
     */
    private static void assertRow(View row, int icon, String name) {
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(name, text(row, R.id.item_name));
    }

    /**
     * Counts stored cells by device id alone, across all users.
     */
    private static int cells(int deviceId) {
        return LitePal.where("deviceId = ?", String.valueOf(deviceId)).count(DBDeviceView.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: a name that does not fit wraps
    public void homeShowsDevicesWaterBoxesPlantCountAndMore() throws Exception {
        cloud.device(1).put("device_name", "办公室植物墙");
        StartActivity start = openHome("alice", true);
        assertEquals(View.VISIBLE, start.findViewById(R.id.device_card_view).getVisibility());
        RecyclerView devices = start.findViewById(R.id.shebei_list);
        assertRow(devices.getChildAt(0), R.mipmap.device_icon_zhiwuqiang, "办公室植物墙");
        assertEquals(6, ((TextView) devices.getChildAt(0).findViewById(R.id.item_name)).getLayout().getLineEnd(0));
        // Device 2 shows the offline flowerpot icon, and its name is also saved for alice.
        assertRow(devices.getChildAt(1), R.mipmap.offline_icon_huapen, "智能花盆2");
        assertEquals("智能花盆2", DBDevice.findDeviceById(2, "alice").getDeviceName());
        // Device 1's cells are stored by the home sync itself, before any grid is opened.
        assertEquals(12, cells(1));
        assertEquals(3, CmdContent.plantInfos.size());
        ViewGroup marquee = start.findViewById(R.id.marquee_view);
        // Each water box gets one marquee child, with both of its values printed to two decimals.
        assertEquals("水箱101,水量:12.00,肥力:5.50,状态良好.", text(marquee.getChildAt(0), R.id.flipper_waterbox_text));
        assertEquals("水箱102,水量:0.80,肥力:3.00,状态良好.", text(marquee.getChildAt(1), R.id.flipper_waterbox_text));
        // No plant is counted yet, since no grid has stored its plants.
        assertEquals("0株", text(start, R.id.home_zhiwuzongliang_value));

        // next takes each started intent off the queue, so each button is checked against its own
        // start.
        start.findViewById(R.id.home_shebei_more).performClick();
        assertEquals(DeviceOrPlantListActivity.class.getName(), next(start).getComponent().getClassName());
        start.findViewById(R.id.home_shuixiang_more).performClick();
        assertEquals(WaterboxListActivity.class.getName(), next(start).getComponent().getClassName());

        // the grid of the wall stores its four plants; back on the home tab they are counted
        devices.getChildAt(0).performClick();
        openGrid(next(start));
        // Pausing and resuming the home screen makes it count again from what the grid stored:
        // from 0 to 4.
        home.pause().resume();
        assertEquals("4株", text(start, R.id.home_zhiwuzongliang_value));
    }

    @Test
    public void homeSyncTakesOnlyNewerRowsAndKeepsTheCellsOfASharedDevice() throws Exception {
        openHome("alice", true);
        // Device 1 gets a new name but keeps its update_time, while device 2 gets both. The second
        // sync keeps device 1's old name and takes device 2's new one, so a stored row is replaced
        // only when the cloud's update_time is newer.
        cloud.device(1).put("device_name", "阳台植物墙");
        cloud.device(2).put("device_name", "花盆A").put("update_time", 1700000900);
        openHome("alice", true);
        assertEquals("客厅植物墙", DBDevice.findDeviceById(1, "alice").getDeviceName());
        assertEquals("花盆A", DBDevice.findDeviceById(2, "alice").getDeviceName());

        // A second user's sync stores device 2 for bobby with the newer time. Since cells are
        // counted across users, device 2 still has 2 and device 3 has 6.
        openHome("bobby", false);
        assertEquals(1700000900, DBDevice.findDeviceById(2, "bobby").getUpdateTime());
        assertEquals(2, cells(2));
        assertEquals(6, cells(3));
    }

    @Test
    public void failingSyncToastsAndShowsLocalData() throws Exception {
        openHome("alice", true);
        // With the water boxes gone from the cloud the sync fails. The screen still shows the 2
        // devices and 2 marquee entries stored by the first call.
        cloud.store().remove("waterboxes");
        StartActivity start = openHome("alice", true);
        assertEquals("网络开了小差,数据请求出错.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, start.findViewById(R.id.device_card_view).getVisibility());
        assertEquals(2, ((RecyclerView) start.findViewById(R.id.shebei_list)).getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) start.findViewById(R.id.marquee_view)).getChildCount());

        // the cloud unreachable: the same toast and local data, and the loading dialog closes
        cloud.stop();
        // The toast record is reset so the wait below sees only the toast from this start, which
        // is opened with a null intent.
        ShadowToast.reset();
        start = open(StartActivity.class, null);
        waitFor(() -> ShadowToast.showedToast("网络开了小差,数据请求出错."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.water_box_card_view).getVisibility());
        assertEquals(2, ((RecyclerView) start.findViewById(R.id.shebei_list)).getAdapter().getItemCount());
    }

    @Test
    public void deviceListShowsEachDeviceAndOpensItsGrid() throws Exception {
        StartActivity start = openHome("alice", true);
        start.findViewById(R.id.home_shebei_more).performClick();
        DeviceOrPlantListActivity list = open(DeviceOrPlantListActivity.class, next(start));
        RecyclerView rows = list.findViewById(R.id.list);
        assertRow(rows.getChildAt(0), R.mipmap.device_icon_zhiwuqiang, "客厅植物墙");
        assertRow(rows.getChildAt(1), R.mipmap.offline_icon_huapen, "智能花盆2");
        assertEquals("2", text(rows.getChildAt(1), R.id.item_id));

        // Tapping device 2's row starts the grid with the device name as an extra. The grid shows
        // that name above its 2 cells.
        rows.getChildAt(1).performClick();
        Intent intent = next(list);
        assertEquals("智能花盆2", intent.getStringExtra("deviceName"));
        MainActivity main = openGrid(intent);
        assertEquals("智能花盆2", text(main, R.id.device_name));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.new_grid_view)).getChildCount());

        // a user without devices gets the not-found background
        start = openHome("carol", false);
        start.findViewById(R.id.home_shebei_more).performClick();
        list = open(DeviceOrPlantListActivity.class, next(start));
        rows = list.findViewById(R.id.list);
        // The background is checked by the resource it was created from.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(R.mipmap.not_found_device, shadowOf(rows.getBackground()).getCreatedFromResId());
    }

    @Test
    public void waterBoxListShowsLevelsHoursAndWarnings() throws Exception {
        // Adds a third box on device 2. Its moist_value of 8.0 shows as water and its ec_value of
        // 0.4 as fertility, each to two decimals.
        cloud.store().getJSONArray("waterboxes").put(new JSONObject().put("waterbox_id", 201).put("device_id", 2)
                .put("number", 1).put("update_time", 1700000210).put("ec_value", 0.4).put("moist_value", 8.0));
        StartActivity start = openHome("alice", true);
        start.findViewById(R.id.home_shuixiang_more).performClick();
        WaterboxListActivity list = open(WaterboxListActivity.class, next(start));
        RecyclerView rows = list.findViewById(R.id.list);
        // Rows follow the cloud's order, with the added box last. A null warning means the warning
        // view must be GONE. Box 102's 0.80 L of water shows the add-water warning, box 201's 0.40
        // L of fertility shows the add-fertiliser warning, and 12.00 with 5.50 shows none.
        String[][] expected = {
                {"客厅植物墙", "12.00 L", "5.50 L", "15小时", null},
                {"客厅植物墙", "0.80 L", "3.00 L", "1小时", "待加水"},
                {"智能花盆2", "8.00 L", "0.40 L", "10小时", "待加肥"}};
        for (int i = 0; i < expected.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.item_name));
            assertEquals(expected[i][1], text(row, R.id.shuiliang_value));
            assertEquals(expected[i][2], text(row, R.id.feili_value));
            assertEquals(expected[i][3], text(row, R.id.shichang_value));
            assertEquals(expected[i][4] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.warring_view).getVisibility());
            if (expected[i][4] != null) assertEquals(expected[i][4], text(row, R.id.warring_text));
        }
    }
}
