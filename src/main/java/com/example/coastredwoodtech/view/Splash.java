/*
 * Shows a full-screen splash for three seconds while a background thread sets up notification
 * channels, then leads to the login screen. The thread posts a message to mHandler, which runs on
 * the main thread. If the app's notifications are off, a confirm dialog offers to open the system
 * notification settings. Confirming sets open_notify_flag and opens settings, and onResume sends
 * the user to login on return. Declining, or having notifications already on, opens login at once
 * and finishes the splash.
 */
package com.example.coastredwoodtech.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.example.coastredwoodtech.LoginActivity;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.NotifyUtil;

public class Splash extends AppCompatActivity {

    private Context mContext;
    final int mInitValue = 1;
    private boolean open_notify_flag = false;

    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper
     * and handleMessage may touch the UI and start activities.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A splash left during the wait is finishing: it neither asks nor opens the login.
            if(msg.what==mInitValue && !isFinishing()) {
                if (!NotifyUtil.checkNotifySetting(mContext)) {
                    String text = "是否打开通知，及时查看设备信息？";
                    final Intent open_notify_intent = new Intent();//定义Intent
                    View.OnClickListener okListener = v -> {
                        open_notify_flag = true;
                        // From API 26 the notification settings screen for this package is opened.
                        // Older releases fall back to the app details page, addressed by a package
                        // URI, with the package and uid also added as extras.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0及以上
                            open_notify_intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            open_notify_intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            open_notify_intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
                        } else {//8.0以下
                            open_notify_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            open_notify_intent.setData(Uri.fromParts("package", getPackageName(), null));
                            open_notify_intent.putExtra("app_package", getPackageName());
                            open_notify_intent.putExtra("app_uid", getApplicationInfo().uid);
                        }
                        DialogUtil.dismiss();
                        startActivity(open_notify_intent);
                    };
                    View.OnClickListener cancelListener = v -> {
                        DialogUtil.dismiss();
                        Intent login_intent = new Intent(Splash.this, LoginActivity.class);
                        startActivity(login_intent);
                        finish();
                    };
                    DialogUtil.showConfirmDialog(mContext, text, okListener, cancelListener);
                } else {
                    Intent login_intent = new Intent(Splash.this, LoginActivity.class);
                    startActivity(login_intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取当前的全屏参数然后加上全屏参数
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;
        setContentView(R.layout.activity_splash);
        Thread myThread=new Thread(){
            @Override
            public void run() {
                try {
                    NotifyUtil.initNotifyChannels(mContext);

                    // Runs off the main thread, so the three-second wait does not block the splash
                    // layout. If channel setup or the sleep throws, the trace is printed and no
                    // message is posted.
                    sleep(3000);
                    sendMessage(mInitValue, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };
        myThread.start();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // True only after the dialog's confirm button opened settings. It is cleared before
        // leaving so a later resume does not start login again.
        if (open_notify_flag){
            open_notify_flag = false;
            Intent login_intent = new Intent(this, LoginActivity.class);
            startActivity(login_intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Wraps an optional payload: a String goes into a new Bundle under "message", a Bundle is sent
     * as is, and any other value, including null, sends an empty Bundle.
     */
    void sendMessage(int what,Object object){
        Message message=new Message();
        Bundle bundle=new Bundle();
        if (object instanceof String){
            bundle.putString("message",(String)object);
        }
        else if (object instanceof Bundle) {
            bundle=(Bundle)object;
        }
        message.what=what;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }


}
