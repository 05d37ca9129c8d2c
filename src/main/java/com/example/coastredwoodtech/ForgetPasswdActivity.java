/*
 * Resets a password: the user enters a mobile number and a new password twice, which are checked
 * locally and then posted as form fields to a server on a background thread. The thread reports
 * errors through mHandler as toasts and, when done, posts onComplete to that same handler.
 * onComplete then reads forgetPasswdFlag to choose between success and failure. On success, the
 * name the server returned and the new password are saved in the default shared preferences and
 * the login screen opens.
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

public class ForgetPasswdActivity extends AppCompatActivity {

  private static final String TAG = "ForgetPasswdActivity";
  private String mobile;
  private String password;
  private String name;
  /**
   * Written by the request thread and read by onComplete on the main thread; it is reset to false
   * before each request, so a stale success cannot carry over.
   */
  private boolean forgetPasswdFlag = false;

  @BindView(R.id.input_mobile)
  AppCompatEditText _mobileText;
  @BindView(R.id.input_password)
  AppCompatEditText _passwordText;
  @BindView(R.id.input_reEnterPassword)
  AppCompatEditText _reEnterPasswordText;
  @BindView(R.id.btn_change_pwd)
  CardView _changePasswdButton;
  @BindView(R.id.link_login)
  AppCompatTextView _loginLink;

  /**
   * What 1 shows a fixed "number not registered" message; what 2 shows whatever text was put under
   * the "error" key by sendMessage.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Bundle b = msg.getData();
      switch (msg.what) {
        case 1:
          showToast("该手机号未进行注册");
          break;
        case 2:
          String result = b.getString("error");
          showToast(result);
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forget_passwd);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    ButterKnife.bind(this);
    _changePasswdButton.setOnClickListener(v -> change());
    _loginLink.setOnClickListener(v -> {
      Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
      startActivity(intent);
      finish();
      overridePendingTransition(R.anim.push_left_in, R.anim.right_out);
    });
  }

  public void change() {
    Log.d(TAG, "ChangePwd");
    // A result of 0 from NetUtil stops here and shows the message through what 2, without touching
    // the button or showing a dialog.
    if (NetUtil.isNetworkConnected(getApplicationContext()) == 0) {
      sendMessage(2, "请连接wifi或蜂窝");
      return;
    }
    // validate() also fills the mobile and password fields that the request thread reads, so it
    // must run before the thread starts.
    if (!validate()) {
      onChangeFailed();
      return;
    }
    // The button stays disabled until onComplete calls onChangeSuccess or onChangeFailed, which
    // blocks duplicate requests.
    _changePasswdButton.setEnabled(false);
    DialogUtil.showLoginDialog(this, "密码修改中...");
    forgetPasswdFlag = false;
    // Posted by the request thread when it ends, so the result is decided on the answer and not
    // on a fixed delay.
    Runnable onComplete = () -> {
      if (forgetPasswdFlag) {
        onChangeSuccess();
      } else {
        onChangeFailed();
      }
      DialogUtil.dismiss();
    };
    new Thread(() -> {
      OkHttpClient okHttpClient = new OkHttpClient();
      String address = "http://server.example:9001/androidforgetpwd";
      RequestBody body = new FormBody.Builder()
          .add("telphone", mobile)
          .add("password", password)
          .build();
      Request request = new Request.Builder().url(address).post(body).build();
      Call call = okHttpClient.newCall(request);
      try {
        Response response = call.execute();
        int status = response.code();
        String responseData = response.body().string();
        // A 200 reply of "non-existent" gives what 1, "error" gives what 2, and any other text is
        // taken as the user's name and marks success. Any other status gives what 2.
        if (status == 200) {
          if (responseData.equals("non-existent")) {
            //不存在
            sendMessage(1, "");
          } else if (responseData.equals("error")) {
            sendMessage(2, "请求异常");
          } else {
            name = responseData;
            forgetPasswdFlag = true;
          }
        } else {
          sendMessage(2, "服务器异常");
        }
      } catch (IOException e) {
        e.printStackTrace();
        sendMessage(2, "网络开了小差,数据请求出错.");
      }
      // Posted last, so any toast queued above runs first. It is reached after a caught
      // IOException too, so the dialog is always dismissed on that path.
      mHandler.post(onComplete);
    }).start();
  }

  void showAlert(String res) {
    View.OnClickListener okListener = v -> {
      DialogUtil.dismiss();
    };
    // Shown as a confirm dialog whose OK button just dismisses it; validation stops at the first
    // failed rule, so one message is shown at a time.
    DialogUtil.showConfirmDialog(this, res, false, okListener);
  }

  /**
   * Saves the new password in plain preferences together with the server's name, then opens login
   * without finishing this screen.
   */
  public void onChangeSuccess() {
    _changePasswdButton.setEnabled(true);
    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    mEditor.putString("user_name", name);
    mEditor.putString("password", password);
    mEditor.apply();
    Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
  }

  public void onChangeFailed() {
    _changePasswdButton.setEnabled(true);
  }

  public boolean validate() {
    // Never changes from true; each failing rule returns false directly.
    boolean valid = true;

    mobile = Objects.requireNonNull(_mobileText.getText()).toString();
    password = Objects.requireNonNull(_passwordText.getText()).toString();
    String reEnterPassword = Objects.requireNonNull(_reEnterPasswordText.getText()).toString();

    // Needs at least one digit and at least one letter in either case, and 6 to 12 characters of
    // any kind: "abc123" passes, while "123456" and "abcdef" fail.
    String passwdRegex = "^(?=.*\\d)((?=.*[a-z])|(?=.*[A-Z])).{6,12}$";
    // Eleven digits in total, and the first must be 1.
    String telRegex = "^1\\d{10}$";
    //    手机号规则
    if (!mobile.matches(telRegex)) {
      showAlert("请输入有效手机号");
      return false;
    }
    //    密码规则
    if (!password.matches(passwdRegex)) {
      showAlert("密码为6-12位数字英文字符组合");
      return false;
    }
    //    判断密码是否一致
    if (!reEnterPassword.equals(password)) {
      showAlert("密码不一致");
      return false;
    }
    return valid;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes any dialog still showing so it does not outlive the activity.
    DialogUtil.dismiss();
  }

  @Override
  public void onBackPressed() {
    // Back moves the whole task to the background instead of closing this screen.
    moveTaskToBack(true);
  }

  void showToast(String str) {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
  }

  /**
   * 采用Handler做状态回传
   *
   * @param what 1，提示无该用户。2，进行结果处理
   * @param str  处理结果
   */
  void sendMessage(int what, String str) {
    Message msg = new Message();
    Bundle b = new Bundle();
    // The text always goes under "error", even for what 1, where the handler ignores it.
    b.putString("error", str);
    msg.what = what;
    msg.setData(b);
    mHandler.sendMessage(msg);
  }

}
