/*
 * Home screen fragment that syncs device, water box and plant-info records from an HTTP server
 * into the local LitePal database, then builds its cards from that database. onCreateView shows a
 * loading dialog and starts two worker threads in parallel: one fetches per-device online flags
 * into devicesState, the other runs three incremental sync requests in a fixed order. When the
 * sync thread ends, whether it succeeded or failed, it posts a message to mHandler. On the
 * handler's thread, initData then fills the device list, the water box marquee and the static
 * lists of the two list activities, and dismisses the dialog. devicesState is written by one
 * worker thread and read in initData, so the online flags are applied only if that request has
 * already finished by then.
 */
package com.example.coastredwoodtech.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.coastredwoodtech.DeviceOrPlantListActivity;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.WaterboxListActivity;
import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.dbBean.DBPlantInfo;
import com.example.coastredwoodtech.dbBean.DBWaterbox;
import com.example.coastredwoodtech.fragment.adapter.DeviceRecyclerViewAdapter;
import com.example.coastredwoodtech.objectBean.Device;
import com.example.coastredwoodtech.objectBean.WaterBox;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.view.UPMarqueeView;
import com.github.mikephil.charting.charts.BarChart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context mContext;//上下文
    private SharedPreferences mSharedPreferences;
    private OnFragmentInteractionListener mListener;
    /**
     * Read from default shared preferences under "user_name" in onCreateView; it is sent as the
     * "user" form field of the device, water box and online-state requests.
     */
    private String _user;//用户名
    private RecyclerView shebeiRV;//设备列表
    private CardView deviceView;//设备卡片
    private CardView waterBoxView;//水箱卡片
    private AppCompatTextView co2TV, zhiwuliangTV, shichangTV, feiliTV, shuiliangTV, wenduTV, guangzhaoTV;//文本信息
    private AppCompatImageView shuixiangMoreIV, shebeiMoreIV;//更多按钮
    private BarChart mBarChart;//柱状图
    private UPMarqueeView viewFlipper;//水箱报警显示
    private SwipeRefreshLayout swipeRefresh;//顶部刷新按钮
    private DeviceRecyclerViewAdapter deviceRecyclerViewAdapter;//设备列表适配器
    /**
     * Filled by initData; this same list object is passed to DeviceOrPlantListActivity.setDevices
     * and to the adapter.
     */
    private ArrayList<Device> devices = new ArrayList<>();//设备列表
    private ArrayList<WaterBox> waterBoxes = new ArrayList<>();//水箱列表
    /**
     * One inflated marquee row per water box, in the same order as waterBoxes.
     */
    private List<View> flipperViews = new ArrayList<>();
    /**
     * JSON object keyed by device id as a string, read with getBoolean; it stays null until
     * requestDevicesOnlineState gets a 200 response with a parsable body.
     */
    private JSONObject devicesState;//设备在线状态

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts DBPlant rows with a non-zero plantId on every resume, so the total also
        // refreshes when returning from other screens; onResume follows onCreateView, so
        // zhiwuliangTV is already bound here.
        int plantCount = LitePal.select().where("plantId <> 0").count(DBPlant.class);
        zhiwuliangTV.setText(String.format("%d株", plantCount));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_home,container,false);
        mContext = view.getContext();//获取上下文
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        _user = mSharedPreferences.getString("user_name","");
        initView(view);//初始化控件
        // 显示进度条
        DialogUtil.showLoadingDialog(mContext,"数据同步中...");
        // Both requests run on their own threads with no ordering between them.
        requestDevicesOnlineState();//发送请求获取设备在线信息
        initDataBase();//数据库同步
        return view;
    }

    /**
     * 初始化控件
     * @param view
     */
    void initView(View view){
        shebeiRV = view.findViewById(R.id.shebei_list);//设备列表
        deviceView = view.findViewById(R.id.device_card_view);
        waterBoxView = view.findViewById(R.id.water_box_card_view);
        co2TV = view.findViewById(R.id.home_co2_value);
        zhiwuliangTV = view.findViewById(R.id.home_zhiwuzongliang_value);
        shichangTV = view.findViewById(R.id.home_shichang_value);
        shuixiangMoreIV = view.findViewById(R.id.home_shuixiang_more);
        shebeiMoreIV = view.findViewById(R.id.home_shebei_more);
        mBarChart = view.findViewById(R.id.bar_chart);
        // The chart stays hidden; nothing else in this class makes it visible again.
        mBarChart.setVisibility(View.GONE);
        viewFlipper = view.findViewById(R.id.marquee_view);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // Both cards start hidden, and mHandler reveals each one only when its list is non-empty
        // after initData.
        waterBoxView.setVisibility(View.GONE);
        deviceView.setVisibility(View.GONE);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        //将toolbar显示到界面
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
    }

    /**
     * 初始化数据
     */
    void initData(){
        // Same count as onResume, for example 5 matching rows gives the text "5株".
        int plantCount = LitePal.select().where("plantId <>0").count(DBPlant.class);
        zhiwuliangTV.setText(String.format("%d株",plantCount));//植物总量
        List<DBDevice> dbDevices = DBDevice.findDeviceListByUserId(_user);//获取设备列表
        // Builds one Device per locally stored device of this user, taking ids from the DBDevice
        // rows.
        for(int i=0;i<dbDevices.size();++i){
            int device_id = dbDevices.get(i).getDeviceId();
            Device device = new Device(device_id);//创建设备
            //在线状态请求可能尚未返回或已失败
            if (devicesState != null) {
                try {
                    // getBoolean throws JSONException when the id key is missing or not a boolean;
                    // the exception is caught per device, so that device keeps its constructed
                    // state and the loop goes on.
                    device.setOnline(devicesState.getBoolean(String.valueOf(device_id)));//设置在线状态
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            devices.add(device);
            // Water boxes are collected per device, so waterBoxes is grouped by device in the
            // order the device rows were returned.
            List<DBWaterbox> dbWaterboxes = DBWaterbox.findWaterBoxByDeviceId(device_id);//获取水箱列表
            for(int j=0;j<dbWaterboxes.size();++j) {
                WaterBox item = new WaterBox(dbWaterboxes.get(j).getWaterboxId());
                waterBoxes.add(item);
                LinearLayout flipper = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.fragment_flipper_item,null);
                AppCompatTextView textView = flipper.findViewById(R.id.flipper_waterbox_text);
                // Text uses %d for the id and %.2f for the readings, e.g. id 3, water 1.5, ec 0.8
                // gives "水箱3,水量:1.50,肥力:0.80,状态良好.".
                textView.setText(String.format("水箱%d,水量:%.2f,肥力:%.2f,状态良好.", item.getWaterboxId(),item.getWaterValue(), item.getEcValue()));
                flipperViews.add(flipper);
            }
        }
        // All rows are handed to the marquee in one call, after every device has been processed.
        viewFlipper.setViews(flipperViews);
        // Static cache holding only the name and type columns of DBPlantInfo, sorted by type
        // ascending; other columns are not loaded into it.
        CmdContent.plantInfos = LitePal.select("name","type").order("type asc").find(DBPlantInfo.class);//加载植物到缓存中
        // Static setters let the list activities opened from the "more" icons read these lists
        // without passing them through the intent.
        DeviceOrPlantListActivity.setDevices(devices);//设置设备列表
        WaterboxListActivity.setWaterBoxes(waterBoxes);//设置水箱列表
        //加载设备列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); //设置为横向排列
        shebeiRV.setLayoutManager(layoutManager);//设置水平列表
        deviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(devices,mContext);
        shebeiRV.setAdapter(deviceRecyclerViewAdapter);
        //显示更多设备列表
        shebeiMoreIV.setOnClickListener((v)->{
            Intent intent = new Intent(mContext,DeviceOrPlantListActivity.class);
            startActivity(intent);
        });
        //显示更多水箱信息
        shuixiangMoreIV.setOnClickListener((v)->{
            Intent intent = new Intent(mContext, WaterboxListActivity.class);
            startActivity(intent);
        });
        //下拉刷新
        swipeRefresh.setOnRefreshListener(() -> {
            // Pull-to-refresh only stops the spinner; it starts no new sync or reload.
            swipeRefresh.setRefreshing(false);
        });
        DialogUtil.dismiss();//关闭进度条
    }

    /**
     * 数据库同步
     */
    void initDataBase(){
        // Runs the three syncs one after another: devices, water boxes, plant info. Each request
        // sends the newest local update_time, and a body equal to "new" skips parsing for that
        // step. A non-200 status at any step posts message 2 and returns, so later steps are
        // skipped while rows saved by earlier steps remain.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                //查询设备信息
                int update_time = DBDevice.devicesLastUpdateTime(_user);
                String url = "http://server.example:9001/app/querydevice";
                RequestBody body = new FormBody.Builder()
                        .add("user",_user)
                        .add("update_time",String.valueOf(update_time))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                // execute blocks until the server answers, which is why this runs off the main
                // thread.
                Response response = call.execute();
                if(response.code() != 200){
                    response.close();
                    //发送数据请求失败消息
                    sendMessage(2,"网络开了小差,数据请求出错.");
                    return;
                }
                // string() reads the whole body; it is then compared to "new" before being parsed
                // as a JSON object with a "device_table" array.
                String responseStr = response.body().string();
                //无数据更新不必进行数据解析
                if(!responseStr.equals("new")) {
                    JSONObject responseJson = new JSONObject(responseStr);
                    JSONArray device_all = responseJson.getJSONArray("device_table");
                    for (int i = 0; i < device_all.length(); ++i) {
                        JSONObject device = device_all.getJSONObject(i);
                        // Looks up the row for this device and this user; a null result means the
                        // row has to be created.
                        DBDevice oldDevice = DBDevice.findDeviceById(device.getInt("device_id"), _user);
                        if (oldDevice == null) {//数据库无此设备信息
                            //设备表没有此设备信息则初始化该设备视图
                            if(DBDevice.findDeviceById(device.getInt("device_id")) == null){
                                DBDeviceView.initView(device.getInt("device_id"),device.getInt("total_row"),device.getInt("total_line"));
                            }
                            //添加新增设备
                            oldDevice = new DBDevice();
                            oldDevice.setDeviceId(device.getInt("device_id"));
                            oldDevice.setUserId(_user);
                        }
                        // Every field is overwritten from the server for both new and existing
                        // rows, and save then inserts or updates the row.
                        oldDevice.setType(device.getInt("device_type"));//设备类型
                        oldDevice.setTotalRow(device.getInt("total_row"));//总行数
                        oldDevice.setTotalLine(device.getInt("total_line"));//总列数
                        oldDevice.setDeviceName(device.getString("device_name"));//设备名称
                        oldDevice.setUpdateTime(device.getInt("update_time"));//更新时间
                        oldDevice.setIsInit(device.getBoolean("is_init"));//是否初始化
                        oldDevice.save();
                    }
                }

                //查询水箱信息
                int waterboxUpdateTime = DBWaterbox.waterBoxLastUpdateTime(_user);
                String waterboxUrl = "http://server.example:9001/app/querywaterbox";
                RequestBody waterboxBody = new FormBody.Builder()
                        .add("user",_user)
                        .add("update_time",String.valueOf(waterboxUpdateTime))
                        .build();
                Request waterboxRequest = new Request.Builder()
                        .url(waterboxUrl)
                        .post(waterboxBody)
                        .build();
                Call waterboxCall = client.newCall(waterboxRequest);
                Response waterboxResponse = waterboxCall.execute();
                if(waterboxResponse.code() != 200){
                    waterboxResponse.close();
                    //发送数据请求失败消息
                    sendMessage(2,"网络开了小差,数据请求出错.");
                    return;
                }
                String waterboxResponseStr = waterboxResponse.body().string();
                //无数据更新不必进行数据解析
                if(!waterboxResponseStr.equals("new")) {
                    JSONObject responseJson = new JSONObject(waterboxResponseStr);
                    JSONArray waterbox_all = responseJson.getJSONArray("waterbox_table");
                    for (int i = 0; i < waterbox_all.length(); ++i) {
                        JSONObject waterbox = waterbox_all.getJSONObject(i);
                        // Water boxes are matched only by waterbox_id; the device they belong to
                        // is reassigned from the response on every update.
                        DBWaterbox oldWaterbox = DBWaterbox.findWaterBoxById(waterbox.getInt("waterbox_id"));
                        if (oldWaterbox == null) {//数据库无此水箱信息
                            //添加新增水箱
                            oldWaterbox = new DBWaterbox();
                            oldWaterbox.setWaterboxId(waterbox.getInt("waterbox_id"));//水箱id
                        }
                        oldWaterbox.setDeviceId(waterbox.getInt("device_id"));//所属设备
                        // The server's "number" field is stored as the box's line.
                        oldWaterbox.setLine(waterbox.getInt("number"));//水箱编号
                        oldWaterbox.setUpdateTime(waterbox.getInt("update_time"));//更新时间
                        // JSON doubles are narrowed to float before saving.
                        oldWaterbox.setEcValue((float) waterbox.getDouble("ec_value"));//肥力
                        oldWaterbox.setWaterValue((float) waterbox.getDouble("moist_value"));//水分
                        oldWaterbox.save();
                    }
                }

                //查询植物信息
                int plantInfoUpdateTime = DBPlantInfo.plantInfoLastUpdateTime();
                String plantInfoUrl = "http://server.example:9001/sync/plantinfo";
                RequestBody plantInfoBody = new FormBody.Builder()
                        .add("update_time",String.valueOf(plantInfoUpdateTime))
                        .build();
                Request plantInfoRequest = new Request.Builder()
                        .url(plantInfoUrl)
                        .post(plantInfoBody)
                        .build();
                Call plantInfoCall = client.newCall(plantInfoRequest);
                Response plantInfoResponse = plantInfoCall.execute();
                if(plantInfoResponse.code() != 200){
                    plantInfoResponse.close();
                    //发送数据请求失败消息
                    sendMessage(2,"网络开了小差,数据请求出错.");
                    return;
                }
                String plantInfoResponseStr = plantInfoResponse.body().string();
                //无数据更新不必进行数据解析
                if(!plantInfoResponseStr.equals("new")) {
                    //同步植物信息
                    Log.d(TAG, "同步植物信息");
                    JSONObject responseJson = new JSONObject(plantInfoResponseStr);
                    JSONArray plant_info_all = responseJson.getJSONArray("plant_info_table");
                    for (int i = 0; i < plant_info_all.length(); ++i) {
                        JSONObject item = plant_info_all.getJSONObject(i);
                        // Plant info rows are matched by plant name, so the name acts as the key
                        // and is set only when a row is created.
                        DBPlantInfo oldInfo = DBPlantInfo.findPlantInfoByName(item.getString("plant_name"));
                        if (oldInfo == null) {
                            //添加新增信息
                            oldInfo = new DBPlantInfo();
                            oldInfo.setName(item.getString("plant_name"));//植物名称
                        }
                        oldInfo.setType(item.getInt("plant_type"));//植物类型
                        oldInfo.setUpdateTime(item.getInt("update_time"));//更新时间
                        oldInfo.setBase_image_path(item.getString("base_image_path"));//底图文件
                        oldInfo.setChecked_image_path(item.getString("checked_image_path"));//选中图文件
                        oldInfo.setShow_image_path(item.getString("show_image_path"));//展示图文件
                        oldInfo.save();
                    }
                }

                //发送数据请求成功消息
                sendMessage(1,"");
            } catch (IOException | JSONException e) {
                // Any IOException or JSONException, such as a missing key in one item, aborts the
                // remaining items and steps; rows saved before it stay in the database.
                e.printStackTrace();
                sendMessage(2,"网络开了小差,数据请求出错.");
            }
        }).start();
    }

    /**
     * 发送请求获取设备在线状态息
     */
    void requestDevicesOnlineState(){
        // Errors and non-200 responses only close the response or log the exception, so
        // devicesState stays null and initData sets no online flags.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                String url = "http://server.example:9001/app/querydevicestate";
                RequestBody body = new FormBody.Builder()
                        .add("user",_user)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    String responseStr = response.body().string();
                    // The whole body must be a single JSON object; a parse failure leaves
                    // devicesState unchanged.
                    devicesState = new JSONObject(responseStr);
                    Log.d(TAG, String.format("%s",responseStr));
                } else {
                    response.close();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there and not on the worker threads that call sendMessage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Success: builds the UI from the freshly synced database.
                case 1:
                    initData();
                    // Cards are shown only when their lists have at least one entry, otherwise
                    // they keep the GONE state set in initView.
                    if(waterBoxes.size() != 0) waterBoxView.setVisibility(View.VISIBLE);//显示水箱控件
                    if(devices.size() != 0) deviceView.setVisibility(View.VISIBLE);//显示设备控件
                    break;
                // Failure still runs initData, so whatever is already stored locally is shown, and
                // the error text from the bundle is then shown in a toast.
                case 2:
                    initData();
                    if(waterBoxes.size() != 0) waterBoxView.setVisibility(View.VISIBLE);//显示水箱控件
                    if(devices.size() != 0) deviceView.setVisibility(View.VISIBLE);//显示设备控件
                    String content = bundle.getString("message");
                    showToast(content);
                    break;
            }
        }
    };

    /**
     * 发送信息
     * @param value
     */
    void sendMessage(int what,String value){
        Bundle bundle = new Bundle();
        bundle.putString("message", value);
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * 弹出信息
     * @param value
     */
    void showToast(String value){
        // Uses the context captured in onCreateView.
        Toast.makeText(mContext,value,Toast.LENGTH_SHORT).show();
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing while mListener is null; onDetach resets it to null.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so onButtonPressed stops forwarding after the fragment leaves its
        // activity.
        mListener = null;
    }

    /**
     * Callback that onButtonPressed forwards a Uri to.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
