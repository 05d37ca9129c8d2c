package com.example.coastredwoodtech;

/**
 * 状态灯设置：开关 state_light_enable
 */
public class StateLightSettingActivity extends SwitchSettingActivity {

    public StateLightSettingActivity() {
        super(R.layout.activity_state_light_setting, R.id.state_light_switch, "state_light_enable");
    }
}
