package com.example.coastredwoodtech;

/**
 * 触摸系统设置：开关 touch_enable
 */
public class TouchSettingActivity extends SwitchSettingActivity {

    public TouchSettingActivity() {
        super(R.layout.activity_touch_setting, R.id.touch_switch, "touch_enable");
    }
}
