/*
 * Runs the login screen: it reads saved credentials from the default SharedPreferences, logs in
 * automatically when both are present, and otherwise waits for the login button. login() checks
 * the network and the input, then posts the username and password as a form with OkHttp on a
 * background thread, turning the JSON reply into Handler messages and setting loginFlag. That
 * thread then posts onComplete to the same Handler, which calls onLoginSuccess or onLoginFailed.
 * Success saves the credentials, makes sure a DBUser row exists and opens StartActivity. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, stores Weixin avatar and
 * nickname data.
 */
package com.example.coastredwoodtech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.coastredwoodtech.dbBean.DBUser;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.NetUtil;
import com.example.coastredwoodtech.util.WeixinUtil;

import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 *
 * APP登录页面
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivitya";
    /**
     * Request code used for both the signup and the forgot-password screens; onActivityResult
     * finishes this activity when either one returns RESULT_OK.
     */
    private static final int REQUEST_SIGNUP = 0;
    @BindView(R.id.input_user) AppCompatEditText _emailText;
    @BindView(R.id.input_password) AppCompatEditText _passwordText;
    @BindView(R.id.btn_login) CardView _loginButton;
    @BindView(R.id.link_signup) AppCompatTextView _signupLink;
    @BindView(R.id.link_forget_passwd) AppCompatTextView _forgetLink;
    @BindView(R.id.weixin_login) AppCompatImageView _weixinLogin;
    private String appId = WeixinUtil.getAppId();
    private String secret = WeixinUtil.getAppSecret();
    private int update_time;
    private SharedPreferences mSharedPreferences;
    /**
     * Set by the request thread when the server answers code 2 and read by onComplete on the main
     * thread; login() resets it to false before each request.
     */
    private boolean loginFlag = false;
    /**
     * Filled from the input fields on click, or from preferences on auto-login; a 200 reply
     * overwrites _user with the server's "user" field, so that value is what onLoginSuccess saves.
     */
    private String _user, _password;
    private WXLoginSuccessBroadcastReceiver wxLoginSuccessBR;
    private LocalBroadcastManager localBroadcastManager;
    /**
     *
     * APP启动逻辑
     * 获取本地存储用户信息
     * 有用户名密码则直接登录
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ButterKnife.bind(this);
        //初始化数据库
        LitePal.getDatabase();
        // Registered before any login so Weixin results can arrive while this screen is up;
        // destroyBroadcastReceiver in onDestroy is the matching unregister.
        initBroadcastReceiver();
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences( this );
        // Missing keys read as empty strings, which the auto-login check below treats as not
        // saved.
        String userName = mSharedPreferences.getString( "user_name", "" );
        String passWord = mSharedPreferences.getString( "password", "" );
        boolean isShowAlert = mSharedPreferences.getBoolean( "other_login", false );
        // The other_login flag shows the alert once and is reset to false right away, so the next
        // launch does not show it again.
        if(isShowAlert) {
            showAlert( "此账户在其他设备登录！" );
            //清除弹出框状态
            SharedPreferences mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences( this );
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putBoolean( "other_login", false );
            mEditor.apply();
        }
        //login button listener
        _loginButton.setOnClickListener( v -> {
            //set _user and _password
            _user = Objects.requireNonNull( _emailText.getText() ).toString();
            _password = Objects.requireNonNull( _passwordText.getText() ).toString();
            login();
        });
        //signup link listener
        _signupLink.setOnClickListener( v -> {
                    // Start the Signup activity
                    Intent intent = new Intent(getApplicationContext(),SignupActivity.class);
                    startActivityForResult(intent, REQUEST_SIGNUP);
                    finish();
                    overridePendingTransition( R.anim.right_in, R.anim.push_left_out);
                });
        //forget link listener
        _forgetLink.setOnClickListener( v -> {
            //打开页面
            Intent intent = new Intent(getApplicationContext(),ForgetPasswdActivity.class);
            startActivityForResult(intent, REQUEST_SIGNUP);
            finish();
            overridePendingTransition( R.anim.right_in, R.anim.push_left_out);
        });

        //weixin login ui
        _weixinLogin.setVisibility( View.GONE );
        _weixinLogin.setOnClickListener( v -> {
            // The Weixin API is registered on first use, when WeixinUtil.getWXApi() returns null,
            // before the auth request is sent.
            if (WeixinUtil.getWXApi() == null) {
                WeixinUtil.regToWx(getApplicationContext());
            }
            WeixinUtil.authReqToWX("文本");
        } );
        //有保存的用户名和密码则自动登录
        boolean userFlag = !userName.equals("");
        boolean passwordFlag = !passWord.equals("");
        // Both values must be non-empty; for example, a saved name with an empty saved password
        // skips auto-login and leaves the form blank.
        if (userFlag & passwordFlag) {
            _user = userName;
            _password = passWord;
            _emailText.setText(_user);
            _passwordText.setText(_password);
            login();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyBroadcastReceiver();
        DialogUtil.dismiss();
    }

    /**
     * runnable login function
     */
    public void login() {
        Log.d(TAG, "Login");
        // network error
        if (NetUtil.isNetworkConnected( getApplicationContext()) == 0) {
            sendMessage(2, "请检查网络连接！");
            return;
        }

        //testing for empty user/passwd
        if (!validate()) {
            onLoginFailed();
            return;
        }
        // Disabled so repeated taps cannot start parallel requests; onLoginSuccess and
        // onLoginFailed enable it again.
        _loginButton.setEnabled(false);

        //show spinner
        DialogUtil.showLoginDialog( LoginActivity.this,
                "认证中...");

        loginFlag = false;
        // Posted by the request thread when it ends, after its messages, so the result is decided
        // on the answer and not on a fixed delay.
        Runnable onComplete = () -> {
                    // On complete call either onLoginSuccess or onLoginFailed
                    if (loginFlag) {
                        onLoginSuccess();
                    } else {
                        onLoginFailed();
                    }
                    DialogUtil.dismiss();
                };
        // call.execute() blocks, so the request runs off the main thread and all UI work goes back
        // through mHandler.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            String url = "http://www.service-host.example:9001/androidlogin";
            RequestBody requestBody = new FormBody.Builder()
                    .add("username", _user)
                    .add("password", _password)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                // The body is read before the status is checked, and the JSON is parsed only for a
                // 200 reply.
                String responseData = response.body().string();
                if (response.code() == 200) {
                    //返回正常
                    JSONObject json_data = new JSONObject(responseData);
                    _user = json_data.getString("user");
                    // Code 0 sends message 1 (no such account), code 1 sends message 3 (wrong
                    // password), and code 2 marks success, also sending message 4 when "root" is
                    // true. Any other code sends nothing and leaves loginFlag false. A missing key
                    // or bad JSON falls to the catch block and sends message 2.
                    switch (json_data.getInt("code")) {
                        case 0:
                            //账号不存在
                            sendMessage(1, "");
                            break;
                        case 1:
                            //密码错误
                            sendMessage(3, "");
                            break;
                        case 2:
                            //设置管理员
                            if(json_data.getBoolean("root")) {
                                sendMessage( 4, "" );
                            }
                            loginFlag = true;
                            break;
                    }
                }
                else{
                    sendMessage( 2, "服务器异常" );
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(2, "网络开了小差,数据请求出错.");
            }
            // Posted on every path, including after an exception, so the dialog is always
            // dismissed and the button re-enabled by one of the two result methods.
            mHandler.post(onComplete);
        }).start();
    }

    void initBroadcastReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(LoginActivity.this);
        wxLoginSuccessBR = new WXLoginSuccessBroadcastReceiver();
        // The filter action becomes "com.coastredwoodtech.localbroadcast.WX_LOGIN_SUCCESS", so
        // only that local broadcast reaches the receiver.
        IntentFilter intentFilter = wxLoginSuccessBR.getReceiverIntentFilter("WX_LOGIN_SUCCESS");
        localBroadcastManager.registerReceiver(wxLoginSuccessBR, intentFilter);
    }

    void destroyBroadcastReceiver(){
        localBroadcastManager.unregisterReceiver(wxLoginSuccessBR);
    }

    //from signup activity return
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for REQUEST_SIGNUP closes this screen; other results leave it as it is.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    //back key
    @Override
    public void onBackPressed() {
        // move the task to the background instead of going back
        moveTaskToBack(true);
    }

    /**
     * 登录成功逻辑
     */
    public void onLoginSuccess() {
        // Saving the credentials here is what lets the next onCreate log in automatically.
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString("user_name", _user);
        mEditor.putString("password", _password);
        mEditor.apply();
        // Looks up the local DBUser by userId, and creates and saves one on this user's first
        // login on the device.
        DBUser userItem = LitePal.select()
                .where("userId == ?",_user)
                .findFirst(DBUser.class);
        if (userItem == null) { //check is first login
            userItem = new DBUser();
            userItem.setUserId(_user);
            userItem.save();
        }
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        _loginButton.setEnabled(true);
        finish();
    }

    public void onLoginFailed() {
        _loginButton.setEnabled(true);
    }

    /**
     * The user name must be 4 to 12 characters of ASCII letters, digits or CJK ideographs from
     * U+4E00 to U+9FA5; the password must be 4 to 12 characters of any kind. For example, "abc"
     * fails on length and "ab_cd" fails the pattern. Each failure shows an alert and returns false
     * at the first rule broken.
     */
    public boolean validate() {
        String strRegex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        if (_user.isEmpty() || _user.length() < 4 || _user.length() > 12) {
            showAlert("请输入正确用户名");
            return false;
        }
        if (!_user.matches(strRegex)) {
            showAlert("请输入正确用户名");
            return false;
        }
        if (_password.isEmpty() || _password.length() < 4 || _password.length() > 12) {
            showAlert("请输入正确密码");
            return false;
        }
        return true;
    }

    /**
     * Weixin login broadcast receiver
     */
    class WXLoginSuccessBroadcastReceiver extends BroadcastReceiver {
        /**
         * Builds a filter for a single action under the app's local-broadcast prefix.
         */
        public IntentFilter getReceiverIntentFilter(String broadcastAction) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s",broadcastAction));
            return intentFilter;
        }
        //获取微信头像信息成功
        @Override
        public void onReceive(Context context, Intent intent) {
            // The headImg and nickname extras are stored through String.valueOf, so a missing
            // extra is saved as the text "null".
            Bundle bundle = intent.getExtras();
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString("wx_headImg_url", String.valueOf(bundle.get("headImg")));
            mEditor.putString("wx_nickname",String.valueOf(bundle.get("nickname")));
            mEditor.apply();
            Toast.makeText(LoginActivity.this, "微信头像获取成功", Toast.LENGTH_SHORT).show();
        }
    }

    void showToast(String info){
        Toast.makeText(this, info,Toast.LENGTH_SHORT).show();
    }

    /**
     * 线程间消息传递
     * @what: 1:账号不存在 2:错误信息 3:密码错误 4:管理员
     */
    private Handler mHandler = new Handler(){
        // The Handler is built with no looper argument while the activity is constructed, so these
        // cases run on the main thread; messages 1, 2 and 3 show toasts, and only message 2 uses
        // the "error" text.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1:
                    showToast("此账号不存在！");
                    break;
                case 2:
                    String error = bundle.getString("error");
                    showToast(error);
                    break;
                case 3:
                    showToast("密码输入错误！");
                    break;
                // Message 4 stores root_user as true; SettingActivity's logout sets it back to
                // false.
                case 4:
                    Log.d(TAG,"set root_user");
                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                    mEditor.putBoolean("root_user", true);
                    mEditor.apply();
                    break;
            }
        }
    };

    /**
     * Every message carries the error text under "error", though only message 2 reads it.
     */
    void sendMessage(int what, String error){
        Bundle b = new Bundle();
        b.putString("error", error);
        Message msg = new Message();//实例化一个消息
        msg.what = what;
        msg.setData(b);//设置这个消息要传递的数据
        mHandler.sendMessage(msg);//发送消息
    }

    //登录显示时弹出框
    void showAlert(String content){
        // The OK button only closes the dialog.
        View.OnClickListener okListener = v -> {
            DialogUtil.dismiss();
        };
        DialogUtil.showConfirmDialog( LoginActivity.this,
                content, false, okListener );
    }
}
