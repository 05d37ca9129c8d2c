/*
 * Drives the Bluetooth connect screen from start to finish on Robolectric's shadow adapter.
 * Granting the location permission turns the adapter on, and the start button toggles discovery.
 * An ACTION_FOUND broadcast adds one formatted row, and tapping that row connects, or fails once
 * the adapter is disabled. Destroying the screen must turn the adapter off and leave no discovery
 * receiver registered. Every step shares one adapter and one activity, so the order of steps is
 * part of the test.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlueToothTest {

    /**
     * Polls through CloudTest.waitFor, idling the main looper until the latest toast has exactly
     * this text, and fails after ten seconds.
     */
    private static void waitForToast(String text) throws InterruptedException {
        CloudTest.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanListsFoundDevicesAndATapConnectsOverRfcomm() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off, so the assertion after the grant shows that the grant is what
        // enables it.
        assertFalse(adapter.isEnabled());
        ActivityController<BlueToothConnectActivity> controller = Robolectric.buildActivity(BlueToothConnectActivity.class).setup();
        BlueToothConnectActivity bt = controller.get();
        String[] asked = shadowOf(bt).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Answers the screen's request with code 1 and a single grant for the first permission it
        // asked for.
        bt.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("已授权", ShadowToast.getTextOfLatestToast());
        assertTrue(adapter.isEnabled());

        bt.findViewById(R.id.start_bt).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals("打开发现", ShadowToast.getTextOfLatestToast());
        bt.findViewById(R.id.start_bt).performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals("关闭发现", ShadowToast.getTextOfLatestToast());
        // A third click turns discovery back on, so the later tap can be seen to cancel it.
        bt.findViewById(R.id.start_bt).performClick();

        BluetoothDevice pot = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(pot).setName("智能花盆");
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pot));
        // The found-device broadcast is only delivered to the screen's receiver when the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = bt.findViewById(R.id.bluetooth_item_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("设备名：智能花盆\n设备地址：00:11:22:33:44:55", list.getAdapter().getItem(0));

        // Tapping the only row connects to it; the result toast is polled for rather than read at
        // once, and the connect must also stop discovery.
        shadowOf(list).performItemClick(0);
        waitForToast("成功连接该蓝牙");
        assertFalse(adapter.isDiscovering());

        // With the adapter disabled, the same tap must end in the failure toast instead.
        shadowOf(adapter).setEnabled(false);
        shadowOf(list).performItemClick(0);
        waitForToast("无法连接该蓝牙");
        // Re-enabled so that destroying the screen has an enabled adapter to turn off.
        shadowOf(adapter).setEnabled(true);
        controller.destroy();
        assertFalse(adapter.isEnabled());
        // Destroy must also unregister the screen's receiver, so nothing is left listening for
        // ACTION_FOUND.
        assertTrue(shadowOf(bt.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }
}
