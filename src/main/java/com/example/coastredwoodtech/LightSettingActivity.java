/*
 * Device light settings screen with an on/off switch, start and stop time pickers, a mode picker,
 * a row that opens LightModeSetting for the same device, and a reset row. On creation it registers
 * a local broadcast receiver, then requests "light_enable" through EmptyClient, and the reply sets
 * the switch. Switch changes are sent at once as a SET command, while reset goes through a
 * confirmation dialog. One time picker is shared by both time rows, and selectType records which
 * row opened it so the picked time is written to the right label.
 */
package com.example.coastredwoodtech;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.example.coastredwoodtech.bean.CardBean;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightSettingActivity extends MyApplication {
    private final String TAG = "LightControlActivity";
    /**
     * Dialog owned by pvTime; it is kept so its window can be moved to the bottom of the screen.
     */
    private Dialog timeDialog;
    private ConstraintLayout timeStartView, timeStopView, lightModeView, resetLightView;
    private SwitchCompat switchView;
    private AppCompatTextView timeStartTV, timeStopTV, lightModeTV;
    private TimePickerView pvTime;

    private Context mContext;
    private OptionsPickerView modeSelectView;
    private List<CardBean> cardItem = new ArrayList<>();
    /**
     * Selects which time label the shared picker writes to: 0 is start and 1 is stop.
     */
    private int selectType;
    private int _deviceId;
    private LocalBroadcastManager localBroadcastManager;
    private SettingBroadcastReceiver settingBR;

    /**
     * Turned into the JSON array ["light_enable"] for the GET request.
     */
    private final List<String> requestString = Collections.singletonList("light_enable");

    class SettingBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter getReceiverIntentFilter(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", action));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Checks for presence first, since getBoolean returns false for a missing key and
            // would otherwise switch the light off in the UI.
            if (bundle.get("light_enable") != null) {
                boolean enable = bundle.getBoolean("light_enable");
                // setChecked fires the listener attached in initData when the state changes, so a
                // reply that differs from the switch is sent back as a SET command.
                switchView.setChecked(enable);
            }
        }
    }

    /**
     * Handles messages whose what is 41 the same way the receiver handles broadcasts, by setting
     * the switch from "light_enable".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if (msg.what == 41) {
                if (bundle.get("light_enable") != null) {
                    boolean enable = bundle.getBoolean("light_enable");
                    switchView.setChecked(enable);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_setting);
        getWindow().setBackgroundDrawable(null);

        Intent intent = getIntent();
        // Defaults to -1 when no id is supplied; the same id is forwarded to LightModeSetting.
        _deviceId = intent.getIntExtra("deviceId", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Registered before the request so that the receiver exists when the reply arrives.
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
        settingBR = new SettingBroadcastReceiver();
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

    void initView() {
        mContext = this.getContext();
        timeStartView = findViewById(R.id.light_setting_content_2);
        timeStopView = findViewById(R.id.light_setting_content_3);
        timeStartTV = findViewById(R.id.light_start_time_text);
        timeStopTV = findViewById(R.id.light_stop_time_text);
        switchView = findViewById(R.id.light_switch);
        lightModeView = findViewById(R.id.light_setting_content_4);
        lightModeTV = findViewById(R.id.light_mode_text);
        resetLightView = findViewById(R.id.light_setting_content_5);
    }

    void initData() {
        // Both pickers must exist before their row listeners can show them.
        initTimePickerView();

        initModeSelectView();

        timeStartView.setOnClickListener(view -> {
            if (pvTime != null) {
                // selectType is set before show, because the picker's callback reads it to choose
                // the target label.
                selectType = 0;
                pvTime.show();
            }
        });

        timeStopView.setOnClickListener(view -> {
            if (pvTime != null) {
                selectType = 1;
                pvTime.show();
            }
        });

        lightModeView.setOnClickListener(v -> {
            // LightModeSetting reads the same "deviceId" key, with the same -1 fallback.
            Intent intent = new Intent(this, LightModeSetting.class);
            intent.putExtra("deviceId", _deviceId);
            startActivity(intent);
        });

        // Sends immediately, with no confirmation; turning the switch on sends {"light_enable":
        // true}.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            JSONObject data = new JSONObject();
            try {
                data.put("light_enable", isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EmptyClient.packMessage(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data);
        });

        resetLightView.setOnClickListener(v -> {
            JSONObject data = new JSONObject();
            try {
                data.put("reset_light", true);
                showConfirmDialog(_deviceId, CmdContent.SET_SYSTEM_SETTINGS, data,"已重置灯光效果.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    //时间选择器
    void initTimePickerView() {
        // The flags passed to setType are year, month, day, hour, minute and second, so only hour
        // and minute wheels appear. A selectType other than 0 or 1 changes no label.
        pvTime = new TimePickerBuilder(this, (date, v) -> {
            if (selectType == 0) {
                timeStartTV.setText(getTime(date));
            } else if (selectType == 1) {
                timeStopTV.setText(getTime(date));
            }
        })
                .setType(new boolean[]{false, false, false, true, true, false})
                .isDialog(true)
                .build();

        // Guarded because the picker supplies a dialog only in dialog mode.
        timeDialog = pvTime.getDialog();
        if (timeDialog != null) {
            // Makes the picker container full width and anchored to the bottom, with no side
            // margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = timeDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_scale_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }

    }

    /**
     * Same flow as in LightModeSetting: send on OK, toast only when packMessage returns true, then
     * dismiss.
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

    //模式
    void initModeSelectView() {
        // The ids 0 to 2 follow list order, so the picker's index and the id agree.
        cardItem.add(new CardBean(0, "默认"));
        cardItem.add(new CardBean(1, "海浪"));
        cardItem.add(new CardBean(2, "自定义"));

        // The selection only changes the label; nothing is sent to the device from here.
        modeSelectView = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            String tx = cardItem.get(options1).getPickerViewText();
            // Set light mode
            lightModeTV.setText(tx);
        })
                .setLayoutRes(R.layout.light_mode_select_layout, v -> {
                    final AppCompatTextView tvSubmit = v.findViewById(R.id.tv_finish);
                    final AppCompatImageView ivCancel = v.findViewById(R.id.iv_cancel);
                    tvSubmit.setOnClickListener(v1 -> {
                        modeSelectView.returnData();
                        modeSelectView.dismiss();
                    });
                    ivCancel.setOnClickListener(v2 -> modeSelectView.dismiss());
                })
                .isDialog(true)
                .setOutSideCancelable(true)
                .build();

        modeSelectView.setPicker(cardItem);
    }

    /**
     * Formats in 24-hour form, so 9:05 in the evening becomes "21:05".
     */
    private String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
