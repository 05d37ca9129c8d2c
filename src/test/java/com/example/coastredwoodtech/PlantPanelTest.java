/*
 * Exercises the plant panel of the device screen against the grid test cloud. select opens the
 * device once per test, taps a plant and waits until the panel shows that plant's id and a
 * moisture value other than 0.00. The panel's buttons then either ask for confirmation or send a
 * command at once, and each sent message is read back from the cloud by its command number. The
 * watering tests share ListviewAdapter's static queues and undo list, which are replaced with
 * empty ones before every test so that entries from one test never reach another.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.example.coastredwoodtech.util.EmptyClient;
import com.example.coastredwoodtech.view.adapter.ListviewAdapter;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cloud.CloudServer;

public class PlantPanelTest extends GridCloudTest {
    /**
     * Opened lazily by select and then reused, so several selects in one test tap plants on the
     * same screen.
     */
    private MainActivity main;

    @Before
    public void emptyQueues() throws Exception {
        // These queues are static, so they would survive between tests without this reset.
        for (String queue : new String[]{"waterOneList", "waterRowList", "waterTypeList"})
            setStatic(ListviewAdapter.class, queue, new JSONArray());
        setStatic(ListviewAdapter.class, "rollBackList", new ArrayList<Integer>());
    }

    /** The wall's grid with a plant selected and its moisture read (8: 1001 at 0,0; 9: 1002 at 1,0; 6: 1003 at 2,1). */
    private View select(int index, int plantId) throws Exception {
        if (main == null) main = openDevice("alice", true, 0);
        tapPlant(main, index);
        View row = panel(main);
        // Also waiting for a non-zero moisture value means the panel has its data before any
        // button is tapped.
        waitFor(() -> text(row, R.id.baseinfo_plant_id).equals("ID: " + plantId) && !text(row, R.id.turangshidu_value).equals("0.00"));
        return row;
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id).performClick();
    }

    private void assertSent(int cmd, String data) throws Exception {
        // Waits up to 5000 ms for a message with this command and compares its data field as text.
        assertEquals(data, String.valueOf(cloud.awaitMessage(cmd, 5000).get("data")));
    }

    private static void drag(SeekBar bar) {
        // A press near the left edge, a move to one third of the width and a release, all at the
        // vertical middle, form a drag the seek bar reports.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, 5, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 3f, y);
    }

    private static String shown(View row) {
        // Tapping show refreshes the list text, so the result reflects the queues as they are now.
        click(row, R.id.btn_show_list);
        return text(row, R.id.show_water_list);
    }

    @Test
    public void eachActionSendsItsCommandAfterItsConfirm() throws Exception {
        View row = select(8, 1001);
        String xy = "{\"x\":0,\"y\":0}";
        // Each row holds the button, the command number expected after OK, the expected data and
        // the action name that starts the success toast.
        Object[][] confirmed = {{R.id.btn_upgrade, 8, xy, "整排升级"}, {R.id.btn_upgrade_all, 9, xy, "整排升级"},
                {R.id.btn_clean_online_by_hard, 404, xy, "清除植物强制上线信息"}, {R.id.btn_serial_get, 403, xy, "序列号获取"},
                {R.id.btn_check_plant, 402, xy, "检测植物"}, {R.id.btn_reset, 401, xy, "重置"},
                {R.id.btn_light_by_type, 500, "{\"plant_type_id\":1,\"value\":85}", "按种类开灯"},
                {R.id.btn_brow_all, 502, "{\"time\":10}", "全墙吹气"}};
        for (Object[] action : confirmed) {
            click(row, (int) action[0]);
            // Row upgrade must send nothing before its confirmation, which a short 300 ms wait for
            // command 8 checks.
            if (action[1].equals(8)) assertNull(cloud.awaitMessage(8, 300));
            dialogClick(R.id.btn_ok);
            assertSent((int) action[1], (String) action[2]);
            assertEquals(action[3] + "，命令发送成功", ShadowToast.getTextOfLatestToast());
        }
        // The serial-number request also gets an answer from the cloud, which the app shows as a
        // toast.
        waitFor(() -> ShadowToast.showedToast("序列号:CRW-W-0001"));

        // Stop sends command 30 with empty data and no dialog.
        click(row, R.id.btn_stop);
        assertSent(30, "");
        drag(row.findViewById(R.id.touch_thresh_bar));
        // The sent value must equal the number the panel shows beside the bar.
        assertSent(23, "{\"value\":" + text(row, R.id.touch_thresh_text) + ",\"x\":0,\"y\":0}");
        drag(row.findViewById(R.id.light_value_bar));
        assertSent(407, "{\"value\":" + text(row, R.id.light_value_text) + ",\"x\":0,\"y\":0}");
        // The tag and info dialogs are closed with their finish button, and each then sends the
        // values it shows.
        click(row, R.id.btn_tag_moist_sensor);
        dialogClick(R.id.tv_finish);
        assertSent(302, "{\"voltage_level\":45.5,\"moist_level\":0,\"plant_id\":1001}");
        click(row, R.id.btn_plantInfo_input);
        dialogClick(R.id.tv_finish);
        assertSent(110, "{\"x\":0,\"y\":0,\"plant_type_id\":0}");
        assertEquals("0绿萝", ShadowToast.getTextOfLatestToast());

        // Switching the view changes how the same plant's location is written, and switching again
        // brings back the coordinates.
        click(row, R.id.btn_quadrant_switch);
        assertEquals("切换至阅读视图？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_msg));
        dialogClick(R.id.btn_ok);
        waitFor(() -> text(row, R.id.baseinfo_location).equals("3排,1列"));
        click(row, R.id.btn_quadrant_switch);
        dialogClick(R.id.btn_ok);
        waitFor(() -> text(row, R.id.baseinfo_location).equals("x: 0,y: 0"));
    }

    @Test
    public void wateringQueueAddsShowsUndoesAndCommitsKeepingItWhenSendingFails() throws Exception {
        View row = select(8, 1001);
        ((SeekBar) row.findViewById(R.id.progressBar)).setProgress(15);
        // A progress of 15 becomes the 15-second duration of each task added after it.
        click(row, R.id.btn_add_one);
        click(row, R.id.btn_add_row);
        click(row, R.id.btn_add_type);
        // Undo removes the latest add, the type task, which leaves the single and row entries.
        click(row, R.id.btn_back_one);
        String queued = "单个浇水任务: \n3排,1列,浇水15秒\n整排浇水任务: \n3排,1列,浇水15秒\n种类浇水任务: \n";
        assertEquals(queued, text(row, R.id.show_water_list));

        // Closing the socket and stopping the cloud makes the commit fail, and the queues must
        // stay as they were.
        EmptyClient.closeWebSocket();
        cloud.stop();
        click(row, R.id.btn_commit);
        waitFor(() -> ShadowToast.showedToast("此消息未发送成功,连接服务器异常"));
        assertEquals(queued, shown(row));
        click(row, R.id.btn_air_by_type); // the blow commit keeps the queues too
        assertEquals(queued, shown(row));

        // A new cloud lets the same commit through; each task is sent as x, y and seconds.
        cloud = CloudServer.start();
        click(row, R.id.btn_commit);
        assertSent(29, "{\"single_list\":[[0,0,15]],\"group_list\":[[0,0,15]],\"type_list\":[]}");
        assertEquals("浇水命令已发出", ShadowToast.getTextOfLatestToast());
        // A successful commit empties the queues, so a second commit is refused.
        click(row, R.id.btn_commit);
        assertEquals("任务队列为空,请添加任务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undoTakesBackTheLatestAddOfAnyQueueAndTheListTextFollows() throws Exception {
        View row = select(8, 1001);
        ((SeekBar) row.findViewById(R.id.progressBar)).setProgress(15);
        click(row, R.id.btn_add_one);
        // Adds come from three plants in this order: single at 1001, then type and row at 1003,
        // then single at 1002.
        row = select(6, 1003);
        ((SeekBar) row.findViewById(R.id.progressBar)).setProgress(20);
        click(row, R.id.btn_add_type);
        click(row, R.id.btn_add_row);
        row = select(9, 1002);
        ((SeekBar) row.findViewById(R.id.progressBar)).setProgress(5);
        click(row, R.id.btn_add_one);
        assertEquals("单个浇水任务: \n3排,1列,浇水15秒\n3排,2列,浇水5秒\n整排浇水任务: \n2排,3列,浇水20秒\n种类浇水任务: \n3,浇水20秒\n", shown(row));
        // The first two undos remove the single task at 1002 and then the row task at 1003, so
        // undo follows add order across all queues.
        click(row, R.id.btn_back_one);
        click(row, R.id.btn_back_one);
        assertEquals("单个浇水任务: \n3排,1列,浇水15秒\n整排浇水任务: \n种类浇水任务: \n3,浇水20秒\n", text(row, R.id.show_water_list));
        // Then the type task and the first single task go, in that order.
        click(row, R.id.btn_back_one);
        click(row, R.id.btn_back_one);
        assertEquals("单个浇水任务: \n整排浇水任务: \n种类浇水任务: \n", text(row, R.id.show_water_list));
        // Undo on empty queues only shows a toast.
        click(row, R.id.btn_back_one);
        assertEquals("浇水任务队列为空..", ShadowToast.getTextOfLatestToast());

        click(row, R.id.btn_air_by_type);
        assertEquals("任务队列为空,请添加任务", ShadowToast.getTextOfLatestToast());
        click(row, R.id.btn_add_type);
        click(row, R.id.btn_air_by_type);
        // The type blow command sends only the type list and then clears the queues.
        assertSent(501, "{\"single_list\":[],\"group_list\":[],\"type_list\":[[2,5,1,0]]}");
        assertEquals("单个浇水任务: \n整排浇水任务: \n种类浇水任务: \n", shown(row));
    }
}
