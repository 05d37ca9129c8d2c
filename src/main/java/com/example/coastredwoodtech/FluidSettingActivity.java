package com.example.coastredwoodtech;

/**
 * 水肥系统设置：开关 fluid_enable
 */
public class FluidSettingActivity extends SwitchSettingActivity {

    public FluidSettingActivity() {
        super(R.layout.activity_fluid_setting, R.id.fluid_switch, "fluid_enable");
    }
}
