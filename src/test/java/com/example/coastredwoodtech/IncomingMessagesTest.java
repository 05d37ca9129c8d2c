/*
 * Connects as alice before each test, then feeds EmptyClient messages, either as replies to
 * commands it packs or as pushes from the cloud. It checks the local broadcasts, toasts,
 * notification and pong time those messages lead to. Broadcasts are caught by action into one map,
 * so each test waits on the map's size and then reads the extras. The last test checks MyQueue on
 * its own, as the pool of receipt ids.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.example.coastredwoodtech.util.EmptyClient;
import com.example.coastredwoodtech.util.MyQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** JOBS row 22: what EmptyClient does with each cmd coming from the stand-in. */
public class IncomingMessagesTest extends CloudTest {
    /**
     * Keyed by action, so a second broadcast of the same action replaces the first.
     */
    private final Map<String, Bundle> got = new HashMap<>();

    @Before
    public void connectAlice() throws Exception {
        connect("alice", true);
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without extras is stored as an empty Bundle, so its arrival still
                // adds to the map size.
                got.put(action, intent.getExtras() == null ? new Bundle() : intent.getExtras());
            }
        }, new IntentFilter(action));
    }

    private static JSONObject cell(int x, int y) throws Exception {
        return new JSONObject().put("x", x).put("y", y);
    }

    @Test
    public void eachIncomingCmdReachesItsBroadcast() throws Exception {
        String[] actions = {"NMT_MOIST", "NMT_EC", "GET_PLANT_LIGHT_VALUE", "UPDATE_PLANT_STATE", "END_CHECK_PLANT_STATE",
                "PlANT_LONG_TOUCH", "GET_SYSTEM_SETTING", "OTHER_USER_LOGIN", "MESSAGE"};
        // Nine actions plus the receipt action for id 7 make ten receivers.
        for (String action : actions) listen("com.coastredwoodtech.localbroadcast." + action);
        listen("com.coastredwoodtech.messagereceipt.7");

        // Commands sent for device 1 through the client. Their replies carry the values asserted
        // below, and the 104 command carries receipt id 7.
        EmptyClient.packMessage(1, 1, cell(2, 1));
        EmptyClient.packMessage(1, 2, cell(0, 0));
        EmptyClient.packMessage(1, 406, cell(1, 0));
        EmptyClient.packMessage(1, 41, new JSONArray().put("audio_volume").put("light_enable"));
        EmptyClient.packMessage(1, 104, 7, "");
        cloud.push(1, 21, cell(3, 2).put("plant_id", 1004));
        cloud.push(1, 25, "");
        cloud.push(1, 5, cell(1, 0));
        cloud.push(0, 21000, "");
        // Every listened action but MESSAGE arrives here: eight actions plus the receipt make
        // nine, which equals actions.length.
        waitFor(() -> got.size() == actions.length); // MESSAGE comes below

        Bundle moist = got.get("com.coastredwoodtech.localbroadcast.NMT_MOIST");
        assertEquals(52.25f, moist.getFloat("value"), 0);
        assertEquals(1, moist.getInt("device_id"));
        assertEquals(2, moist.getInt("x"));
        assertEquals(1, moist.getInt("y"));
        assertEquals(1.2f, got.get("com.coastredwoodtech.localbroadcast.NMT_EC").getFloat("value"), 0);
        assertEquals(280, got.get("com.coastredwoodtech.localbroadcast.GET_PLANT_LIGHT_VALUE").getInt("value"));
        Bundle state = got.get("com.coastredwoodtech.localbroadcast.UPDATE_PLANT_STATE");
        // The pushed plant state keeps the plant id and the cell given in the push.
        assertEquals("1004 3 2", state.getInt("plant_id") + " " + state.getInt("x") + " " + state.getInt("y"));
        assertEquals(1, got.get("com.coastredwoodtech.localbroadcast.END_CHECK_PLANT_STATE").getInt("device_id"));
        assertEquals(1, got.get("com.coastredwoodtech.localbroadcast.PlANT_LONG_TOUCH").getInt("x"));
        Bundle setting = got.get("com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING");
        // The settings reply turns each requested key into an extra of its own type: an int volume
        // and a boolean light flag.
        assertEquals(60, setting.getInt("audio_volume"));
        assertTrue(setting.getBoolean("light_enable"));
        assertEquals("命令104已执行", got.get("com.coastredwoodtech.messagereceipt.7").getString("message"));
        // The other-login push from device 0 brings no extras, so the stored Bundle is the empty
        // one.
        assertTrue(got.get("com.coastredwoodtech.localbroadcast.OTHER_USER_LOGIN").isEmpty());

        // Cleared so the wait counts only the next broadcast.
        got.clear();
        EmptyClient.packMessage(1, 403, "");
        waitFor(() -> got.size() == 1);
        assertEquals("序列号:CRW-W-0001", got.get("com.coastredwoodtech.localbroadcast.MESSAGE").getString("message"));
        got.clear();
        // A pushed cmd 200 becomes a MESSAGE carrying its text and the pushing device's id.
        cloud.push(3, 200, "水箱缺水");
        waitFor(() -> got.size() == 1);
        Bundle message = got.get("com.coastredwoodtech.localbroadcast.MESSAGE");
        assertEquals("水箱缺水", message.getString("message"));
        assertEquals(3, message.getInt("device_id"));
    }

    @Test
    public void offlineNoticeErrorToastAndPong() throws Exception {
        // Three pushes: device 3 going offline, an error -1 with its text, and a 102 that sets the
        // pong time.
        cloud.push(3, 19000, "");
        cloud.push(1, -1, "设备忙");
        cloud.push(0, 102, "pong");
        // Waits up to ten seconds for the pong time to become nonzero; the assert fails the test
        // once that time runs out.
        for (long end = System.currentTimeMillis() + 10000; EmptyClient.getPongDate() == 0; Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        // the WebSocket thread has handled the -1 before the 102: its toast waits for the main thread
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备忙", ShadowToast.getTextOfLatestToast());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The offline push for device 3 posts a notification whose tap opens StartActivity.
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("设备下线通知", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("设备3已断开连接,请查看设备状态", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(StartActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void receiptPoolHandsOutEachIdOnceAndTakesItBack() {
        // The pool made with true starts with ids and hands them out from 0 up. The queue made
        // with false starts empty.
        MyQueue pool = new MyQueue(3, true), used = new MyQueue(3, false);
        int first = (int) pool.get(), second = (int) pool.get();
        assertEquals(0, first);
        assertEquals(1, second);
        used.put(second);
        used.put(first);
        // Removing 0, which was put last, leaves 1 at the head and a size of 1.
        used.remove(first);
        assertEquals(second, used.QueuePeek());
        assertEquals(1, used.QueueSize());
        // After two gets the pool holds only 2. Putting 0 and 1 back fills it to its capacity of
        // 3, so the 9 is not taken: the size stays 3 and 9 never comes out below.
        pool.put(first);
        pool.put(second);
        pool.put(9);
        assertEquals(3, pool.QueueSize());
        assertEquals(second, pool.getLast());
        // Ids come out in the order they went in, 2 then 0 then 1, and get returns null once the
        // pool is empty.
        assertEquals(2, pool.get());
        assertEquals(first, pool.get());
        assertEquals(second, pool.get());
        assertNull(pool.get());
    }
}
