/*
 * Runs the settings screen: it shows the user from getUser_2 and the app version, and reveals a
 * test entry only when isRootUser is true. Tapping the upgrade row posts the current version to
 * the server on a background thread. The reply comes back to the main thread through a Handler,
 * which either shows a toast or opens an upgrade dialog that calls AppPackageUtil.downApp. Logging
 * out clears the saved credentials and root flag, sends a local LOGIN_OUT broadcast and closes the
 * screen. The notification switch only shows a toast.
 */
package com.example.coastredwoodtech;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.example.coastredwoodtech.broadcast.BroadcastUtil;
import com.example.coastredwoodtech.util.AppPackageUtil;
import com.example.coastredwoodtech.util.DialogUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Settings Activity
 * 1.notification支持
 * 2.APP Version
 * 3.upgrade
 * 4.userName show
 */
public class SettingActivity extends MyApplication {
    /**
     * System action that opens an app's details page in the device settings.
     */
    public static final String SETTINGS_ACTION = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private AppCompatTextView userNameTV;
    private AppCompatTextView appVersionTV;

    private String _user;
    private SharedPreferences mSharedPreferences;

    private ConstraintLayout userNameView;
    private ConstraintLayout upgradeView;
    private ConstraintLayout testView;
    private SwitchCompat notifySwitch;
    private CardView loginOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //去掉过渡背景
        getWindow().setBackgroundDrawable(null);

        //set title
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        Objects.requireNonNull( getSupportActionBar() ).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull( getSupportActionBar() ).setDisplayHomeAsUpEnabled(true);

        //获取人员
        _user = getUser_2();
        //初始化view
        initView();
        // initView must run first, because initData attaches listeners to the views it looks up.
        initData();
        //test用户
        if(isRootUser()){
            testView.setVisibility( View.VISIBLE );
        }
    }

    void initView(){
        //登出view
        loginOut = findViewById( R.id.login_out );
        //用户名view
        userNameView = findViewById( R.id.setting_content_1 );
        userNameTV = findViewById( R.id.user_name );
        //更新view
        upgradeView = findViewById( R.id.setting_content_3 );
        appVersionTV = findViewById( R.id.app_version );
        //通知view
        notifySwitch = findViewById( R.id.notify_switch );
        //测试view
        testView = findViewById( R.id.setting_content_4 );
        testView.setVisibility( View.GONE );
    }

    void initData(){
        //用户
        userNameTV.setText( _user );
        //更新
        appVersionTV.setText( String.format( "V %s", getVersionName() ) );
        upgradeView.setOnClickListener( view ->  {
            //获取最新版本
            getNewVersion();
        }
        );
        //登出
        loginOut.setOnClickListener( view ->  {
            // Clears the same user_name and password keys that LoginActivity reads for auto-login,
            // so the next login must be typed in, and resets root_user.
            View.OnClickListener okListener = v -> {
                SharedPreferences mSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences( this );
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                mEditor.putString( "user_name", "" );
                mEditor.putString( "password", "" );
                mEditor.putBoolean("root_user", false);
                mEditor.apply();
                // Sent with no extras through BroadcastUtil before the dialog is dismissed and the
                // screen closed.
                BroadcastUtil.sendLocalBroadcast( getApplicationContext(), "LOGIN_OUT",null);
                DialogUtil.dismiss();
                finish();
            };
            // Only the OK action gets a listener; the second one is null.
            DialogUtil.showConfirmDialog( SettingActivity.this,
                    "请确认登出操作！", okListener, null );

        }
        );
        //通知
        notifySwitch.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            // The switch only shows a toast; its state is not stored.
            if (!isChecked) {
                Toast.makeText(SettingActivity.this,"已关闭通知",Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SettingActivity.this,"已开启通知",Toast.LENGTH_LONG).show();
            }
        });

        //测试
        testView.setOnClickListener( view ->  {
            Intent intent = new Intent(SettingActivity.this, TestActivity.class);
            startActivity(intent);
        }
        );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns false instead of passing to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
    private void goToSet(){
        Intent intent = new Intent().setAction(SETTINGS_ACTION)
                .setData(Uri.fromParts("package",getApplicationContext().getPackageName(),null));
        startActivity(intent);
    }

    /**
     * 升级APP
     */
    void showConfirmDialog(){
        View.OnClickListener okListener = v -> {
            //显示loading框
            DialogUtil.showLoadingDialog( SettingActivity.this,
                    "下载文件中...");
            //开始下载
            AppPackageUtil.downApp( SettingActivity.this );
            //隐藏
            DialogUtil.dismiss();
        };
        DialogUtil.showConfirmDialog( SettingActivity.this,
               "升级APP到最新版本？", okListener, null );
    }

    /**
     * Message 1 opens the upgrade confirmation; message 2 shows msg.obj, which must be a String,
     * as a toast.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showConfirmDialog();
            } else if (msg.what == 2) {
                Toast.makeText(SettingActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * APP版本信息
     */
    void getNewVersion(){
        // call.execute() blocks, so the check runs on its own thread and reports back only through
        // handler.
        new Thread(() -> {
            String version = getVersionName();
            // The form sends type "app" together with the current version name.
            String type = "app";
            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("type", type)
                    .add("version", version)
                    .build();
            Request request = new Request.Builder()
                    .url( "http://www.service-host.example:9001/version" )
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);

            try {
                Response response = call.execute();
                Message msg = new Message();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        String responseData = "";
                        responseData=response.body().string();
                        // The body is compared as one whole string: "new" shows a toast that the
                        // app is current, "old" opens the upgrade dialog, and "error" shows a
                        // request-error toast. Any other text sends no message.
                        switch (responseData){
                            case "new":
                                msg.what = 2;
                                msg.obj = "已经是最新版本啦！";
                                handler.sendMessage(msg);
                                break;
                            case "old":
                                msg.what = 1;
                                handler.sendMessage(msg);
                                break;
                            case "error":
                                msg.what = 2;
                                msg.obj = "请求异常";
                                handler.sendMessage(msg);
                                break;
                        }
                    }
                } else {
                    // A non-200 reply is closed and reported as a request error.
                    response.close();
                    msg.what = 2;
                    msg.obj = "请求异常";
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // obtainMessage(2, text) sets what to 2 and obj to the text, which matches the
                // Handler's toast branch.
                handler.sendMessage(handler.obtainMessage(2, "网络开了小差,数据请求出错."));
            }
        }).start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10086){
            //再次执行安装流程
            AppPackageUtil.installApkO(this);
        }
    }
}
