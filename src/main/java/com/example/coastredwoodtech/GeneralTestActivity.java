/*
 * Debug and test screen for one device. On open it asks for the debug_log setting and mirrors the
 * reply in a switch, and each of five buttons sends a maintenance command through
 * EmptyClient.packMessage after a confirm dialog. Two of the buttons ask the device to upload its
 * log file or local database from fixed device-side paths to a per-device file name under a server
 * directory. Toggling the switch sends the new debug_log value as a SET_SYSTEM_SETTINGS command.
 * The GET_SYSTEM_SETTING receiver is registered in onCreate and removed in onDestroy.
 */
package com.example.coastredwoodtech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.EmptyClient;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralTestActivity extends AppCompatActivity {

    private int _deviceId;

    private LocalBroadcastManager localBroadcastManager;
    private debugSettingBroadcastReceiver debugBR;

    private SwitchCompat debugModeSwitch;
    private AppCompatButton testBT_1, testBT_2, testBT_3, testBT_4, testBT_5;

    /**
     * Device-side source paths and the server target directory. The file name appended to
     * server_root_path carries the device id.
     */
    private String pi_log_local_path = "/home/pi/Desktop/Main Project 2.0/files/log/run_time_log.slog";
    private String pi_database_local_path = "/home/pi/Desktop/Main Project 2.0/files/database/LocalDatabase.db";
    private String server_root_path = "/var/www/newweb/upload/";

    private final List<String> requestString = Collections.singletonList("debug_log");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_test);

        // -1 marks a missing extra, and both showConfirmDialog overloads refuse to open when it is
        // -1.
        _deviceId = getIntent().getIntExtra("deviceId", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Receiver first so the reply to requestSettingData is caught. Views are found before
        // initData attaches listeners.
        initBroadcastReceiver();
        requestSettingData();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyBroadcastReceiver();
    }

    void initView() {
        testBT_1 = findViewById(R.id.test_btn_1);
        testBT_2 = findViewById(R.id.test_btn_2);
        testBT_3 = findViewById(R.id.test_btn_3);
        testBT_4 = findViewById(R.id.test_btn_4);
        testBT_5 = findViewById(R.id.test_btn_5);

        debugModeSwitch = findViewById(R.id.debug_mode_switch);
    }

    void initData() {
        // Also runs when the receiver calls setChecked with a changed state, so a reply can send
        // the same value back, for example {"debug_log":true}.
        debugModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            JSONObject data = new JSONObject();
            try {
                data.put("debug_log", isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
        });

        testBT_1.setOnClickListener(v -> {
            JSONObject data = new JSONObject();
            try {
                data.put("local_path", pi_log_local_path);
                // For device 12 this gives /var/www/newweb/upload/设备_12_run_time_log.slog.
                data.put("server_path", server_root_path + "设备_" + _deviceId + "_run_time_log.slog");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showConfirmDialog(_deviceId, CmdContent.PI_UPLOAD_FILE, "上传日志", data);
        });

        testBT_2.setOnClickListener(v -> {
            JSONObject data = new JSONObject();
            try {
                data.put("local_path", pi_database_local_path);
                data.put("server_path", server_root_path + "设备_" + _deviceId + "_LocalDatabase.db");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showConfirmDialog(_deviceId, CmdContent.PI_UPLOAD_FILE, "上传数据库", data);
        });

        testBT_3.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.PLANT_ONLINE_BY_HANDLE, "植物强制上线");
        });

        testBT_4.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.ALL_PLANT_ONLINE, "未录入植物上线");
        });

        testBT_5.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.UPDATE_DATABASE, "更新数据库");
        });
    }

    void initBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        debugBR = new debugSettingBroadcastReceiver();

        IntentFilter intentFilter = debugBR.getReceiverIntentFilter("GET_SYSTEM_SETTING");
        localBroadcastManager.registerReceiver(debugBR, intentFilter);
    }

    void destroyBroadcastReceiver() {
        localBroadcastManager.unregisterReceiver(debugBR);
    }

    void requestSettingData() {
        JSONArray array = new JSONArray(requestString);
        EmptyClient.packMessage(_deviceId, CmdContent.GET_SYSTEM_SETTING, array);
    }

    void showConfirmDialog(int deviceId, int cmd, String content, JSONObject data) {
        // Checks the field rather than the deviceId argument. Every caller passes the field, so
        // the two agree.
        if (_deviceId == -1) {
            Toast.makeText(this, "设备号异常", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("请确认执行操作！");

        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", (dialogInterface, which) -> {
            // Only success is reported; a false return dismisses the dialog without a toast.
            if (EmptyClient.packMessage(deviceId, cmd, data))
                Toast.makeText(this, content + "发送成功", Toast.LENGTH_SHORT).show();

            dialogInterface.dismiss();
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });
        dialog.show();
    }

    /**
     * Same flow for commands with no payload, which send an empty string as data.
     */
    void showConfirmDialog(int deviceId, int cmd, String content) {
        if (_deviceId == -1) {
            Toast.makeText(this, "设备号异常", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("请确认执行操作！");

        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", (dialogInterface, which) -> {
            if (EmptyClient.packMessage(deviceId, cmd, ""))
                Toast.makeText(this, content + "发送成功", Toast.LENGTH_SHORT).show();

            dialogInterface.dismiss();
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });
        dialog.show();
    }

    class debugSettingBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The null check stops a reply without debug_log from unchecking the switch, since
            // getBoolean defaults to false.
            if (bundle.get("debug_log") != null) {
                boolean enable = bundle.getBoolean("debug_log");
                debugModeSwitch.setChecked(enable);
            }
        }
    }
}
