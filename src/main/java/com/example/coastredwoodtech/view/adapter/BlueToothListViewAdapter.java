/*
 * Supplies a ListView with plain strings, each drawn in the platform's single-line text item
 * layout, in list order.
 */
package com.example.coastredwoodtech.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 蓝牙设备列表适配器，每项是设备名和地址
 */
public class BlueToothListViewAdapter extends ArrayAdapter<String> {

    public BlueToothListViewAdapter(Context context, List<String> deviceNames) {
        super(context, android.R.layout.simple_list_item_1, deviceNames);
    }
}
