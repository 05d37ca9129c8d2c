package com.example.coastredwoodtech.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;

import com.example.coastredwoodtech.CloudTest;
import com.example.coastredwoodtech.util.EmptyClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.CloudServer;

/** JOBS row 21: the heartbeat service against the stand-in. */
public class HeartbeatServiceTest extends CloudTest {

    @Before
    public void connectAlice() throws Exception {
        connect("alice", true);
    }

    private static Object client() {
        try {
            Field field = EmptyClient.class.getDeclaredField("webSocketClient");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startedItPingsRecordsThePongAndArmsTheNextStart() throws Exception {
        HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在保持设备连接", notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> EmptyClient.getPongDate() != 0);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime);
        assertEquals(HeartbeatService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void heartbeatReconnectsAConnectionTheServerClosedOnceItIsBack() throws Exception {
        HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1).get();
        waitFor(() -> EmptyClient.getPongDate() != 0);
        cloud.stop();
        waitFor(() -> client() == null);
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            service.onStartCommand(null, 0, 2);
            waitFor(CloudTest::appThreadsEnded);
            cloud = CloudServer.start();
            long back = System.currentTimeMillis();
            service.onStartCommand(null, 0, 3);
            waitFor(() -> "alice".equals(cloud.loggedInUser()) && EmptyClient.getPongDate() >= back);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    @Test
    public void staleCheckReconnectsWhenThePongIsLateOrOlderThanThePing() throws Exception {
        HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().get();
        Field pingDate = HeartbeatService.class.getDeclaredField("pingDate");
        pingDate.setAccessible(true);
        long ping = System.currentTimeMillis() - 60000;
        long[][] cases = {{0, 0}, {2000, 0}, {2001, 1}, {-1, 1}}; // pong - ping, reconnects
        for (long[] c : cases) {
            Object before = client();
            pingDate.set(service, ping);
            setStatic(EmptyClient.class, "pongDate", ping + c[0]);
            service.checkHeartbeatConnect();
            if (c[1] == 1) assertNotSame("pong - ping = " + c[0], before, client());
            else assertSame("pong - ping = " + c[0], before, client());
        }
        // no pong recorded yet: the time since the ping counts
        setStatic(EmptyClient.class, "pongDate", 0L);
        Object before = client();
        pingDate.set(service, System.currentTimeMillis());
        service.checkHeartbeatConnect();
        assertSame(before, client());
        pingDate.set(service, ping);
        service.checkHeartbeatConnect();
        assertNotSame(before, client());
        waitFor(() -> "alice".equals(cloud.loggedInUser()));
    }
}
