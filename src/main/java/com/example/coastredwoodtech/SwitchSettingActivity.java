package com.example.coastredwoodtech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.EmptyClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Objects;

/**
 * 只有一个开关的设备设置页面：打开时用命令41读取 key，开关变化时用命令40写入 {key: 开关}
 */
public abstract class SwitchSettingActivity extends MyApplication {
    private final int layoutId;
    private final int switchId;
    private final String key;
    private int _deviceId;
    private SwitchCompat switchView;
    //正在显示设备返回的状态，此时不回发命令40
    private boolean fromDevice;
    private LocalBroadcastManager localBroadcastManager;
    private SettingBroadcastReceiver settingBR;

    SwitchSettingActivity(int layoutId, int switchId, String key) {
        this.layoutId = layoutId;
        this.switchId = switchId;
        this.key = key;
    }

    class SettingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // 只处理本设备、且带有该 key 的回复
            if (bundle != null && bundle.getInt("device_id", -1) == _deviceId && bundle.get(key) != null) {
                fromDevice = true;
                switchView.setChecked(bundle.getBoolean(key));
                fromDevice = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        _deviceId = getIntent().getIntExtra("deviceId", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        switchView = findViewById(switchId);
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (fromDevice) {
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put(key, isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
        });

        // 先注册广播再请求，避免漏掉回复
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        settingBR = new SettingBroadcastReceiver();
        localBroadcastManager.registerReceiver(settingBR,
                new IntentFilter("com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING"));
        EmptyClient.packMessage(_deviceId, CmdContent.GET_SYSTEM_SETTING, new JSONArray(Collections.singletonList(key)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(settingBR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
