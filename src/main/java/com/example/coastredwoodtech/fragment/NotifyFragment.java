package com.example.coastredwoodtech.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.objectBean.MyMessage;

import org.litepal.LitePalApplication;

import java.util.ArrayList;

/**
 * 消息页面：列出收到的设备消息（“MESSAGE”本地广播），最新的在最上面
 */
public class NotifyFragment extends Fragment {

    private LocalBroadcastManager localBroadcastManager;
    private MessageBroadcastReceiver messageBR;
    private MessageAdapter adapter;
    private final ArrayList<MyMessage> messages = new ArrayList<>();

    public NotifyFragment() {
        //StartActivity 创建本页时就开始接收（本页切换到消息tab时才加入），之前收到的消息也能列出
        localBroadcastManager = LocalBroadcastManager.getInstance(LitePalApplication.getContext());
        messageBR = new MessageBroadcastReceiver();
        localBroadcastManager.registerReceiver(messageBR,
                new IntentFilter("com.coastredwoodtech.localbroadcast.MESSAGE"));
    }

    class MessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String title = String.format("设备%d消息", bundle.getInt("device_id"));
                int time = (int) (System.currentTimeMillis() / 1000);
                messages.add(0, new MyMessage(title, bundle.getString("message"), time));
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MessageAdapter(getContext(), messages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify, container, false);
        ListView listView = view.findViewById(R.id.notify_list);
        listView.setEmptyView(view.findViewById(R.id.notify_empty));
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //重新显示时刷新相对时间
        if (!hidden) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(messageBR);
    }

    private static class MessageAdapter extends ArrayAdapter<MyMessage> {

        MessageAdapter(Context context, ArrayList<MyMessage> messages) {
            super(context, R.layout.item_notify_message, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notify_message, parent, false);
            }
            MyMessage item = getItem(position);
            ((AppCompatTextView) convertView.findViewById(R.id.notify_title)).setText(item.getTitle());
            ((AppCompatTextView) convertView.findViewById(R.id.notify_text)).setText(item.getText());
            ((AppCompatTextView) convertView.findViewById(R.id.notify_time)).setText(item.getTime());
            return convertView;
        }
    }
}
