/*
 * Main screen after login: it keeps three fragments under a bottom navigation bar and switches
 * between them by hiding and showing, so each one keeps its state. On creation it sets up the
 * socket client, an update check, a push alias and a heartbeat service, and registers two local
 * broadcast receivers that send the user back to the login screen. onDestroy undoes the service,
 * its alarm, the socket and the receivers. A background version check reports through handler,
 * which shows an upgrade dialog or a toast on the main thread.
 */
package com.example.coastredwoodtech;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.example.coastredwoodtech.fragment.HomeFragment;
import com.example.coastredwoodtech.fragment.MyFragment;
import com.example.coastredwoodtech.fragment.NotifyFragment;
import com.example.coastredwoodtech.service.HeartbeatService;
import com.example.coastredwoodtech.util.AppPackageUtil;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//主界面类
public class StartActivity extends MyApplication {
    private static final String TAG = "StartActivity";

    /**
     * Time of the last back press in milliseconds; starting at 0 makes the first press always show
     * the hint.
     */
    private long exitTime = 0;
    private MenuItem menuItem;
    private LocalBroadcastManager localBroadcastManager;
    private LoginOutBroadcastReceiver loginoutBR;
    private OtherUserLoginBroadcastReceiver otherUserLoginBroadcastReceiver;

    //底部导航栏
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        // Each item maps to an index into fragments (home 0, notifications 1, my 2). Reselecting
        // the current item does nothing but still returns true, which keeps it shown as selected.
        // An unknown id returns false and leaves the selection unchanged.
        switch (item.getItemId()) {
            case R.id.navigation_home:
                if (this.lastFragment != 0) {
                    switchFragment(this.lastFragment, 0);
                    lastFragment = 0;
                }
                return true;
            case R.id.navigation_notifications:
                if (this.lastFragment != 1) {
                    switchFragment(this.lastFragment, 1);
                    lastFragment = 1;
                }
                return true;
            case R.id.navigation_my:
                if (this.lastFragment != 2) {
                    switchFragment(this.lastFragment, 2);
                    lastFragment = 2;
                }
                return true;
        }
        return false;
    };
    /**
     * The order here must match the indices used by the navigation listener and lastFragment.
     */
    private Fragment[] fragments;
    /**
     * Index of the fragment now shown; switchFragment hides it before showing the new one.
     */
    private int lastFragment;
    private HomeFragment homeFragment;
    private NotifyFragment notifyFragment;
    private MyFragment myFragment;
    /**
     * what 1 opens the upgrade confirmation and what 2 shows msg.obj as a toast. It is created on
     * the main thread, so the version-check thread uses it to reach the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showConfirmDialog();
            } else if (msg.what == 2)
                Toast.makeText(StartActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().setBackgroundDrawable(null);

        // The socket client is given its context before the connection is built.
        EmptyClient.setContext(getContext());
        EmptyClient.BuildWebSocketConnect();
        XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true);
        XiaomiUpdateAgent.update(this);
        MiPushClient.setAlias(this, getUser_2(), null);

        //启动心跳服务
        Intent startHeartbeatService = new Intent(this, HeartbeatService.class);
        // From API 26 on, this service is started with startForegroundService; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(startHeartbeatService);
        } else {
            startService(startHeartbeatService);
        }

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Both receivers are registered once here and removed in onDestroy, which relies on both
        // fields having been set.
        initBroadcastReceiver();
        initFragment();
    }

    void initBroadcastReceiver() {
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.loginoutBR = new LoginOutBroadcastReceiver();
        IntentFilter intentFilter = this.loginoutBR.getReceiverIntentFilter("LOGIN_OUT");
        this.localBroadcastManager.registerReceiver(this.loginoutBR, intentFilter);

        this.otherUserLoginBroadcastReceiver = new OtherUserLoginBroadcastReceiver();
        intentFilter = this.otherUserLoginBroadcastReceiver.getReceiverIntentFilter("OTHER_USER_LOGIN");
        this.localBroadcastManager.registerReceiver(this.otherUserLoginBroadcastReceiver, intentFilter);
    }

    void destroyBroadcastReceiver() {
        this.localBroadcastManager.unregisterReceiver(this.loginoutBR);
        this.localBroadcastManager.unregisterReceiver(this.otherUserLoginBroadcastReceiver);
    }

    /**
     * replace puts only home into the container; the other two are added by switchFragment the
     * first time they are selected.
     */
    private void initFragment() {
        homeFragment = new HomeFragment();
        myFragment = new MyFragment();
        notifyFragment = new NotifyFragment();
        fragments = new Fragment[]{homeFragment, notifyFragment, myFragment};
        lastFragment = 0;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, homeFragment)
                .show(homeFragment).commitAllowingStateLoss();
    }

    /**
     * Adds the target fragment on its first display, then hides last and shows now in one
     * transaction. Example: going from home (0) to my (2) for the first time, my is added and
     * shown while home is only hidden, so its views and state remain. commitAllowingStateLoss lets
     * the commit run even after state was saved, accepting that the change may be lost on restore.
     */
    private void switchFragment(int last, int now) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragments[now].isAdded()) {
            transaction.add(R.id.main_fragment, fragments[now]);
        }
        transaction
                .hide(fragments[last])
                .show(fragments[now])
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press, or one more than 2000 ms after the previous, only shows the hint and
        // records the time; a press within that window finishes. Example: presses at 10000 and
        // 11500 ms differ by 1500, so the second one finishes. For back, super.onKeyDown is
        // skipped and false is returned.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the heartbeat service when the main screen is destroyed.
        Intent stopHeartbeatService = new Intent(this, HeartbeatService.class);
        stopService(stopHeartbeatService);
        // The heartbeat's alarm would start the service again; the same intent finds it.
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getService(this, 0, stopHeartbeatService, 0));
        EmptyClient.closeWebSocket();
        this.destroyBroadcastReceiver();
    }

    /**
     * Clears the stored password, resets root_user and sets other_login, leaving the user name in
     * place; the other-login receiver calls it before returning to the login screen.
     */
    void clearUserPassword() {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString("password", "");
        mEditor.putBoolean("root_user", false);
        mEditor.putBoolean("other_login", true);
        mEditor.apply();
    }

    //检查新版本
    void getNewVersion() {
        // Runs the request off the main thread and reports only through handler. A body of "old"
        // asks for the upgrade dialog, while "error" or a non-200 code gives a toast. "new" or any
        // other body does nothing, and an IOException is only printed.
        new Thread(() -> {
            String versionName;
            versionName = getVersionName();

            String type = "app";
            OkHttpClient client = new OkHttpClient();
            final String url = "http://www.app-server.example:9001/version";

            RequestBody requestBody = new FormBody.Builder()
                    .add("type", type)
                    .add("version", versionName)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                Message msg = new Message();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        String responseData = response.body().string();
                        if (responseData.equals("new")) {
                            // 已是最新版本
                        } else if (responseData.equals("old")) {
                            msg.what = 1;
                            handler.sendMessage(msg);
                        } else if (responseData.equals("error")) {
                            msg.what = 2;
                            msg.obj = "请求异常";
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    // Closes the unread response before reporting the failure.
                    response.close();
                    msg.what = 2;
                    msg.obj = "请求异常";
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * On confirm, a loading dialog is shown, downApp is called and the dialog is dismissed as soon
     * as that call returns.
     */
    void showConfirmDialog() {
        View.OnClickListener okListener = v -> {
            DialogUtil.showLoadingDialog(StartActivity.this, "下载文件中...");
            AppPackageUtil.downApp(this);
            DialogUtil.dismiss();
        };

        DialogUtil.showConfirmDialog(this, "升级APP到最新版本？", okListener, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 10086 lead to installApkO; any other code is ignored.
        if (requestCode == 10086) {
            AppPackageUtil.installApkO(this);
        }
    }

    public static class BottomNavigationViewHelper {
        /**
         * Uses reflection to set the menu view's private mShiftingMode field to false, then turns
         * off shifting on each item and reapplies its checked state so it redraws. If the field is
         * missing or not accessible, the exception is printed before the loop and the items are
         * left unchanged.
         */
        static void disableShiftMode(BottomNavigationView navigationView) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
            try {
                Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
                shiftingMode.setAccessible(true);
                shiftingMode.setBoolean(menuView, false);
                shiftingMode.setAccessible(false);
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    //noinspection RestrictedApi
                    item.setShifting(false);
                    // set once again checked value, so view will be updated
                    //noinspection RestrictedApi
                    item.setChecked(item.getItemData().isChecked());
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Any broadcast with the LOGIN_OUT action opens the login screen and finishes this activity,
     * which leads to the onDestroy cleanup.
     */
    class LoginOutBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            // The action is the fixed prefix plus the given name, e.g. "LOGIN_OUT" becomes
            // com.coastredwoodtech.localbroadcast.LOGIN_OUT, so senders must use that exact
            // string.
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent loginIntent = new Intent(StartActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Works like the logout receiver for the OTHER_USER_LOGIN action, but first clears the stored
     * password and sets the other-login flag.
     */
    class OtherUserLoginBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            clearUserPassword();
            Intent loginIntent = new Intent(StartActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }
}
