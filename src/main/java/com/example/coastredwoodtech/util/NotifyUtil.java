/*
 * Builds and posts Android notifications and manages their channels. Notify carries the title, the
 * text and two icon resource ids. showNotification turns a Notify into a NotificationCompat
 * notification and, on API 26 and above, registers its channel before posting. initNotifyChannels
 * creates the two channels ahead of time. sendNotify and checkNotifySetting check whether the user
 * has turned notifications off.
 */
package com.example.coastredwoodtech.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

//通知发送工具类
public class NotifyUtil {

    /**
     * Plain holder. The icons are resource ids, and showNotification decodes the large one into a
     * bitmap.
     */
    static class Notify{
        private String title;
        private String text;
        private int smallIcon;
        private int largeIcon;

        Notify(String title,String text, int small_icon,int large_icon){
            this.title = title;
            this.text = text;
            this.smallIcon = small_icon;
            this.largeIcon = large_icon;
        }

        String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        int getSmallIcon() {
            return smallIcon;
        }

        public void setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
        }

        int getLargeIcon() {
            return largeIcon;
        }

        public void setLargeIcon(int largeIcon) {
            this.largeIcon = largeIcon;
        }
    }

    /**
     * Used as the notification id and incremented on every post, so a new notification never
     * replaces an earlier one from the same process. It restarts at 0 when the process restarts.
     */
    private static int notify_count = 0;   //记录当前通知数量

    /**
     * 展示通知
     * @param context   上下文
     * @param pi    activity对象
     * @param channel_id    通道id
     */
    static void showNotification(Context context, Notify notify, PendingIntent pi, String channel_id){
        // Priority and default sound here govern devices below API 26; on newer devices the
        // channel's importance applies instead.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,channel_id)
                .setAutoCancel(true) //点击通知后是否自动删除掉通知
                .setContentTitle(notify.getTitle()) //通知标题
                .setContentText(notify.getText()) //通知内容
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setWhen(System.currentTimeMillis()) //指定通知被创建的时间，以毫秒为单位
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSmallIcon(notify.getSmallIcon()) //设置小图标
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),notify.getLargeIcon())) //设置大图标
                .setContentIntent(pi) //设置通知点击的Intent
                .setPriority(NotificationCompat.PRIORITY_MAX)    //等同于notification.priority = Notification.PRIORITY_MAX;  设置通知的重要程度
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        //如果API>=26（8.0）添加通道
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Created on every call. Registering an id that already exists keeps its earlier
            // importance and vibration settings, so these values matter only the first time.
            NotificationChannel channel = new NotificationChannel(channel_id,"紧急警报",NotificationManager.IMPORTANCE_HIGH);
            /*
            IMPORTANCE_NONE          关闭通知
            IMPORTANCE_MIN           开启通知，不会弹出，但没有提示音，状态栏中无显示
            IMPORTANCE_LOW           开启通知，不会弹出，不发出提示音，状态栏中显示
            IMPORTANCE_DEFAULT       开启通知，不会弹出，发出提示音，状态栏中显示
            IMPORTANCE_HIGH          开启通知，会弹出，发出提示音，状态栏中显示
             */
            //开启通知震动
            channel.enableVibration(true);
            //显示角标
            channel.setShowBadge(true);
            //设置锁屏时限制显示
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            //设置震动时长
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            //设置通道id
            notificationBuilder.setChannelId(channel_id);
            //向系统注册通道（需要创建过通道）
            notificationManager.createNotificationChannel(channel);
        }
        // Example: the first call posts id 0 and the second posts id 1.
        notificationManager.notify(notify_count++,notificationBuilder.build());
    }

    /**
     * Callers must check for API 26 themselves, because NotificationChannel does not exist below
     * it.
     */
    private static void createNotificationChannel(Context context, String channel_id,String channelName,int importance,String description,boolean showBadge){
        NotificationChannel channel = new NotificationChannel(channel_id, channelName, importance);
        channel.setDescription(description);
        channel.setShowBadge(showBadge);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Does nothing below API 26, or when the channel does not exist or is not set to
     * IMPORTANCE_NONE. Otherwise it opens the system settings page for that channel and shows a
     * toast.
     */
    public void sendNotify(Context context, String channel_id){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 从 API 26 开始可以检测通知的状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 获取该通道
            NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
            // 判断该通道是关闭的
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                // 跳转到通道设置的 Activity 去修改通道的点亮状态
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                // These keys are the string values of Settings.EXTRA_APP_PACKAGE and
                // EXTRA_CHANNEL_ID.
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", channel.getId());

                context.startActivity(intent);
                Toast.makeText(context, "请手动将通知打开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 创建通知通道
    public static void initNotifyChannels(Context context){
        // Creates "ping_pang" at default importance without a badge, and "error_channel" at high
        // importance with a badge. The second matches the channel that showNotification registers.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 在 API 26 及以上，需要创建一个 NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 设置通道
            String channel_id = "ping_pang";
            createNotificationChannel(context,channel_id,"心跳服务",NotificationManager.IMPORTANCE_DEFAULT,"与服务器保持连接类别",false);

            String channel_id1 = "error_channel";
            createNotificationChannel(context,channel_id1,"紧急警报",NotificationManager.IMPORTANCE_HIGH,"发出提示音并在屏幕上弹出通知",true);
        }

    }

    /**
     * 检查是否开启通知权限
     */
    public static boolean checkNotifySetting(Context context){
        // Reports only the app-wide switch, not whether a single channel is blocked.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }


}
