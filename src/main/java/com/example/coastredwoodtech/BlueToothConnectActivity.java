/*
 * Lets the user discover nearby Bluetooth devices, list them and open an RFCOMM connection to one
 * of them. onCreate asks for location permission, registers a receiver for found devices and turns
 * the adapter on if needed, then wires the views. The scan button starts or stops discovery. The
 * receiver fills two parallel lists, display text and addresses, so that a tap on row n connects
 * to the address at index n. Each connection attempt runs on its own ClientThread, which reports
 * the result to the main-thread handler as message 1 (connected) or 2 (failed). onDestroy
 * unregisters the receiver and turns Bluetooth off.
 */
package com.example.coastredwoodtech;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.coastredwoodtech.view.adapter.BlueToothListViewAdapter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Objects;

public class BlueToothConnectActivity extends MyApplication {

  private final String TAG = BlueToothConnectActivity.class.getSimpleName();

  private FloatingActionButton fab;
  private Button startScanBT;
  private ListView listview;
  private BluetoothAdapter bluetoothAdapter = null;
  /**
   * Parallel to deviceName: the entry at each index belongs to the same device, because item
   * clicks index this list with the row position of the list that shows deviceName.
   */
  public ArrayList<String> deviceAddresses = new ArrayList<>();
  public ArrayList<String> deviceName = new ArrayList<>();
  private BlueToothListViewAdapter adapter;
  private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
  /**
   * Created while the activity is built on the main thread, so the toasts posted here from
   * ClientThread run on that thread; what 1 means the socket connected, 2 means any caught
   * failure.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        Toast.makeText(getContext(), "成功连接该蓝牙", Toast.LENGTH_SHORT).show();
      } else if (msg.what == 2) {
        Toast.makeText(getContext(), "无法连接该蓝牙", Toast.LENGTH_SHORT).show();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blue_tooth_conenect);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    // The permission request is asynchronous; onCreate carries on without waiting, and the answer
    // only produces a toast in onRequestPermissionsResult.
    applyPermission();
    //动态注册广播
    initBroadcastReceiver();
    //获得蓝牙的默认适配器
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Returning here leaves the views unwired, but the receiver is already registered, so
    // onDestroy can still unregister it.
    if (bluetoothAdapter == null) {
      Toast.makeText(BlueToothConnectActivity.this, "此设备不支持蓝牙功能", Toast.LENGTH_SHORT).show();
      return;
    }
    // enable() switches the adapter on without asking the user and returns before the radio is
    // actually on.
    if (!bluetoothAdapter.isEnabled()) {
      //打开蓝牙（无提示）
      bluetoothAdapter.enable();
    }
    // Logs the current scan mode next to the connectable-and-discoverable constant so the two can
    // be compared.
    Log.d(TAG, String.format("%d,%d", bluetoothAdapter.getScanMode(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
    initView();
    initData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyBroadcastReceiver();
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      //执行关闭蓝牙
      bluetoothAdapter.disable();
    }
  }

  void initView() {
    fab = findViewById(R.id.fab);
    startScanBT = findViewById(R.id.start_bt);
    listview = findViewById(R.id.bluetooth_item_list);
  }

  void initData() {
    //实例化阵列适配器
    adapter = new BlueToothListViewAdapter(this,deviceName);
    //将设备添加到阵列Listview配接器
    listview.setAdapter(adapter);
    //扫描设备（按钮）
    startScanBT.setOnClickListener(v -> {
      // The one button toggles: it cancels a running discovery, or otherwise clears the old
      // results and starts a new one.
      if (bluetoothAdapter.isDiscovering()) {
        Toast.makeText(this, "关闭发现", Toast.LENGTH_SHORT).show();
        bluetoothAdapter.cancelDiscovery();
      } else {
        Toast.makeText(this, "打开发现", Toast.LENGTH_SHORT).show();
        // Both lists are cleared together so that their indices stay aligned for the next scan.
        deviceName.clear();
        deviceAddresses.clear();
        //通知在deviceAddresses上已更改数据变化
        adapter.notifyDataSetInvalidated();
        bluetoothAdapter.startDiscovery();
      }
    });
    //连接设备
    listview.setOnItemClickListener((parent, view, position, id) -> {
      Log.d(TAG, deviceAddresses.get(position));
      // The row position picks the address, which relies on the two lists being filled in the same
      // order.
      BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddresses.get(position));
      // connect() blocks, so every tap starts a separate thread instead of connecting on the main
      // thread.
      ClientThread clientThread = new ClientThread(bluetoothDevice);
      clientThread.start();
    });

    // Placeholder action: the snackbar's "Action" has a null listener, so tapping it does nothing
    // further.
    fab.setOnClickListener(view -> Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
        .setAction("Action", null).show());
  }

  /**
   * 动态的注册广播
   */
  void initBroadcastReceiver() {
    bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
    IntentFilter intentFilter = bluetoothBroadcastReceiver.getReceiverIntentFilter();
    // Registered with ACTION_FOUND only, so onReceive sees just device-found broadcasts.
    registerReceiver(bluetoothBroadcastReceiver, intentFilter);
  }

  /**
   * 注销广播
   */
  void destroyBroadcastReceiver() {
    unregisterReceiver(bluetoothBroadcastReceiver);
  }

  /**
   * 申请权限
   */
  public void applyPermission() {
    // The check runs only on API 24 and later; request code 1 is not examined when the result
    // arrives.
    if (Build.VERSION.SDK_INT >= 24) {
      int permissionState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
      if (permissionState != PackageManager.PERMISSION_GRANTED) {
        //未授权 去授权
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked; an empty array, as after a cancelled dialog, counts as a
    // denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "已授权", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "拒绝授权", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 内部类 用来接收发现蓝牙设备的广播
   */
  class BluetoothBroadcastReceiver extends BroadcastReceiver {

    public IntentFilter getReceiverIntentFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

      return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // A device without a name shows the text "null", since Java string concatenation turns a
        // null name into that word.
        deviceName.add("设备名：" + device.getName() + '\n' + "设备地址：" + device.getAddress());
        // Added right after the display text so that both lists grow by one at the same index.
        deviceAddresses.add(device.getAddress());
        // 使用以下方法通知主要活动使用GUI线程或其他GUI线程来操作适配器适配器更改数据时更新Listview的内容
        adapter.notifyDataSetInvalidated();
      }
    }
  }

  class ClientThread extends Thread {
    private BluetoothDevice device;

    ClientThread(BluetoothDevice bluetoothDevice) {
      device = bluetoothDevice;
    }

    @Override
    public void run() {
      BluetoothSocket bluetoothSocket;
      Message message = new Message();
      try {
        // Calls the createRfcommSocket(int) method by reflection to open RFCOMM channel 1
        // directly. A missing method or a failed call lands in the catch below and is reported as
        // a failure.
        bluetoothSocket = (BluetoothSocket) device.getClass().getDeclaredMethod("createRfcommSocket", int.class).invoke(device, 1);
        // Discovery is cancelled before connecting because an ongoing scan slows down a connection
        // attempt.
        bluetoothAdapter.cancelDiscovery();
        //得到链接
        bluetoothSocket.connect();
        /*没有异常即可以连接成功*/
        message.what = 1;
        handler.sendMessage(message);
      } catch (NullPointerException | IOException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        e.printStackTrace();
        message.what = 2;
        handler.sendMessage(message);
      }
    }
  }
}
