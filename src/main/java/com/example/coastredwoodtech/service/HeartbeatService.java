/*
 * Keeps a connection alive from a foreground service that wakes itself by alarm. Each start
 * command runs one check-and-ping round on a short-lived thread. It then registers a wake-up alarm
 * that sends a start command to this same service after SEND_HEARTBEAT_TIME, so rounds repeat
 * through onStartCommand rather than through a loop. A round compares EmptyClient's last pong time
 * with the ping time kept here and rebuilds the connection when the two are too far apart. The
 * static startHeartbeatFlag is set on create and cleared on destroy or through its setter; it
 * decides whether a round runs and whether the service stops itself.
 */
package com.example.coastredwoodtech.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.StartActivity;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.EmptyClient;
import com.example.coastredwoodtech.util.TimeUtil;

import java.util.Date;

public class HeartbeatService extends Service {
    private final String TAG = "HeartbeatService";

    private Thread heartbeatThread = null;
    private long pingDate;
    private final static boolean isAlarmMode = true;
    /**
     * Static so that code outside the service can clear it through the setter without holding an
     * instance.
     */
    private static boolean startHeartbeatFlag;

    /**
     * Clearing the flag makes the next start command skip its round and stop the service, and
     * makes heartbeatThreadRunnable leave its loop.
     */
    public static void setStartHeartbeatFlag(boolean startHeartbeatFlag) {
        HeartbeatService.startHeartbeatFlag = startHeartbeatFlag;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Seeds the ping time so the first round compares against service creation; left at 0, any
        // real pong time minus 0 would exceed HEARTBEAT_DELAY_MAX and force a reconnect on the
        // first round.
        pingDate = new Date().getTime();     //初始化计数数据
        startHeartbeatFlag = true ;             //设置标志位

        // 设置服务前台化并设置不可取消
        Intent notificationIntent = new Intent(this , StartActivity.class);     //点击通知进入启动页面
        PendingIntent pendingIntent = PendingIntent.getActivity(this , 0 , notificationIntent , 0);
        NotificationManager mManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);    //通知管理器
        Notification notification = new NotificationCompat.Builder(this , "ping_pang")
                .setContentTitle("正在保持设备连接")
                .setContentText("点击进入APP应用")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources() , R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .build();



        // The id must be nonzero for startForeground; the notification stays up for as long as the
        // service runs in the foreground.
        startForeground(1 , notification);      //服务前台化
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarmModeHeartbeatThread(); //闹钟心跳任务

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        startHeartbeatFlag = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looping variant of a round: check, send, record the ping time, sleep SEND_HEARTBEAT_TIME,
     * and repeat until the flag is cleared.
     */
    class heartbeatThreadRunnable implements Runnable{

        @Override
        public void run() {
            while (startHeartbeatFlag){
                checkHeartbeatConnect();
                EmptyClient.sendHeartbeatPacket();
                pingDate = new Date().getTime();

                try {
                    // An interrupt is only printed and the loop carries on, so clearing the flag
                    // is the only way out.
                    Thread.sleep(CmdContent.SEND_HEARTBEAT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "内部停止心跳服务");

        }
    }

    /**
     * 检测心跳连接
     */
    void checkHeartbeatConnect(){
        // When no pong has been recorded (0), the current time stands in. The check then passes
        // only if the last ping was under HEARTBEAT_DELAY_MAX ago; after a 120000 ms wait it fails
        // and the connection is rebuilt.
        long pongDate = EmptyClient.getPongDate();
        if (pongDate == 0) {
            pongDate = new Date().getTime();
        }
        long pongPing = pongDate - pingDate;  //获取心跳时间差
        // A negative gap means the newest pong predates the last ping, so no reply to it arrived.
        // Example: ping at 5000, pong at 4000 gives -1000 and a reconnect; a pong at 5800 gives
        // 800 and passes.
        if (pongPing > CmdContent.HEARTBEAT_DELAY_MAX || pongPing < 0) {
            Log.d(TAG, "心跳超时重连");
            EmptyClient.closeWebSocket();   //关闭连接
            EmptyClient.BuildWebSocketConnect();    //再次开启连接
        }
    }

    void alarmModeHeartbeatThread(){
        Log.d(TAG, String.format("定时心跳任务开始,%s" ,TimeUtil.getDateStr(null , null)));

        // Runs the round off the main thread, which is where onStartCommand is called.
        new Thread(() -> {
            if (startHeartbeatFlag) {
                //检测心跳连接
                checkHeartbeatConnect();
                //发送心跳包
                EmptyClient.sendHeartbeatPacket();
                // Recorded after sending, so the next round measures the reply to this ping.
                pingDate = new Date().getTime();
            }
        }).start();

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Elapsed realtime counts from boot, so changes to the wall clock do not shift the next
        // round.
        long triggerAtTime = SystemClock.elapsedRealtime() + CmdContent.SEND_HEARTBEAT_TIME;
        Intent alarmIntent = new Intent(this , HeartbeatService.class);
        // The same intent and request code give back the same PendingIntent, so each call replaces
        // the pending alarm rather than adding a second one.
        PendingIntent pending = PendingIntent.getService(this , 0 , alarmIntent , 0);
        //注册一个唤醒闹钟，在指定时间后重新启动本服务，空闲模式下也可触发
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP , triggerAtTime , pending);

        // The flag is only false here if it was cleared from outside after onCreate set it.
        if (!startHeartbeatFlag){
            stopSelf();
        }
    }
}
