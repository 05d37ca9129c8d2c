/*
 * Checks two tabs of the start screen after a saved root login. The "my" tab shows the user and
 * opens the settings and Bluetooth screens. The messages tab lists device messages pushed by the
 * test cloud, newest first. A local broadcast receiver counts message broadcasts, so the test
 * knows the first push was handled before the tab existed, and it then requires that message to be
 * listed too.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

public class MyAndNotifyTabTest extends CloudTest {

    private StartActivity start() throws Exception {
        saveUser("alice", "alice123", true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen is ready for pushes only once the cloud reports this user as logged in.
        waitFor(() -> "alice".equals(cloud.loggedInUser()));
        return start;
    }

    private static String text(View view, int id) {
        return ((AppCompatTextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabShowsTheUserAndOpensSettingsAndBluetooth() throws Exception {
        StartActivity start = start();
        start.findViewById(R.id.navigation_my).performClick();
        waitFor(() -> start.findViewById(R.id.my_user_name) != null);
        assertEquals("alice", text(start.getWindow().getDecorView(), R.id.my_user_name));
        start.findViewById(R.id.my_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.my_bluetooth).performClick();
        assertEquals(BlueToothConnectActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesTabListsDeviceMessagesNewestFirstAlsoThoseBeforeItOpened() throws Exception {
        StartActivity start = start();
        AtomicInteger received = new AtomicInteger();
        // Listens on the action the app broadcasts for messages and only counts deliveries.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.incrementAndGet();
            }
        }, new IntentFilter("com.coastredwoodtech.localbroadcast.MESSAGE"));
        cloud.push(1, 200, "水箱1缺水");
        // One delivery before the tab opens shows that the first message arrived while no list
        // existed.
        waitFor(() -> received.get() == 1);

        start.findViewById(R.id.navigation_notifications).performClick();
        waitFor(() -> start.findViewById(R.id.notify_list) != null);
        ListView list = start.findViewById(R.id.notify_list);
        cloud.push(3, 200, "设备已重启");
        // Two rows mean the message from before the tab opened was kept alongside the new one.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list), older = list.getAdapter().getView(1, null, list);
        // Titles carry the device number passed to push, 3 here and 1 for the older row.
        assertEquals("设备3消息", text(newest, R.id.notify_title));
        assertEquals("设备已重启", text(newest, R.id.notify_text));
        assertEquals("1分钟前", text(newest, R.id.notify_time));
        assertEquals("设备1消息", text(older, R.id.notify_title));
        assertEquals("水箱1缺水", text(older, R.id.notify_text));
        // The empty view stays hidden once the list has rows.
        assertTrue(list.getEmptyView().getVisibility() != View.VISIBLE);
    }
}
