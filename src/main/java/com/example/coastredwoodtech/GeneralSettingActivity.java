/*
 * Device settings screen. On open it asks the device for its power-saving setting and shows the
 * device name stored in the local database. Each option row becomes a command sent through
 * EmptyClient.packMessage after a confirm dialog. Replies come back as local broadcasts: a setting
 * reply updates the switch, a message reply is shown as a toast, and for the software update a
 * per-command receiver waits for a receipt matching the message id it took from
 * CmdContent.STORAGE_QUEUE. That id sits in USED_QUEUE until the receipt arrives, the dialog is
 * cancelled or the screen is destroyed, and then it is put back. Root-only rows are hidden unless
 * the root_user preference is true.
 */
package com.example.coastredwoodtech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.objectBean.Device;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettingActivity extends MyApplication {

    private final String TAG = GeneralSettingActivity.class.getSimpleName();
    /**
     * Holds -1 when the launching intent has no deviceId extra. It is used as is in every command
     * and in the database lookup.
     */
    private int _deviceId;

    private LocalBroadcastManager localBroadcastManager;
    private SettingBroadcastReceiver settingBR;
    private MessageBroadcastReceiver messageBR;
    private SharedPreferences mSharedPreferences;

    private Context mContext;

    private ConstraintLayout updateSoftWareBtn, restartProgramBtn, rebootDeviceBtn, reCheckPlantList, reCheckModuleList,
                reCheckModuleForce, updateHardWareBtn, reCheckModuleListByHardware, deviceNameView;
    private SwitchCompat powerSaveSwitch;
    private AppCompatTextView deviceNameTV;

    /**
     * Keys asked for by requestSettingData. Only power_saving is read back, by
     * SettingBroadcastReceiver.
     */
    private final List<String> requestString = Collections.singletonList("power_saving");
    // Receivers still waiting for their receipt; released on cancel and at destroy.
    private final List<MessageBasedBroadcastReceiver> pendingReceipts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);
        getWindow().setBackgroundDrawable(null);

        _deviceId = getIntent().getIntExtra("deviceId", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference counts as non-root, so the admin rows are hidden by default.
        boolean isRootUser = mSharedPreferences.getBoolean("root_user", false);

        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Order matters here. Receivers are registered before the request goes out, and initView
        // must run before initData and hideRootView, which both use the views it finds.
        initBroadcastReceiver();
        requestSettingData();
        initView();
        initData();

        // The switch stays hidden whatever the reply says, but SettingBroadcastReceiver still sets
        // its checked state.
        powerSaveSwitch.setVisibility(View.GONE);
        if (!isRootUser)
            hideRootView();
    }

    void initBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        settingBR = new SettingBroadcastReceiver();
        messageBR = new MessageBroadcastReceiver();

        IntentFilter messageFilter = messageBR.getReceiverIntentFilter("MESSAGE");
        IntentFilter settingFilter = settingBR.getReceiverIntentFilter("GET_SYSTEM_SETTING");

        localBroadcastManager.registerReceiver(settingBR, settingFilter);
        localBroadcastManager.registerReceiver(messageBR, messageFilter);
    }

    void destroyBroadcastReceiver() {
        localBroadcastManager.unregisterReceiver(settingBR);
        localBroadcastManager.unregisterReceiver(messageBR);

    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "GeneralSettingActivity onDestroy");
        super.onDestroy();
        destroyBroadcastReceiver();
        // Iterates over a copy because release ends in unregister, which removes the receiver from
        // pendingReceipts. Walking the live list would throw ConcurrentModificationException.
        for (MessageBasedBroadcastReceiver receipt : new ArrayList<>(pendingReceipts)) receipt.release();
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity", "GeneralSettingActivity onResume");
        super.onResume();
    }

    void requestSettingData() {
        // Sends the key list as a JSON array, here ["power_saving"]. The answer arrives later on
        // the GET_SYSTEM_SETTING broadcast.
        JSONArray array = new JSONArray(requestString);
        EmptyClient.packMessage(_deviceId, CmdContent.GET_SYSTEM_SETTING, array);
    }

    void initView() {

        mContext = getContext();

        updateSoftWareBtn = findViewById(R.id.general_setting_content_3);
        restartProgramBtn = findViewById(R.id.general_setting_content_4);
        rebootDeviceBtn = findViewById(R.id.general_setting_content_5);
        reCheckPlantList = findViewById(R.id.general_setting_content_6);
        reCheckModuleList = findViewById(R.id.general_setting_content_7);
        updateHardWareBtn = findViewById(R.id.general_setting_content_8);
        reCheckModuleListByHardware = findViewById(R.id.general_setting_content_9);
        reCheckModuleForce = findViewById(R.id.general_setting_content_10);

        deviceNameTV = findViewById(R.id.general_setting_device_name);
        deviceNameView = findViewById(R.id.general_setting_content_1);
        powerSaveSwitch = findViewById(R.id.power_saving_switch);
    }

    void hideRootView() {
        updateSoftWareBtn.setVisibility(View.GONE);
        restartProgramBtn.setVisibility(View.GONE);
        rebootDeviceBtn.setVisibility(View.GONE);
        reCheckPlantList.setVisibility(View.GONE);
        reCheckModuleList.setVisibility(View.GONE);
        reCheckModuleForce.setVisibility(View.GONE);
        updateHardWareBtn.setVisibility(View.GONE);
        reCheckModuleListByHardware.setVisibility(View.GONE);
    }

    /**
     * Confirm dialog for commands that carry no message id. Nothing is sent until OK, and the
     * toast reports the boolean that packMessage returns. Cancel is passed as null, so no cleanup
     * runs on that path.
     */
    void showConfirmDialog(int deviceId, int cmd, Object data, String content) {
        View.OnClickListener okListener = v -> {
            if (EmptyClient.packMessage(deviceId, cmd, data))
                Toast.makeText(mContext, String.format("%s，命令发送成功", content), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, String.format("%s，命令发送失败", content), Toast.LENGTH_SHORT).show();
            DialogUtil.dismiss();
        };

        DialogUtil.showConfirmDialog(this, null, okListener, null);
    }

    /**
     * Variant for commands that expect a receipt. mid is packed into the message so the receipt
     * can be matched, and cancelling releases the receiver waiting on that mid.
     */
    void showConfirmDialog(int deviceId, int cmd, int mid, Object data, String content) {
        View.OnClickListener okListener = v -> {
            if (EmptyClient.packMessage(deviceId, cmd, mid, data))
                Toast.makeText(mContext, String.format("%s，命令发送成功", content), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, String.format("%s，命令发送失败", content), Toast.LENGTH_SHORT).show();
            DialogUtil.dismiss();
        };
        // Cancelled, nothing is sent: the receipt for mid is no longer awaited.
        View.OnClickListener cancelListener = v -> {
            // Iterates over a copy again, because release removes entries from pendingReceipts.
            for (MessageBasedBroadcastReceiver receipt : new ArrayList<>(pendingReceipts)) {
                if (receipt.mid == mid) receipt.release();
            }
            DialogUtil.dismiss();
        };

        DialogUtil.showConfirmDialog(this, null, okListener, cancelListener);
    }

    /**
     * The receiver stays registered until its first receipt arrives, the dialog is cancelled or
     * the screen is destroyed.
     */
    void registerMessageBasedBroadcast(LocalBroadcastManager lbm, int mid) {
        // the receiver registers itself in its constructor
        pendingReceipts.add(new MessageBasedBroadcastReceiver(lbm, mid));
    }

    void initData() {

        // The name shown comes from the local database row for _deviceId, not from the device.
        DBDevice device = DBDevice.findDeviceById(_deviceId);

        deviceNameTV.setText(device.getDeviceName());

        updateSoftWareBtn.setOnClickListener(v -> {
            // Takes a free id and marks it used before anything is sent; for example, id 7 leaves
            // STORAGE_QUEUE and enters USED_QUEUE. The receiver for 7 is registered before the
            // dialog opens, so a fast receipt is not missed.
            int mid = (int) CmdContent.STORAGE_QUEUE.get();
            CmdContent.USED_QUEUE.put(mid);

            registerMessageBasedBroadcast(localBroadcastManager, mid);
            showConfirmDialog(_deviceId, CmdContent.NMT_UPDATE_SOFTWARE, mid, "", "更新程序");
        });

        restartProgramBtn.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_RESTART_PROGRAM, "", "重启程序");
        });

        rebootDeviceBtn.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_REBOOT, "", "设备重启");
        });

        reCheckPlantList.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_RECHECK_PLANT_LIST, "", "检查植物列表");
        });

        reCheckModuleList.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.RECHECK_MODULE_LIST, "", "检查模块列表");
        });

        reCheckModuleListByHardware.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_RECHECK_MODULE_LIST, "", "检查模块列表（底层）");
        });

        reCheckModuleForce.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_UPDATE_MODULES_FORCE, "", "检查模块列表（强制）");
        });

        updateHardWareBtn.setOnClickListener(v -> {
            showConfirmDialog(_deviceId, CmdContent.NMT_UPDATE_HARDWARE, "", "底层固件升级");
        });

        deviceNameView.setOnClickListener(v -> {
            String oldName = deviceNameTV.getText().toString();
            View editorView = LayoutInflater.from(this).inflate(R.layout.editor_text, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setView(editorView);

            AppCompatEditText editText = editorView.findViewById(R.id.ev_message);
            AppCompatTextView errorText = editorView.findViewById(R.id.tv_error);
            editText.setText(oldName);
            errorText.setText("用户名格式不正确");
            errorText.setVisibility(View.GONE);

            builder.setPositiveButton("确定", (dialog, which) -> {
                String newName = Objects.requireNonNull(editText.getText()).toString();
                // Three cases. An empty name sets the error text, an unchanged name only
                // dismisses, and any other name updates the label and sends ALTER_DEVICE_NAME.
                if (newName.equals(""))
                {
                    errorText.setText("输入用户名不正确，请重新输入");
                    errorText.setVisibility(View.VISIBLE);
                } else if (newName.equals(oldName)) {
                    dialog.dismiss();
                } else {
                    // The label changes before sending, so it shows the new name even if
                    // packMessage returns false.
                    deviceNameTV.setText(newName);
                    Device item = new Device(_deviceId);
                    item.setDeviceName(newName);

                    // Unix seconds: for example, 1,700,000,000,000 ms becomes 1,700,000,000, which
                    // fits in an int.
                    int update_time = (int) (new Date().getTime() / 1000);
                    item.setUpdateTime(update_time);

                    JSONObject data = new JSONObject();
                    try {
                        data.put("device_name", newName);
                        data.put("update_time", update_time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (EmptyClient.packMessage(_deviceId, CmdContent.ALTER_DEVICE_NAME, data))
                        Toast.makeText(mContext, "修改命令发送成功", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mContext, "修设备名失败", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();

        });

        // Fires on user taps and on any setChecked call that changes the state, including the one
        // in SettingBroadcastReceiver. Each time it sends a SET_SYSTEM_SETTINGS message such as
        // {"power_saving":true}.
        powerSaveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            JSONObject data = new JSONObject();
            try {
                data.put("power_saving", isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles replies to requestSettingData on the action
     * com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING.
     */
    class SettingBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // getBoolean returns false for a missing key, so the null check stops a reply without
            // power_saving from turning the switch off.
            if (bundle.get("power_saving") != null) {
                boolean enable = bundle.getBoolean("power_saving");
                powerSaveSwitch.setChecked(enable);
            }
        }
    }

    /**
     * Shows the message extra of every MESSAGE broadcast as a toast.
     */
    class MessageBroadcastReceiver extends BroadcastReceiver {
        //返回BroadcastReceiver的IntentFilter
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Waits for one receipt on the action com.coastredwoodtech.messagereceipt.<mid>, for example
     * com.coastredwoodtech.messagereceipt.7 for mid 7. It is responsible for returning that id to
     * STORAGE_QUEUE.
     */
    class MessageBasedBroadcastReceiver extends BroadcastReceiver {
        private int mid;
        private LocalBroadcastManager localBroadcastManager;

        public MessageBasedBroadcastReceiver(LocalBroadcastManager localBroadcastManager, int mid) {
            this.mid = mid;
            this.localBroadcastManager = localBroadcastManager;
            register();
        }

        public void register() {
            localBroadcastManager.registerReceiver(this,getReceiverIntentFilter());
        }

        public void unregister() {
            localBroadcastManager.unregisterReceiver(this);
            // Keeps pendingReceipts in step with what is registered. The receipt, cancel and
            // destroy paths all end here.
            pendingReceipts.remove(this);
        }

        // No receipt is awaited any more: the id goes back to the free pool.
        public void release() {
            // Takes the id out of USED_QUEUE before putting it back in STORAGE_QUEUE, the same
            // order onReceive uses.
            CmdContent.USED_QUEUE.remove(mid);
            CmdContent.STORAGE_QUEUE.put(mid);
            unregister();
        }

        public IntentFilter getReceiverIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.messagereceipt.%d", mid));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            Toast.makeText(getApplicationContext(), String.format("我收到消息了，mid是%d", mid), Toast.LENGTH_SHORT).show();

            // Returns the id the same way release does, done inline before unregister.
            CmdContent.USED_QUEUE.remove(mid);
            CmdContent.STORAGE_QUEUE.put(mid);

            // Peeks only for logging; an empty USED_QUEUE is logged as -1.
            int usedPeek = CmdContent.USED_QUEUE.QueuePeek() == null ? -1 : (int) CmdContent.USED_QUEUE.QueuePeek();
            int storageLast = (int) CmdContent.STORAGE_QUEUE.getLast();

            Log.d(TAG, String.format("USED_QUEUE:%d", usedPeek));
            Log.d(TAG, String.format("STORAGE_QUEUE Last:%d", storageLast));

            // One receipt per registration. After this, later receipts for the same mid are no
            // longer delivered here.
            unregister();
        }
    }
}
