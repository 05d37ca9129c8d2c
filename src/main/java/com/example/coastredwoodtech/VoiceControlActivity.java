/*
 * Screen for one device's audio settings. It reads the device id from the launching intent,
 * registers a local broadcast receiver, then sends EmptyClient.packMessage a GET_SYSTEM_SETTING
 * command naming audio_enable and audio_volume. Replies that arrive as a local broadcast update
 * the switch and the seek bar. The switch, the seek bar and the clear button each send a
 * SET_SYSTEM_SETTINGS message holding a single JSON key. The two time rows share one
 * hour-and-minute picker, and selectType records which row opened it so the callback writes to the
 * right text view.
 */
package com.example.coastredwoodtech;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.EmptyClient;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceControlActivity extends MyApplication {
    private final String TAG = VoiceControlActivity.class.getSimpleName();
    private Context mContext;
    /**
     * 0 when the start-time row opened the picker and 1 for the stop-time row; the shared picker
     * callback reads it to choose the text view.
     */
    private int selectType;
    private SwitchCompat switchView;
    private AppCompatSeekBar seekBar;

    /**
     * Comes from the "deviceId" intent extra and is -1 when that extra is missing; every send in
     * the listeners below is skipped in that case.
     */
    private int _deviceId;
    private ConstraintLayout timeStartView, timeStopView, clearBtn;
    private AppCompatTextView timeStartTV, timeStopTV, volumeTV;
    private LocalBroadcastManager localBroadcastManager;
    private settingBroadcastReceiver settingBR;
    /**
     * Setting names sent with the GET request; the receiver reads the reply Bundle under these
     * same keys.
     */
    private final List<String> requestString = Arrays.asList("audio_enable", "audio_volume");
    private WebSocketClient webSocket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control);
        this.getWindow().setBackgroundDrawable(null);
        _deviceId = getIntent().getIntExtra("deviceId", -1);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The receiver is registered before the request goes out, so a broadcast on the
        // GET_SYSTEM_SETTING action can be caught; onDestroy unregisters it.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    void initBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(VoiceControlActivity.this);
        settingBR = new settingBroadcastReceiver();
        // With the prefix added below, this filter matches
        // com.coastredwoodtech.localbroadcast.GET_SYSTEM_SETTING, the same action string
        // BroadcastUtil.sendLocalBroadcast builds for that name.
        IntentFilter intentFilter = settingBR.getReceiverIntentFilter("GET_SYSTEM_SETTING");
        localBroadcastManager.registerReceiver(settingBR, intentFilter);
    }

    void destroyBroadcastReceiver() {
        localBroadcastManager.unregisterReceiver(settingBR);
    }

    void requestSettingData() {
        JSONArray array = new JSONArray(requestString);
        EmptyClient.packMessage(_deviceId, CmdContent.GET_SYSTEM_SETTING, array);
    }

    class settingBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // -1 marks a missing volume, so the seek bar moves only when the reply carries a
            // value.
            int volume = bundle.getInt("audio_volume", -1);
            if (volume != -1) {
                initVoiceVolume(volume);
            }
            // get() is checked first because getBoolean returns false for a missing key, and that
            // could not be told apart from a real false.
            if (bundle.get("audio_enable") != null) {
                boolean enable = bundle.getBoolean("audio_enable");
                initVoiceSwitch(enable);
            }
        }
    }

    void initView() {
        mContext = VoiceControlActivity.this.getContext();
        timeStartView = findViewById(R.id.voice_control_content_1);
        timeStopView = findViewById(R.id.voice_control_content_2);
        timeStartTV = findViewById(R.id.voice_control_start_time_text);
        timeStopTV = findViewById(R.id.voice_control_stop_time_text);
        switchView = findViewById(R.id.voice_switch);
        seekBar = findViewById(R.id.volume_value);
        volumeTV = findViewById(R.id.volume_text);
        clearBtn = findViewById(R.id.voice_control_content_5);
    }

    void initData() {
        seekBar.setProgress(0);
        volumeTV.setText(String.format("%d", seekBar.getProgress()));
        // One picker serves both time rows, and the callback formats the chosen time with getTime.
        // The setType flags are year, month, day, hour, minute and second, so only the hour and
        // minute columns are shown.
        TimePickerView pvTime = new TimePickerBuilder(VoiceControlActivity.this, (date, v) -> {
            if (selectType == 0) {
                timeStartTV.setText(getTime(date));
            } else if (selectType == 1) {
                timeStopTV.setText(getTime(date));
            }
        }).setType(new boolean[]{false, false, false, true, true, false})
                .isDialog(true)
                .build();

        // In dialog mode the picker content is stretched to full width with no side margins, and
        // both the content and the window are pinned to the bottom of the screen.
        Dialog mDialog = pvTime.getDialog();
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_scale_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom, 底部显示
            }
        }

        timeStartView.setOnClickListener(view -> {
            // selectType must be set before show(), because the callback reads it when a time is
            // picked.
            selectType = 0;
            pvTime.show();
        });

        timeStopView.setOnClickListener(view -> {
            selectType = 1;
            pvTime.show();
        });

        // Each toggle sends only the audio_enable key with the new checked state.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (_deviceId != -1) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("audio_enable", true);
                        EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                if (_deviceId != -1) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("audio_enable", false);
                        EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Progress changes from the user or from initVoiceVolume only update the number label. The
        // volume command goes out once in onStopTrackingTouch, so a drag sends one message with
        // its final value.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setProgress(progress);
                volumeTV.setText(String.format("%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (_deviceId != -1) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("audio_volume", seekBar.getProgress());
                        EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        clearBtn.setOnClickListener(v -> {
            if (_deviceId != -1) {
                JSONObject data = new JSONObject();
                try {
                    data.put("clear_cache", 0);
                    EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
                    // Reaching this toast only means no JSONException was thrown while building
                    // and passing the payload; it does not confirm that the device received the
                    // command.
                    Toast.makeText(mContext, "命令发送成功", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "命令发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses a 24-hour pattern and drops the date, so a Date at 14:05 gives "14:05".
     */
    private String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }

    /**
     * Called from the receiver to show the enable state the device reported.
     */
    private void initVoiceSwitch(boolean enable) {
        switchView.setChecked(enable);
    }

    /**
     * Called from the receiver; the progress listener then copies the value into the label.
     */
    private void initVoiceVolume(int volume) {
        seekBar.setProgress(volume);
    }
}
