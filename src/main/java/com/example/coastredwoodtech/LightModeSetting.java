/*
 * Lets the user build and send a light-effect configuration for one device, whose id arrives in
 * the "deviceId" intent extra. On creation it registers a local broadcast receiver for settings
 * replies, then asks for the "light_effect" setting through EmptyClient, and a reply updates the
 * mode label. The pickers, seek bars and switch write their choices into the light-setting fields.
 * The confirm row packs those fields into nested JSON and sends it only after the user accepts a
 * confirmation dialog. The reset row sends a reset flag through the same dialog.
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
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.example.coastredwoodtech.bean.CardBean;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightModeSetting extends MyApplication {

    private ConstraintLayout modeSelectView, directionSelectView, confirmView, resetLightView;
    private AppCompatTextView lightModeTV, directionTV, waveHeightTV, waveSpeedTV, peakSpeedTV;
    private SharedPreferences mSharedPreferences;
    private LocalBroadcastManager localBroadcastManager;
    private settingBroadcastReceiver settingBR;
    private SwitchCompat reverseSwitch;
    private AppCompatSeekBar waveHeightBar, waveSpeedBar, peakSpeedBar;
    private OptionsPickerView modeSelectPV, directionSelectPV;
    /**
     * Backing list for the mode picker; the picker hands back a position, which indexes into this
     * list.
     */
    private List<CardBean> models = new ArrayList<>();
    private List<CardBean> directions = new ArrayList<>();
    private int _deviceId;
    /**
     * Direction labels in wheel order; a label's position (0 to 3) is the number sent as
     * "direction", not the label text.
     */
    private String directionString[] = {"从左到右", "从下到上", "左下到右上", "左上到右下"};
    // light setting
    private boolean reverse = false;
    /**
     * Used as the JSON key that wraps the mode parameters; nothing in this class reassigns it,
     * because the mode picker callback only changes the label.
     */
    private String mode = "Wave";
    /**
     * The values below are what confirm sends if the user never touches the matching control:
     * direction 0, zero height and speeds, not reversed.
     */
    private int directionValue = 0;
    private int waveHeight = 0;
    private int waveSpeed = 0;
    private int peakSpeed = 0;
    /**
     * One-key list that requestSettingData turns into the JSON array ["light_effect"] for the GET
     * request.
     */
    private final List<String> requestString = Collections.singletonList("light_effect");


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if (msg.what == 41) {
                if (bundle.get("light_effect") != null) {
                    bundle.getString("light_effect");
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_mode_setting);
        getWindow().setBackgroundDrawable(null);

        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing; the id is passed unchanged into every
        // message this screen sends.
        _deviceId = intent.getIntExtra("deviceId", -1);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPreferences.getString("", "");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so the action bar is expected to be
        // present here.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The receiver is registered before the request goes out, so it is already listening when
        // the reply is broadcast.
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

    void initBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        settingBR = new settingBroadcastReceiver();
        // Subscribes to the prefixed action built by getReceiverIntentFilter for the
        // GET_SYSTEM_SETTING reply.
        IntentFilter intentFilter = settingBR.getReceiverIntentFilter("GET_SYSTEM_SETTING");
        localBroadcastManager.registerReceiver(settingBR, intentFilter);
    }

    void destroyBroadcastReceiver() {
        // Pairs with initBroadcastReceiver; without it the manager would keep delivering replies
        // to a destroyed activity.
        localBroadcastManager.unregisterReceiver(settingBR);
    }

    void requestSettingData() {
        JSONArray array = new JSONArray(requestString);

        // The boolean result of packMessage is not checked here, so a failed request gives the
        // user no feedback.
        EmptyClient.packMessage(_deviceId, CmdContent.GET_SYSTEM_SETTING, array);
    }


    /**
     * Must run before initData, because every listener set up there dereferences these view
     * fields.
     */
    void initView() {
        lightModeTV = findViewById(R.id.light_mode_text);
        directionTV = findViewById(R.id.direction_text);
        waveHeightTV = findViewById(R.id.wave_height_text);
        waveSpeedTV = findViewById(R.id.wave_speed_text);
        peakSpeedTV = findViewById(R.id.peak_speed_text);
        reverseSwitch = findViewById(R.id.reverse_direction_switch);
        waveHeightBar = findViewById(R.id.wave_height_bar);
        waveSpeedBar = findViewById(R.id.wave_speed_bar);
        peakSpeedBar = findViewById(R.id.peak_speed_bar);
        modeSelectView = findViewById(R.id.light_setting_content_1);
        directionSelectView = findViewById(R.id.light_setting_content_3);
        confirmView = findViewById(R.id.light_setting_content_8);
        resetLightView = findViewById(R.id.light_setting_content_7);
    }

    void initData() {
        // The pickers are built before the click listeners are attached, although the listeners
        // still null-check them.
        initModeSelectView();
        initDirectionSelectView();

        modeSelectView.setOnClickListener(
                v -> {
                    if (modeSelectPV != null) {
                        modeSelectPV.show();
                    }
                }
        );


        directionSelectView.setOnClickListener(
                v -> {
                    if (directionSelectPV != null) {
                        directionSelectPV.show();
                    }
                }
        );

        waveHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setProgress(progress);
                // The label follows the thumb live, while the field is committed only when the
                // touch is released. For example, dragging to 37 shows "37" at once, and
                // waveHeight becomes 37 on release.
                waveHeightTV.setText(String.format("%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A progress change that does not come from a touch release never reaches this
                // field.
                waveHeight = seekBar.getProgress();
            }
        });

        waveSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setProgress(progress);
                waveSpeedTV.setText(String.format("%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                waveSpeed = seekBar.getProgress();
            }
        });

        peakSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setProgress(progress);
                peakSpeedTV.setText(String.format("%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                peakSpeed = seekBar.getProgress();
            }
        });

        reverseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only recorded here; the value is sent on confirm as "reverse".
            reverse = isChecked;
        });

        // Builds {"light_effect": {mode: {...}}}. For example, direction 2, height 37, peak speed
        // 0, wave speed 10 and reverse on produce
        // {"light_effect":{"Wave":{"direction":2,"height":37,"peak_speed":0,"wave_speed":10,"reverse":true}}}.
        confirmView.setOnClickListener(v -> {
            JSONObject modeParam = new JSONObject();
            JSONObject lightMode = new JSONObject();
            JSONObject data = new JSONObject();

            try {
                modeParam.put("direction", directionValue);
                modeParam.put("height", waveHeight);
                modeParam.put("peak_speed", peakSpeed);
                modeParam.put("wave_speed", waveSpeed);
                modeParam.put("reverse", reverse);
                lightMode.put(mode, modeParam);
                data.put("light_effect", lightMode);

                // Nothing is sent until the user accepts the dialog; the toast text is shown only
                // if sending reports success.
                showConfirmDialog(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data,"命令已执行.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        resetLightView.setOnClickListener(v -> {
            JSONObject data = new JSONObject();
            try {
                // The reset command is the single-field object {"reset_light": true}, sent through
                // the same confirmation flow.
                data.put("reset_light", true);
                showConfirmDialog(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data,"已重置灯光效果.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    void initModeSelectView() {
        // The mode picker has a single entry, so options1 in its callback can only be 0.
        models.add(new CardBean(0, "海浪"));

        modeSelectPV = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            String tx = models.get(options1).getPickerViewText();
            lightModeTV.setText(tx);
        }).setLayoutRes(R.layout.light_mode_select_layout, v -> {
            final AppCompatTextView tvSubmit = v.findViewById(R.id.tv_finish);
            final AppCompatImageView ivCancel = v.findViewById(R.id.iv_cancel);
            tvSubmit.setOnClickListener(v1 -> {
                // returnData fires the select callback with the wheel's current position before
                // the dialog closes. The cancel icon only dismisses, so the callback does not run.
                modeSelectPV.returnData();
                modeSelectPV.dismiss();
            });
            ivCancel.setOnClickListener(v2 -> modeSelectPV.dismiss());
        }).isDialog(true).setOutSideCancelable(true).build();

        modeSelectPV.setPicker(models);

    }

    void initDirectionSelectView() {
        // The ids 0 to 3 match the positions in directionString, so the selected index and the id
        // agree.
        directions.add(new CardBean(0, directionString[0]));
        directions.add(new CardBean(1, directionString[1]));
        directions.add(new CardBean(2, directionString[2]));
        directions.add(new CardBean(3, directionString[3]));

        directionSelectPV = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            String tx = directions.get(options1).getPickerViewText();
            // Stores the wheel index as the value sent on confirm; picking the third entry sends
            // direction 2.
            directionValue = options1;
            directionTV.setText(tx);
        }).setLayoutRes(R.layout.light_mode_select_layout, v -> {
            final AppCompatTextView tvSubmit = v.findViewById(R.id.tv_finish);
            final AppCompatImageView ivCancel = v.findViewById(R.id.iv_cancel);
            tvSubmit.setOnClickListener(v1 -> {
                directionSelectPV.returnData();
                directionSelectPV.dismiss();
            });
            ivCancel.setOnClickListener(v2 -> directionSelectPV.dismiss());
        }).isDialog(true).setOutSideCancelable(true).build();

        directionSelectPV.setPicker(directions);

    }

    /**
     * Wraps sending in a confirmation dialog: the OK listener sends data for the given device and
     * command, toasts content only when packMessage returns true, and dismisses the dialog either
     * way.
     */
    void showConfirmDialog(int deviceId, int cmd, Object data, String content) {
        View.OnClickListener okListener = v -> {
            if (EmptyClient.packMessage(deviceId, cmd, data)) {
                Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
            }
            DialogUtil.dismiss();
        };
        DialogUtil.showConfirmDialog(this, null, okListener, null);
    }

    /**
     * Receives the settings reply broadcast; getReceiverIntentFilter builds its action by
     * appending the given name to a fixed local-broadcast prefix.
     */
    class settingBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.get("light_effect") != null) {
                bundle.getString("light_effect");
                // Any non-null "light_effect" extra sets the label to the single mode entry's
                // text, whatever the value is.
                lightModeTV.setText("海浪");
            }
        }
    }
}
