/*
 * Registers a new account: the sign-up button reads and checks the four input fields, then posts
 * the name, phone and password as a form to the server on a background thread. That thread reports
 * problems to the main thread through mHandler messages (what 1 for an account that already
 * exists, what 2 for a toast carrying text), then posts a runnable that reads signupFlag to choose
 * the success or failure path. On success the name and password go into default shared preferences
 * and the login screen opens. The button stays disabled from the start of a request until that
 * runnable runs.
 */
package com.example.coastredwoodtech;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.NetUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//注册类
public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";

    @BindView(R.id.input_name)
    AppCompatEditText _nameText;
    @BindView(R.id.input_mobile)
    AppCompatEditText _mobileText;
    @BindView(R.id.input_password)
    AppCompatEditText _passwordText;
    @BindView(R.id.input_reEnterPassword)
    AppCompatEditText _reEnterPasswordText;
    @BindView(R.id.btn_signup)
    CardView _signupButton;
    @BindView(R.id.link_login)
    AppCompatTextView _loginLink;


    /**
     * Filled by validate() and read later by the request thread and onSignupSuccess, so validate
     * must run before either of them.
     */
    private String name;
    private String mobile;
    private String password;
    private String reEnterPassword;

    /**
     * Written by the request thread and read on the main thread by the completion runnable; reset
     * to false before each request so an earlier success cannot carry over.
     */
    private boolean signupFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ButterKnife.bind(this);

        _signupButton.setOnClickListener(v -> signup());

        _loginLink.setOnClickListener(v -> {
            // Finish the registration screen and return to the Login activity
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.right_out);
        });
    }

    public void signup() {
        Log.d(TAG, "Signup");

        // A zero result stops the sign-up before validation with a toast sent through mHandler,
        // and the button state is left as it was.
        if (NetUtil.isNetworkConnected(getApplicationContext()) == 0) {
            sendMessage(2, "请检查网络连接！");
            return;
        }

        // validate shows its own alert for the first failing field; onSignupFailed only re-enables
        // the button.
        if (!validate()) {
            onSignupFailed();
            return;
        }

        // Disabled so repeated taps cannot start a second request while this one is running.
        _signupButton.setEnabled(false);
        DialogUtil.showLoginDialog(this, "正在创建账号...");
        signupFlag = false;
        // Posted by the request thread when it ends, so the result is decided on the answer and
        // not on a fixed delay.
        Runnable onComplete = () -> {
                    // On complete call either onSignupSuccess or onSignupFailed
                    // depending on success
                    if (signupFlag) {
                        onSignupSuccess();
                    } else {
                        onSignupFailed();
                    }
                    DialogUtil.dismiss();
                };
        // Network I/O runs off the main thread; every UI effect returns through mHandler, either
        // as a message or as the posted onComplete.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            final String url = "http://www.app-server.example:9001/androidsignup";

            //填入数据 username telphone password
            RequestBody requestBody = new FormBody.Builder()
                    .add("username", name)
                    .add("telphone", mobile)
                    .add("password", password)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                int responseCode = response.code();

                // The body is read before the status check, so it is consumed for non-200 answers
                // too.
                String responseData = response.body().string();
                // Only a 200 response whose body is exactly "true" counts as success. "exist" and
                // "error" also raise a toast, and any other body fails with no message. Example: a
                // 200 with body "exist" sends message 1 and leaves signupFlag false, so onComplete
                // then re-enables the button.
                if (responseCode == 200) {
                    if (responseData.equals("exist")) {
                        sendMessage(1, "");
                    } else if (responseData.equals("error")) {
                        sendMessage(2, "请求异常");
                    }
                    signupFlag = responseData.equals("true");
                } else {
                    sendMessage(2, "服务器异常");
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendMessage(2, "网络开了小差,数据请求出错.");
            }
            // Reached after the call succeeds or throws IOException. Because it goes through the
            // same handler as the messages above, it runs after any toast they queued.
            mHandler.post(onComplete);
        }).start();
    }

    void showToast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    void showAlert(String content) {
        View.OnClickListener okListener = v -> DialogUtil.dismiss();
        DialogUtil.showConfirmDialog(this, content, false, okListener);
    }

    /**
     * The text is stored in the bundle under "error"; handleMessage reads it only for what == 2,
     * so the value passed with what 1 is ignored.
     */
    void sendMessage(int what, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("error", value);
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Created with no looper argument while the activity is constructed, so it is bound to the
     * main thread's looper; the request thread reaches the UI only through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 2:
                    String value = bundle.getString("error");
                    showToast(value);
                    break;
                case 1:
                    showToast("此账号已被注册！");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Saves the entered name and password under "user_name" and "password" and opens the login
     * screen; unlike the login link, this path does not finish the activity.
     */
    public void onSignupSuccess() {
        //提交保存到shared preferences
        _signupButton.setEnabled(true);

        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mEditor.putString("user_name", name);
        mEditor.putString("password", password);
        mEditor.apply();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void onSignupFailed() {
        _signupButton.setEnabled(true);
    }

    /**
     * Reads all four fields into the instance fields, then checks them in order and stops at the
     * first failure, so only one alert appears. The name must be 6 to 12 letters, digits or CJK
     * characters ("abc12" fails at five). The password needs a digit and at least one letter, 6 to
     * 12 characters: "abc123" passes, "abcdef" fails for lack of a digit. The phone must be 1
     * followed by exactly ten digits.
     */
    public boolean validate() {
        boolean valid = true;

        name = Objects.requireNonNull(_nameText.getText()).toString();
        mobile = Objects.requireNonNull(_mobileText.getText()).toString();
        password = Objects.requireNonNull(_passwordText.getText()).toString();
        reEnterPassword = Objects.requireNonNull(_reEnterPasswordText.getText()).toString();

        //用户名为6-12位中文英文数字组合
        final String nameRegex = "^[a-z0-9A-Z\\u4e00-\\u9fa5]{6,12}$";
        //密码为6-12位数字英文字符组合
        final String passwordRegex = "^(?=.*\\d)((?=.*[a-z])|(?=.*[A-Z])).{6,12}$";
        //手机号为1开头的11位数字
        final String telRegex = "^1\\d{10}$";
        if (!name.matches(nameRegex)) {
            showAlert("用户名为6-12位中英文数字组合");
            valid = false;
        } else if (!mobile.matches(telRegex)) {
            showAlert("请输入有效手机号");
            valid = false;
        } else if (!password.matches(passwordRegex)) {
            showAlert("密码为6-12位数字英文字符组合");
            valid = false;
        } else if (!reEnterPassword.equals(password)) {
            showAlert("密码不一致");
            valid = false;
        }

        return valid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtil.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }
}
