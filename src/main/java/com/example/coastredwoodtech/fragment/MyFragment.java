package com.example.coastredwoodtech.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.coastredwoodtech.BlueToothConnectActivity;
import com.example.coastredwoodtech.MyApplication;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.SettingActivity;

/**
 * “我的”页面：用户名，设置和蓝牙入口
 */
public class MyFragment extends Fragment {

    public MyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        AppCompatTextView userNameTV = view.findViewById(R.id.my_user_name);
        userNameTV.setText(MyApplication.getUser_2());
        //设置
        view.findViewById(R.id.my_setting).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SettingActivity.class)));
        //蓝牙
        view.findViewById(R.id.my_bluetooth).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), BlueToothConnectActivity.class)));
        return view;
    }
}
