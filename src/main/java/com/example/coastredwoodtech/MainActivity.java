/*
 * Shows one device's plants as a zoomable grid with a pull-up detail sheet, and keeps that grid in
 * step with a server and with local broadcasts about the device. Start-up shows a loading dialog,
 * registers the receivers, fills the picker lists and binds the views; initDataBase then syncs the
 * plant and position tables on a background thread and posts to mHandler, whose initData builds
 * the grid from the local database on the main thread. Tapping a plant runs upScrollShowPlant,
 * which records it in selectedPlant and sends value requests through EmptyClient. The receivers
 * pass replies to setPlantSHIDU, setPlantEC and setPlantLight, which accept only values for that
 * same plant. The static _deviceId and mDevice, set through setmDevice, choose the device and must
 * be set before onCreate runs.
 */
package com.example.coastredwoodtech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.example.coastredwoodtech.bean.CardBean;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.dbBean.DBPlantInfo;
import com.example.coastredwoodtech.objectBean.Block;
import com.example.coastredwoodtech.objectBean.Device;
import com.example.coastredwoodtech.util.BadgeView;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;
import com.example.coastredwoodtech.util.ScreenUtil;
import com.example.coastredwoodtech.view.DivisionLineView;
import com.example.coastredwoodtech.view.LineRulerView;
import com.example.coastredwoodtech.view.MyImageView;
import com.example.coastredwoodtech.view.MyTestViewGroup;
import com.example.coastredwoodtech.view.RowRulerView;
import com.example.coastredwoodtech.view.ZoomableView;
import com.example.coastredwoodtech.view.adapter.ListviewAdapter;
import com.example.coastredwoodtech.view.adapter.RowImageAdapter4;
import com.yinglan.scrolllayout.ScrollLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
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

public class MainActivity extends MyApplication {

    private static final String TAG = "MainActivity";
    /**
     * Static so setmDevice can choose the device before this activity exists; onCreate rebuilds
     * mDevice from it, the sync requests send it, and the receivers compare each broadcast's
     * device_id against it.
     */
    private static int _deviceId;
    private static Device mDevice;

    /**
     * Kept as fields so that destroyBroadcastReceiver can unregister the same instances that
     * initBroadcastReceiver registered.
     */
    private moistBroadcastReceiver moistBR;
    private ecBroadcastReceiver ecBR;
    private longTouchBroadcastReceiver longTouchBR;
    private updatePlantStateBroadcastReceiver updatePlantStateBR;
    private deviceMessageBroadcastReceiver deviceMessageBR;
    private EndCheckPlantBroadcastReceiver endCheckPlantBR;
    private lightBroadcastReceiver lightBR;

    private CoordinatorLayout rootLayout;
    private TextView text_foot;
    private ScrollLayout mScrollLayout;
    private LinearLayout drawerOpenView;
    private NavigationView navView;
    private FloatingActionButton floatingActionButton;
    /**
     * One Block per grid cell; a block's index in this list is its view position. The same list
     * object is handed to RowImageAdapter4, so a set() here changes what the adapter draws once
     * the grid is rebuilt.
     */
    private List<Block> plants = new ArrayList<>();
    /**
     * One-element array handed to ListviewAdapter, so the adapter sees every change made to slot 0
     * here without another setter call; null means no plant is selected.
     */
    private Block[] selectedPlant = new Block[1];

    private ListView listView;
    private ListviewAdapter listviewAdapter;
    private MyTestViewGroup gridView;
    private RowImageAdapter4 rowImageAdapter4;
    private DrawerLayout mDrawerLayout;
    private ZoomableView zoomView;
    private DivisionLineView divisionLineView;
    private RowRulerView rowRulesView;
    private LineRulerView lineRulesView;
    private LocalBroadcastManager localBroadcastManager;
    private AppCompatTextView generalTest;
    private BadgeView badge;
    /**
     * Passed to divisionLineView as its base square line number.
     */
    final int perLineNumber = 6;
    /**
     * Copied from mDevice in initData; totalRow is also read by plantPositionToViewListPosition.
     */
    private int totalLine;
    private int totalRow;
    /**
     * Cell size before scaling; initData resets these and triples them for small devices.
     */
    private float baseImageWidth = 15;
    private float baseImageHeight = 18;
    private AppCompatTextView deviceNameText;
    /**
     * The three picker columns: plant types from CmdContent.plantInfos, time values 0 to 99, and
     * the operation names.
     */
    private List<CardBean> plantNames = new ArrayList<>();//选项
    private List<Integer> timeArgument = new ArrayList<>();
    private List<String> operations = new ArrayList<>();
    private OptionsPickerView pvNoLinkOptions;
    private OptionsPickerView plantNameSelectPV;
    private String _user;
    private Context mContext;

    /**
     * Message codes for mHandler; background threads reach the UI only through sendMessage with
     * one of these.
     */
    final int INIT_DATABASE_SUCCESS = 1;
    final int INIT_DATABASE_FAILURE = 2;
    final int REFRESH_VIEW = 6;
    final int HANDLE_PLANT_STATE = 5;
    /**
     * Created with no looper argument during construction, so it runs on the main thread and may
     * touch views that the background sync threads must not.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A sync that ends after the screen closed builds and shows nothing.
            if (isDestroyed()) return;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case INIT_DATABASE_SUCCESS:
                    // Success and failure both rebuild from the local database, so a failed sync
                    // still shows whatever was stored earlier.
                    initData();
                    DialogUtil.dismiss();
                    break;
                case INIT_DATABASE_FAILURE:
                    initData();
                    DialogUtil.dismiss();
                    // The key that sendMessage uses when it is given a String value.
                    String content = bundle.getString("message");
                    showToast(content);
                    break;
                case REFRESH_VIEW: {
                    // The adapter is notified, the grid's children are cleared and the adapter is
                    // set again, the same sequence initData uses to fill the grid.
                    rowImageAdapter4.notifyDataSetChanged();
                    gridView.removeAllViews();
                    gridView.setAdapter(rowImageAdapter4);
                    DialogUtil.dismiss();
                    break;
                }
                case HANDLE_PLANT_STATE: {
                    // Here the bundle is the UPDATE_PLANT_STATE broadcast's own extras, passed
                    // through initDataBase and sendMessage unchanged.
                    handlePlantState(bundle.getInt("x"), bundle.getInt("y"), bundle.getInt("plant_id"));
                    break;
                }
                case 4: {
                    // Shows the refresh loading dialog; REFRESH_VIEW and the init cases dismiss
                    // it.
                    DialogUtil.showLoadingDialog(MainActivity.this, "刷新视图中...");
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(null);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Built from the static id, so a setmDevice call before launch decides which device this
        // screen shows.
        mDevice = new Device(_deviceId);
        mContext = this;
        // Safe to require non-null here because setSupportActionBar has just installed the
        // toolbar.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.mipmap.back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Dismissed by mHandler once the first sync ends, whether it succeeds or fails.
        DialogUtil.showLoadingDialog(mContext, "数据同步中...");

        initBroadcastReceiver();
        _user = PreferenceManager.getDefaultSharedPreferences(mContext).getString("user_name", "");
        // Must run before initNoLinkOptionsPicker, which hands these three lists to the picker.
        getNoLinkData();
        initNoLinkOptionsPicker();

        // The views must be bound before initDataBase, because its message to mHandler leads to
        // initData, which uses every one of them.
        initView();

        initDataBase(INIT_DATABASE_SUCCESS, "");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Every receiver that initBroadcastReceiver registered is unregistered here.
        destroyBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh Device is read for its name, so a name changed on another screen shows again
        // when the user comes back.
        deviceNameText.setText(new Device(_deviceId).getDeviceName());
    }

    /**
     * Registers seven receivers with LocalBroadcastManager, which delivers them on the main
     * thread; each action is the common prefix plus the key, so NMT_MOIST becomes
     * com.coastredwoodtech.localbroadcast.NMT_MOIST.
     */
    void initBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        moistBR = new moistBroadcastReceiver();
        localBroadcastManager.registerReceiver(moistBR, moistBR.getReceiverIntentFilter("NMT_MOIST"));
        ecBR = new ecBroadcastReceiver();
        localBroadcastManager.registerReceiver(ecBR, ecBR.getReceiverIntentFilter("NMT_EC"));
        lightBR = new lightBroadcastReceiver();
        localBroadcastManager.registerReceiver(lightBR, lightBR.getReceiverIntentFilter("GET_PLANT_LIGHT_VALUE"));
        longTouchBR = new longTouchBroadcastReceiver();
        localBroadcastManager.registerReceiver(longTouchBR, longTouchBR.getReceiverIntentFilter("PlANT_LONG_TOUCH"));
        updatePlantStateBR = new updatePlantStateBroadcastReceiver();
        localBroadcastManager.registerReceiver(updatePlantStateBR, updatePlantStateBR.getReceiverIntentFilter("UPDATE_PLANT_STATE"));
        deviceMessageBR = new deviceMessageBroadcastReceiver();
        localBroadcastManager.registerReceiver(deviceMessageBR, deviceMessageBR.getReceiverIntentFilter("MESSAGE"));
        endCheckPlantBR = new EndCheckPlantBroadcastReceiver();
        localBroadcastManager.registerReceiver(endCheckPlantBR, endCheckPlantBR.getReceiverIntentFilter("END_CHECK_PLANT_STATE"));
    }

    void destroyBroadcastReceiver() {
        localBroadcastManager.unregisterReceiver(moistBR);
        localBroadcastManager.unregisterReceiver(ecBR);
        localBroadcastManager.unregisterReceiver(longTouchBR);
        localBroadcastManager.unregisterReceiver(updatePlantStateBR);
        localBroadcastManager.unregisterReceiver(deviceMessageBR);
        localBroadcastManager.unregisterReceiver(endCheckPlantBR);
        localBroadcastManager.unregisterReceiver(lightBR);
    }

    /**
     * Only finds the views; listeners and sizes are set later in initData, after the first sync.
     */
    private void initView() {
        rootLayout = findViewById(R.id.root);
        mScrollLayout = findViewById(R.id.scroll_down_layout);
        text_foot = findViewById(R.id.text_foot);
        listView = findViewById(R.id.list_view);
        gridView = findViewById(R.id.new_grid_view);
        zoomView = findViewById(R.id.new_zoom_view);
        divisionLineView = findViewById(R.id.new_divider_line_view);
        rowRulesView = findViewById(R.id.row_rules);
        lineRulesView = findViewById(R.id.line_rules);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.dev_nav_view);
        drawerOpenView = findViewById(R.id.drawer_open);
        deviceNameText = findViewById(R.id.device_name);
        badge = new BadgeView(this);
        floatingActionButton = findViewById(R.id.float_button);
    }

    /**
     * Runs on the main thread after each sync that mHandler reports as INIT_DATABASE_SUCCESS or
     * INIT_DATABASE_FAILURE, so it may run many times and rebuilds plants, adapters and views each
     * time.
     */
    private void initData() {
        // Non-root users lose the test entry from the drawer menu.
        if (!isRootUser()) {
            MenuItem generalTestItem = navView.getMenu().findItem(R.id.general_test);
            generalTestItem.setVisible(false);
        }
        // Each menu item opens its settings screen with the current device id under "deviceId";
        // returning false leaves the item unselected.
        navView.setNavigationItemSelectedListener(clickedItem -> {
            if (clickedItem.getItemId() == R.id.voice_control) {
                Intent intent = new Intent(this, VoiceControlActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.light_setting) {
                Intent intent = new Intent(this, LightSettingActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.fluid_system) {
                Intent intent = new Intent(this, FluidSettingActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.touch_system) {
                Intent intent = new Intent(this, TouchSettingActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.state_light_setting) {
                Intent intent = new Intent(this, StateLightSettingActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.general_setting) {
                Intent intent = new Intent(this, GeneralSettingActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            } else if (clickedItem.getItemId() == R.id.general_test) {
                Intent intent = new Intent(this, GeneralTestActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
            }
            return false;
        });

        // Hides the detail sheet before opening the drawer, so the two never show at once.
        drawerOpenView.setOnClickListener(v -> {
            mScrollLayout.scrollToExit();
            mDrawerLayout.openDrawer(GravityCompat.START);
        });
        rootLayout.setOnClickListener(v -> mScrollLayout.scrollToExit());

        // Opens the picker on the first touch-down; returning true consumes the rest of the
        // gesture.
        floatingActionButton.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pvNoLinkOptions.show();
            }
            return true;
        }));
        totalLine = mDevice.getTotalLine();
        totalRow = mDevice.getTotalRow();
        deviceNameText.setText(mDevice.getDeviceName());
        int layoutModel;
        // Reset before scaling so that a second initData does not scale again: without the reset,
        // 15 would become 45 on the first call and 135 on the second.
        baseImageWidth = 15;
        baseImageHeight = 18;
        // For example, a device with 12 lines uses model 1 with cells of 45 by 54, while one with
        // 24 lines keeps cells of 15 by 18 in model 2.
        if (totalLine < 20) {
            layoutModel = 1;
            baseImageHeight *= 3;
            baseImageWidth *= 3;
        } else {
            layoutModel = 2;
        }
        // Blocks are added in stored order, and each index becomes the view position; the later
        // replacements by plantPositionToViewListPosition reach the right block only if that order
        // matches the formula.
        List<DBDeviceView> viewBlocks = DBDeviceView.getAllPlantViewByDeviceId(mDevice.getDeviceId());
        plants.clear();
        for (int i = 0; i < viewBlocks.size(); i++) {
            DBDeviceView item = viewBlocks.get(i);
            Block block = new Block(item.getDeviceId(), item.getX(), item.getY());
            block.setViewPosition(i);
            plants.add(block);
        }
        // Max and min offsets are both 16% of the screen height, so the open sheet sits at a
        // single height; with exit support on, it can also hide down to the exit offset.
        mScrollLayout.setMaxOffset((int) (ScreenUtil.getScreenHeight(this) * 0.16));
        mScrollLayout.setExitOffset((int) getResources().getDimension(R.dimen.dp_m_30));
        mScrollLayout.setMinOffset((int) (ScreenUtil.getScreenHeight(this) * 0.16));
        mScrollLayout.setIsSupportExit(true);
        mScrollLayout.setAllowHorizontalScroll(true);
        mScrollLayout.setOnScrollChangedListener(mScrollChangedListener);
        // The sheet starts hidden with a fully transparent background; the scroll listener sets
        // the alpha from then on.
        mScrollLayout.setToExit();
        mScrollLayout.getBackground().setAlpha(0);
        // A rebuild forgets the selection, so sensor replies for the old plant are dropped until a
        // new tap.
        selectedPlant[0] = null;
        listviewAdapter = new ListviewAdapter(this, selectedPlant);
        listView.setAdapter(listviewAdapter);
        // Gets the same plants list object, so later set() calls on plants reach this adapter.
        rowImageAdapter4 = new RowImageAdapter4(zoomView, this, plants);
        gridView.setL_NUMBER(totalLine);
        gridView.setR_NUMBER(totalRow);
        gridView.setBaseViewHeight(baseImageHeight);
        gridView.setBaseViewWidth(baseImageWidth);
        gridView.removeAllViews();
        gridView.setAdapter(rowImageAdapter4);

        // Hidden, but it gets the same counts and cell sizes as the grid.
        divisionLineView.setVisibility(View.GONE);
        divisionLineView.setTotalLine(totalLine);
        divisionLineView.setTotalRow(totalRow);
        divisionLineView.setBaseSquareLineNumber(perLineNumber);
        divisionLineView.setBaseLineViewWidth(baseImageWidth);
        divisionLineView.setBaseRowViewHeight(baseImageHeight);
        // Read after the grid has its counts and cell sizes, so it gets the grid's size.
        divisionLineView.setHeight(gridView.getViewHeight());
        divisionLineView.setWidth(gridView.getViewWidth());
        divisionLineView.setScaleModel(layoutModel);

        // The zoom view reports gestures back through rulerTranslate, rulerScale, showRules and
        // hideRules.
        zoomView.setMyActivity(this);
        zoomView.setTopRulerHeight();
        zoomView.setLeftRulerWidth();
        zoomView.setTopRulerHeight();
        zoomView.setChildViewHeight(gridView.getViewHeight());
        zoomView.setChildViewWidth(gridView.getViewWidth());
        zoomView.setScaleModel(layoutModel);

        // The rulers take the grid's size and the zoom view's top and left lines, so they line up
        // with the cells.
        rowRulesView.setViewHeight(gridView.getViewHeight());
        rowRulesView.setRowViewHeight(baseImageHeight);
        rowRulesView.setTopLine(zoomView.getTopLine());
        rowRulesView.setLeftLine(zoomView.getLeftLine());
        rowRulesView.setData(totalRow);

        lineRulesView.setViewWidth(gridView.getViewWidth());
        lineRulesView.setLineViewWidth(baseImageWidth);
        lineRulesView.setTopLine(zoomView.getTopLine());
        lineRulesView.setLeftLine(zoomView.getLeftLine());
        lineRulesView.setDeviceId(_deviceId);
        lineRulesView.setData(totalLine);

        // The rulers stay hidden until showRules; hideRules hides them again after a delay.
        rowRulesView.setVisibility(View.GONE);
        lineRulesView.setVisibility(View.GONE);

        // With no plant selected the footer only shows a hint; otherwise it opens the sheet.
        text_foot.setOnClickListener(v -> {
            if (selectedPlant[0] == null) {
                Toast.makeText(this, "点击植物图片查看详情", Toast.LENGTH_SHORT).show();
            } else {
                mScrollLayout.setToOpen();
            }
        });
        DialogUtil.dismiss();
    }

    /**
     * Syncs plants and then plant positions for _deviceId on a background thread, each time
     * sending the locally stored last update time. The handler gets what and value only when the
     * position request returns 200. A non-200 from either request, an IOException or a
     * JSONException sends INIT_DATABASE_FAILURE instead, so initData builds from the local data.
     */
    void initDataBase(int what, Object value) {
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // The stored last update time lets the server send only newer rows; it answers
                // with the literal text "new" when there is nothing to send.
                int update_time = DBPlant.plantLastUpdateTime(_deviceId);
                String url = "http://api.plantcloud.example:9001/app/queryplant";
                RequestBody body = new FormBody.Builder()
                        .add("user", _user)
                        .add("device_id", String.valueOf(_deviceId))
                        .add("update_time", String.valueOf(update_time))
                        .build();
                Request request = new Request.Builder().url(url).post(body).build();
                Call call = client.newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    String responseStr = response.body().string();
                    // On "new" the plant table is left alone, but the position sync below still
                    // runs.
                    if (!responseStr.equals("new")) {
                        JSONObject responseJson = new JSONObject(responseStr);
                        JSONArray plant_all = responseJson.getJSONArray("plant_table");
                        for (int i = 0; i < plant_all.length(); i++) {
                            JSONObject plant = plant_all.getJSONObject(i);
                            int plantId = plant.getInt("plant_id");
                            DBPlant oldPlant = DBPlant.findPlantById(plantId);
                            Date date = new Date();
                            // Unknown ids get a new row with their id and the current date; known
                            // rows keep their creation date, and the fields below are overwritten
                            // in both cases.
                            if (oldPlant == null) {
                                oldPlant = new DBPlant();
                                oldPlant.setPlantId(plantId);
                                oldPlant.setDate(date);
                            }
                            oldPlant.setDeviceId(plant.getInt("device_id"));
                            oldPlant.setType(plant.getInt("plant_type"));
                            oldPlant.setUpdateTime(plant.getInt("update_time"));
                            oldPlant.setTouchThresh(plant.getInt("plant_touch_thresh"));
                            oldPlant.save();
                        }
                    }
                    /* plant_position_table 解析存储 */
                    int positionUpdateTime = DBDeviceView.plantPositionLastUpdateTime(_deviceId);
                    // The second request follows only when the first returned 200, and it sends
                    // its own last update time, taken from the position table.
                    String positionUrl = "http://api.plantcloud.example:9001/app/queryplantposition";
                    RequestBody positionBody = new FormBody.Builder()
                            .add("user", _user)
                            .add("device_id", String.valueOf(_deviceId))
                            .add("update_time", String.valueOf(positionUpdateTime))
                            .build();
                    Request positionRequest = new Request.Builder().url(positionUrl).post(positionBody).build();
                    Call positionCall = client.newCall(positionRequest);
                    Response positionResponse = positionCall.execute();
                    if (positionResponse.code() == 200) {
                        String positionResponseStr = positionResponse.body().string();
                        if (!positionResponseStr.equals("new")) {
                            JSONObject positionResponseJson = new JSONObject(positionResponseStr);
                            JSONArray plant_position_all = positionResponseJson.getJSONArray("plant_position_table");
                            for (int i = 0; i < plant_position_all.length(); i++) {
                                JSONObject plant_position = plant_position_all.getJSONObject(i);
                                int x = plant_position.getInt("x");
                                int y = plant_position.getInt("y");
                                int online = plant_position.getInt("online");
                                int plantId = plant_position.getInt("plant_id");
                                int updateTime = plant_position.getInt("update_time");
                                int block = plant_position.getInt("block");
                                int group = plant_position.getInt("group");
                                // Each position row is written through DBDeviceView; the in-memory
                                // plants list is only rebuilt later, in initData or
                                // handlePlantState on the main thread.
                                DBDeviceView.updatePlantInfo(_deviceId, x, y, plantId, online, updateTime, block, group);
                            }
                        }
                        // With HANDLE_PLANT_STATE, value is the broadcast bundle, so the handler
                        // finds x, y and plant_id in it.
                        sendMessage(what, value);
                    } else {
                        positionResponse.close();
                        sendMessage(INIT_DATABASE_FAILURE, "网络开了小差,数据请求出错.");
                    }
                }else {
                    response.close();
                    sendMessage(INIT_DATABASE_FAILURE, "网络开了小差,数据请求出错.");
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                sendMessage(INIT_DATABASE_FAILURE, "网络开了小差,数据请求出错.");
            }
        }).start();
    }

    /**
     * A String value is stored under "message", a Bundle value becomes the data itself, and any
     * other value, null included, gives an empty bundle.
     */
    void sendMessage(int what, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof String) {
            bundle.putString("message", (String) value);
        } else if (value instanceof Bundle) {
            bundle = (Bundle) value;
        }
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    void showToast(String value) {
        Toast.makeText(mContext, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a PLANT_SELECT command with plant_id, x and y for the plant at this grid index,
     * addressed to that block's own device id; a JSON error is only logged and nothing is sent.
     */
    @Override
    public void touchPlant(int position) {
        Block plant = plants.get(position);
        try {
            JSONObject data = new JSONObject();
            data.put("plant_id", plant.getPlantId());
            data.put("x", plant.getXPosition());
            data.put("y", plant.getYPosition());
            EmptyClient.packMessage(plant.getDeviceId(), CmdContent.PLANT_SELECT, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selecting the plant that is already checked skips the icon swap and goes straight to opening
     * the sheet and asking for fresh values.
     */
    @Override
    public void upScrollShowPlant(int position) {
        try {
            if (rowImageAdapter4 != null) {
                View checkedView;
                // The adapter's checked index is -1 when nothing has been checked yet, so there is
                // no old icon to restore.
                int checked = rowImageAdapter4.getChecked();
                if (checked != position) {
                    if (checked != -1) {
                        // The grid's children are expected in the same order as plants, so one
                        // index locates both the view and its block.
                        checkedView = gridView.getChildAt(checked);
                        Glide.with(this)
                                .load(plants.get(checked).getPlantIcon())
                                .into((MyImageView) checkedView);
                    }
                    checkedView = gridView.getChildAt(position);
                    Glide.with(this)
                            .load(plants.get(position).getPlantCheckedIcon())
                            .into((MyImageView) checkedView);
                    rowImageAdapter4.setChecked(position);
                    // selectedPlant[0] is what the detail list shows and what sensor broadcasts are
                    // matched against.
                    selectedPlant[0] = plants.get(position);
                    listviewAdapter.setClickPlantPosition(position);
                    listviewAdapter.notifyDataSetChanged();

                }

                // Always opens the sheet, even for the plant already checked.
                mScrollLayout.scrollToOpen();
                // Moisture and light requests go out on a separate thread; the receivers for the
                // keys NMT_MOIST and GET_PLANT_LIGHT_VALUE feed their answers to setPlantSHIDU and
                // setPlantLight.
                new Thread(() -> {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("plant_id", plants.get(position).getPlantId());
                        data.put("x", plants.get(position).getXPosition());
                        data.put("y", plants.get(position).getYPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EmptyClient.packMessage(_deviceId, CmdContent.NMT_MOIST, data);
                    EmptyClient.packMessage(_deviceId, CmdContent.GET_PLANT_LIGHT_VALUE, data);
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value counts only if it names this device and the selected plant's x and y; replies for an
     * earlier selection, or that arrive while nothing is selected, are dropped.
     */
    public void setPlantSHIDU(float value, int deviceId, int x, int y) {
        if (_deviceId == deviceId) {
            if (selectedPlant[0] != null
                    && selectedPlant[0].getXPosition() == x
                    && selectedPlant[0].getYPosition() == y) {
                selectedPlant[0].setShiduValue(value);
                listviewAdapter.notifyDataSetChanged();
                // Root users also see the raw value, formatted by %f with six decimals, so 42.5
                // shows as 42.500000.
                if (isRootUser()) {
                    Toast.makeText(mContext, String.format("湿度:%f", value), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same matching rule as setPlantSHIDU: the device id and the selected plant's coordinates must
     * both match.
     */
    public void setPlantEC(float value, int deviceId, int x, int y) {
        if (_deviceId == deviceId) {
            if (selectedPlant[0] != null
                    && selectedPlant[0].getXPosition() == x
                    && selectedPlant[0].getYPosition() == y) {
                selectedPlant[0].setEcValue(value);
                listviewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same matching rule as the moisture and EC setters, for an integer light value.
     */
    public void setPlantLight(int value, int deviceId, int x, int y) {
        if (_deviceId == deviceId) {
            if (selectedPlant[0] != null
                    && selectedPlant[0].getXPosition() == x
                    && selectedPlant[0].getYPosition() == y) {
                selectedPlant[0].setLightValue(value);
                listviewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void toastMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toasts only for root users; for everyone else the message is dropped.
     */
    public void toastDebugMessage(String message) {
        if (isRootUser()) {
            toastMessage(message);
        }
    }

    /**
     * Replaces the cell with a new Block that carries the given online flag and rebuilds the grid;
     * a position outside plants makes set() throw IndexOutOfBoundsException, which this method
     * does not catch.
     */
    public void handleModuleState(int x, int y, int deviceId, int online) {
        int location = plantPositionToViewListPosition(x, y);
        Block block = new Block(deviceId, x, y);
        block.setOnline(online);
        plants.set(location, block);
        rowImageAdapter4.notifyDataSetChanged();
        gridView.removeAllViews();
        gridView.setAdapter(rowImageAdapter4);
    }
    /**
     * Runs only the position sync on a background thread, writes each row to the database,
     * replaces the matching blocks and then asks mHandler to redraw.
     */
    public void handleEndCheckModuleState() {
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                int update_time = DBDeviceView.plantPositionLastUpdateTime(_deviceId);
                String url = "http://api.plantcloud.example:9001/app/queryplantposition";
                RequestBody body = new FormBody.Builder()
                        .add("user", _user)
                        .add("device_id", String.valueOf(_deviceId))
                        .add("update_time", String.valueOf(update_time))
                        .build();
                Request request = new Request.Builder().url(url).post(body).build();
                Call call = client.newCall(request);
                Response response = call.execute();
                if (response.code() == 200) {
                    String responseStr = response.body().string();
                    // On "new" no message is sent, so the view stays as it is and no dialog is
                    // dismissed.
                    if (!responseStr.equals("new")) {
                        JSONObject responseJson = new JSONObject(responseStr);
                        JSONArray plant_position_all = responseJson.getJSONArray("plant_position_table");
                        // tempPlants is the same list object as plants, so each set() writes
                        // directly into the list that the adapter holds.
                        List<Block> tempPlants = plants;
                        for (int i = 0; i < plant_position_all.length(); i++) {
                            JSONObject plant_position = plant_position_all.getJSONObject(i);
                            int x = plant_position.getInt("x");
                            int y = plant_position.getInt("y");
                            int online = plant_position.getInt("online");
                            int plantId = plant_position.getInt("plant_id");
                            int updateTime = plant_position.getInt("update_time");
                            int block = plant_position.getInt("block");
                            int group = plant_position.getInt("group");
                            DBDeviceView.updatePlantInfo(_deviceId, x, y, plantId, online, updateTime, block, group);

                            // New blocks get the grid index as their view position, as initData
                            // does.
                            int location = plantPositionToViewListPosition(x, y);
                            Block block_tmp = new Block(_deviceId, x, y);
                            block_tmp.setViewPosition(location);
                            tempPlants.set(location, block_tmp);
                        }
                        plants = tempPlants;
                        sendMessage(REFRESH_VIEW, "");
                    }
                } else {
                    response.close();
                    sendMessage(INIT_DATABASE_FAILURE, "网络同步失败，请检查网络连接.");
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reached through mHandler after initDataBase has saved the latest plant and position rows; a
     * fresh Block for the coordinates replaces the old one, and any exception, including an index
     * out of range, is only logged.
     */
    public void handlePlantState(int x, int y, int plantId) {
        try {
            int location = plantPositionToViewListPosition(x, y);
            Block block = new Block(_deviceId, x, y);
            block.setViewPosition(location);
            plants.set(location, block);
            rowImageAdapter4.notifyDataSetChanged();
            gridView.removeAllViews();
            gridView.setAdapter(rowImageAdapter4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleEndCheckPlantState() {
    }

    /**
     * A long touch on the device opens the same detail as a tap on the plant's grid cell.
     */
    public void handlePlantLongTouch(int x, int y) {
        int location = plantPositionToViewListPosition(x, y);
        upScrollShowPlant(location);
    }

    @Override
    public void downScroll() {
        mScrollLayout.scrollToExit();
    }

    /**
     * One badge object is shared, so each call moves it to the new target view and replaces its
     * count.
     */
    public void setUnreadBadge(View view, int number) {
        badge.setTargetView(view);
        badge.setBadgeCount(number);
    }

    public void messageItemRemove(int position) {
    }

    /**
     * Rows count up from the bottom while the list starts at the top: with 4 rows and 6 lines, x 2
     * and y 0 give (3 times 6) plus 2 = 20, and y 3 gives 2. It multiplies by mDevice's line
     * count, not by the totalLine field.
     */
    public int plantPositionToViewListPosition(int x, int y){
        return ((totalRow - 1 - y) * mDevice.getTotalLine()) + x;
    }

    /**
     * The zoom view forwards its pan and pinch values here, so both rulers move and scale with the
     * grid.
     */
    @Override
    public void rulerTranslate(float dx, float dy) {
        rowRulesView.translationView(dx, dy);
        lineRulesView.translationView(dx, dy);
    }

    @Override
    public void rulerScale(float sx, float sy, float px, float py) {
        rowRulesView.scaleView(sx, sy, px, py);
        lineRulesView.scaleView(sx, sy, px, py);
    }

    /**
     * Hiding waits 1.5 seconds; a showRules call before then cancels it, so the rulers stay
     * visible through a run of gestures.
     */
    @Override
    public void hideRules() {
        mHandler.postDelayed(hideRulersRunnable, 1500);
    }

    @Override
    public void showRules() {
        mHandler.removeCallbacks(hideRulersRunnable);
        rowRulesView.setVisibility(View.VISIBLE);
        lineRulesView.setVisibility(View.VISIBLE);
    }

    /**
     * These setters only store the counts; nothing is redrawn, and initData replaces both from
     * mDevice on its next run.
     */
    public void setTotalLine(int totalLine) {
        this.totalLine = totalLine;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    /**
     * Fades the sheet's background as it opens and shows the footer line only while the sheet is
     * hidden.
     */
    private ScrollLayout.OnScrollChangedListener mScrollChangedListener = new ScrollLayout.OnScrollChangedListener() {
        @Override
        public void onChildScroll(int top) {
        }

        @Override
        public void onScrollProgressChanged(float currentProgress) {
            float alphaDrop;
            if (currentProgress >= 0) {
                // Alpha is 180 minus the clamped drop: progress 0.5 gives a drop of 90 and alpha
                // 90, progress 1 gives alpha 0.
                alphaDrop = 180 * currentProgress;
                if (alphaDrop > 180) {
                    alphaDrop = 180;
                } else if (alphaDrop < 0) {
                    alphaDrop = 0;
                }
                mScrollLayout.getBackground().setAlpha(180 - (int) alphaDrop);
            }
            // Only a progress of exactly -1 shows the footer; any other value hides it.
            if (currentProgress == -1) {
                text_foot.setVisibility(View.VISIBLE);
            }else{
                text_foot.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScrollFinished(ScrollLayout.Status currentStatus) {
            // A fully closed sheet gets the full alpha of 180.
            if (mScrollLayout.getCurrentStatus() == ScrollLayout.Status.CLOSED) {
                mScrollLayout.getBackground().setAlpha(180);
            }
        }
    };

    /**
     * Compares references, so passing the same Device object again changes nothing; a different
     * object replaces both the device and _deviceId.
     */
    public static void setmDevice(Device device) {
        if (mDevice != device) {
            mDevice = device;
            _deviceId = mDevice.getDeviceId();
        }
    }

    public LineRulerView getLineRulerView() {
        return lineRulesView;
    }

    public RowRulerView getRowRulesView() {
        return rowRulesView;
    }

    /**
     * Posted with a delay by hideRules and removed by showRules; hides both rulers.
     */
    private Runnable hideRulersRunnable = new Runnable() {
        @Override
        public void run() {
            rowRulesView.setVisibility(View.GONE);
            lineRulesView.setVisibility(View.GONE);
        }
    };

    //获取options的内容放入pickerView里
    private void initNoLinkOptionsPicker() {// 不联动的多级选项
        // On confirm the three chosen indexes select a plant type, a time value and an operation;
        // the toast repeats all three.
        pvNoLinkOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            String str = "植物名称:"
                    + plantNames.get(options1).getContent()
                    + "\n时长参数:"
                    + String.valueOf(timeArgument.get(options2))
                    + "\n操作:"
                    + operations.get(options3);
            JSONObject data = new JSONObject();
            JSONArray TypeList = new JSONArray();
            JSONArray Type = new JSONArray();
            // Since timeArgument holds i at index i, options2 is both the index and the chosen
            // time value.
            Type.put(plantNames.get(options1).getId());
            Type.put(options2);
            Type.put(plantNames.get(options1).getContent());
            TypeList.put(Type);
            try {
                // Only the operation that matches neither name packs a LIGHT_BY_TYPE command with
                // plant_type_id and value; getNoLinkData adds only "亮灯", so that is the branch
                // taken.
                if (operations.get(options3).equals("浇水")) {
                    data.put("type_list", TypeList);
                } else if (operations.get(options3).equals("吹气")) {
                    data.put("type_list", TypeList);
                } else {
                    data.put("plant_type_id", plantNames.get(options1).getId());
                    data.put("value", timeArgument.get(options2));
                    EmptyClient.packMessage(_deviceId, CmdContent.LIGHT_BY_TYPE, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Keeps the confirmed choice selected for the next time the picker opens.
            pvNoLinkOptions.setSelectOptions(options1, options2, options3);
            Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();

        }).isDialog(true)
                .setOutSideCancelable(false)
                .build();
        // The lists are passed as they are now, which is why getNoLinkData has to run first.
        pvNoLinkOptions.setNPicker(plantNames, timeArgument, operations);

        pvNoLinkOptions.setSelectOptions(0, 1, 1);
    }

    //获取植物数据
    private void getNoLinkData() {
        // One picker entry for each entry in CmdContent.plantInfos, holding its type id and name.
        for (int i = 0; i < CmdContent.plantInfos.size(); i++) {
            DBPlantInfo plantInfo = CmdContent.plantInfos.get(i);
            plantNames.add(new CardBean(plantInfo.getType(), plantInfo.getName()));
        }
        // Time values 0 to 99 inclusive, 100 entries.
        for (int i = 0; i < 100; i++) {
            timeArgument.add(i);
        }
        operations.add("亮灯");
    }

    /**
     * Back first closes an open drawer; otherwise an open sheet goes to its hidden state, a closed
     * sheet opens, and only a sheet in any other state finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)){
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }else {
                if (mScrollLayout.getCurrentStatus() == ScrollLayout.Status.OPENED){
                    mScrollLayout.scrollToExit();
                }else if(mScrollLayout.getCurrentStatus() == ScrollLayout.Status.CLOSED){
                    mScrollLayout.scrollToOpen();
                }else{
                    finish();
                }
            }
            // Returning false after handling back keeps the super implementation from also
            // finishing the activity.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**********************************************Broadcast Receiver**********************************************************/

    class deviceMessageBroadcastReceiver extends BroadcastReceiver {
        public deviceMessageBroadcastReceiver() {
        }

        /**
         * Builds a filter with the single action prefix plus key; every receiver here uses the
         * same scheme.
         */
        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Toasts device messages only when they name the device this screen shows.
            if (_deviceId == bundle.getInt("device_id")) {
                toastMessage(bundle.getString("message"));
            }
        }
    }

    class updatePlantStateBroadcastReceiver extends BroadcastReceiver {
        public updatePlantStateBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (_deviceId == bundle.getInt("device_id")) {
                // Runs a full sync, then hands this bundle to handlePlantState through mHandler,
                // which rebuilds the touched cell.
                initDataBase(HANDLE_PLANT_STATE, bundle);
            }
        }
    }

    class EndCheckPlantBroadcastReceiver extends BroadcastReceiver {
        public EndCheckPlantBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This toast shows for every end-check broadcast, before the device id is compared.
            Toast.makeText(mContext, "收到检查完毕消息", Toast.LENGTH_SHORT).show();
            Bundle bundle = intent.getExtras();
            if (_deviceId == bundle.getInt("device_id")) {
                // A matching device gets a full resync, after which initData rebuilds the whole
                // grid.
                initDataBase(INIT_DATABASE_SUCCESS, "");
            }
        }
    }

    class EndCheckModuleStateBroadcastReceiver extends BroadcastReceiver {
        public EndCheckModuleStateBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(mContext, "收到检查完毕消息", Toast.LENGTH_SHORT).show();
            Bundle bundle = intent.getExtras();
            // Same handling as the plant end-check: a full resync for the current device.
            if (_deviceId == bundle.getInt("device_id")) {
                initDataBase(INIT_DATABASE_SUCCESS, "");
            }
        }
    }

    class UpdateModuleStateBroadcastReceiver extends BroadcastReceiver {
        public UpdateModuleStateBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Rebuilds the reported cell with its online flag through handleModuleState.
            if (_deviceId == bundle.getInt("device_id")) {
                handleModuleState(
                        bundle.getInt("x"),
                        bundle.getInt("y"),
                        bundle.getInt("device_id"),
                        bundle.getInt("online"));
            }
        }
    }

    class longTouchBroadcastReceiver extends BroadcastReceiver {
        public longTouchBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Long touches for other devices are ignored.
            if (_deviceId == bundle.getInt("device_id")) {
                handlePlantLongTouch(bundle.getInt("x"), bundle.getInt("y"));
            }
        }
    }

    class ecBroadcastReceiver extends BroadcastReceiver {
        public ecBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Passes every EC broadcast through; setPlantEC does the device and plant matching.
            setPlantEC(bundle.getFloat("value"), bundle.getInt("device_id"), bundle.getInt("x"), bundle.getInt("y"));
        }
    }

    class lightBroadcastReceiver extends BroadcastReceiver {
        public lightBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Light values are read as int, unlike the float moisture and EC values.
            setPlantLight(bundle.getInt("value"), bundle.getInt("device_id"), bundle.getInt("x"), bundle.getInt("y"));
        }
    }

    class moistBroadcastReceiver extends BroadcastReceiver {
        public moistBroadcastReceiver() {
        }

        public IntentFilter getReceiverIntentFilter(String key) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(String.format("com.coastredwoodtech.localbroadcast.%s", key));
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Passes every moisture broadcast through; setPlantSHIDU does the device and plant
            // matching.
            setPlantSHIDU(bundle.getFloat("value"), bundle.getInt("device_id"), bundle.getInt("x"), bundle.getInt("y"));
        }
    }
}
