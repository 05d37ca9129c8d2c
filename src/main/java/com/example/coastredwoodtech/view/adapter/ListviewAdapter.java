/*
 * Binds an array of plant blocks to list rows, each showing a plant's readings and position and
 * offering controls that build JSON payloads and send them with EmptyClient.packMessage under the
 * plant's device id. Upgrade, clear, serial, check, reset, blow and type-lighting commands go
 * through a confirmation dialog first, while measurement requests, stop, slider releases and
 * picker confirms send at once. Watering tasks collect in three static JSON queues shared by every
 * row and every adapter instance. rollBackList records the order of additions so the back button
 * can undo them one at a time. Either commit button sends all three queues together and clears
 * them only after a successful send. The static viewQuadrant flag switches location labels between
 * raw coordinates and row/column text, and rows built for non-root users have several sections
 * hidden.
 */
package com.example.coastredwoodtech.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.bean.CardBean;
import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBPlantInfo;
import com.example.coastredwoodtech.objectBean.Block;
import com.example.coastredwoodtech.util.CmdContent;
import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;
import com.example.coastredwoodtech.util.TipHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class ListviewAdapter extends BaseAdapter {

    /**
     * Undo history for the three queues below: one flag per queued task, in the order the tasks
     * were added, so the last entry names the queue whose last item the back button removes.
     * Because it is static, it and the queues outlive this adapter and are shared by every row.
     */
    private static List<Integer> rollBackList = new ArrayList<>();
    /**
     * Pending single-plant watering tasks, each an [x, y, seconds] array; sent as "single_list" on
     * commit.
     */
    private static JSONArray waterOneList = new JSONArray();
    /**
     * Pending whole-row tasks with the same [x, y, seconds] layout; sent as "group_list".
     */
    private static JSONArray waterRowList = new JSONArray();
    /**
     * Pending per-type tasks laid out as [type, seconds, x, y]; sent as "type_list", and
     * showWaterListInfo reads index 0 as the type and index 1 as the time.
     */
    private static JSONArray waterTypeList = new JSONArray();

    /**
     * Values pushed onto rollBackList to record which queue an addition went to; they must stay
     * distinct so the back button picks the right queue.
     */
    private final int addOneFlag = 0;
    private final int addRowFlag = 1;
    private final int addTypeFlag = 2;

    /**
     * Both pickers are rebuilt for a row's plant on every bind and again on button press, so each
     * always refers to the plant it was last built for.
     */
    private OptionsPickerView tagMoistSensorPV;
    private OptionsPickerView plantNameSelectPV;
    /**
     * Position in tagLevelNames, from 0 for the first label to 4 for the last, set by the last
     * confirm; it is shared by all rows, so the next picker opens preselected at it.
     */
    private int moistLevel;
    /**
     * Position in plantNames, sent as plant_type_id; it is a list index that follows
     * CmdContent.plantInfos order, not the value of getType.
     */
    private int plantTypeIndex;
    private List<CardBean> plantNames = new ArrayList<>();
    private List<String> tagLevelNames = new ArrayList<>();

    /**
     * Row data; getCount uses its length, so null slots still count as rows.
     */
    private Block selectedPlant[];
    private Context mContext;
    private int clickPlantPosition;
    /**
     * Static so getViewQuadrant can read it without an instance; every new adapter overwrites it
     * from the root-user preference.
     */
    static private boolean viewQuadrant;   // true 象限视图 false 视觉视图
    /**
     * Read from the "root_user" preference in the constructor; ViewHolder reads it to decide
     * visibility, so it must be set before any row is inflated.
     */
    static private boolean isRootUser;

    private SharedPreferences mSharedPreferences;

    /**
     * Loads the root flag, copies plant names from CmdContent.plantInfos in order so picker
     * positions match that list, and fills the five moisture labels whose positions become
     * moist_level values.
     */
    public ListviewAdapter(Context context, Block[] selectedPlant) {
        this.mContext = context;
        this.selectedPlant = selectedPlant;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        isRootUser = mSharedPreferences.getBoolean("root_user", false);
        for (int i = 0; i < CmdContent.plantInfos.size(); i++) {
            DBPlantInfo item = CmdContent.plantInfos.get(i);
            plantNames.add(new CardBean(item.getType(), item.getName()));
        }
        tagLevelNames.add("干");
        tagLevelNames.add("较干");
        tagLevelNames.add("中等");
        tagLevelNames.add("较湿");
        tagLevelNames.add("湿");
        viewQuadrant = isRootUser;   // root用户默认使用象限视图，反之视觉视图
    }

    /**
     * Builds the moisture-level picker for one plant. Confirming sends the plant's current
     * moisture reading, the chosen level and the plant id under TAG_MOIST_SENSOR; cancelling only
     * closes the dialog, and touches outside it are ignored.
     */
    private void initTagPV(Block plant) {
        //条件选择器
        tagMoistSensorPV = new OptionsPickerBuilder(mContext, (options1, option2, options3, v) -> {
            // Only the first position matters, since the picker is given a single list.
            moistLevel = options1;
            //返回的分别是三个级别的选中位置
        }).setLayoutRes(R.layout.light_mode_select_layout, v -> {
            final AppCompatTextView tvSubmit = (AppCompatTextView) v.findViewById(R.id.tv_finish);
            final AppCompatImageView ivCancel = (AppCompatImageView) v.findViewById(R.id.iv_cancel);
            tvSubmit.setOnClickListener(v1 -> {
                // returnData fires the selection callback above, which writes the picked position
                // into moistLevel; reading moistLevel before this call would send the previous
                // choice.
                tagMoistSensorPV.returnData();
                tagMoistSensorPV.dismiss();
                JSONObject data = new JSONObject();
                try {
                    // voltage_level carries the live reading from getShiduValue, pairing it with
                    // the level chosen in the picker.
                    data.put("voltage_level", plant.getShiduValue());
                    data.put("moist_level", moistLevel);
                    data.put("plant_id", plant.getPlantId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The send result is not checked here, so no toast reports success or failure for
                // this command.
                EmptyClient.packMessage(plant.getDeviceId(), CmdContent.TAG_MOIST_SENSOR, data);
            });
            ivCancel.setOnClickListener(v2 -> tagMoistSensorPV.dismiss());
        }).setSelectOptions(moistLevel).isDialog(true).setOutSideCancelable(false).build();

        tagMoistSensorPV.setPicker(tagLevelNames);
    }

    /**
     * Builds the plant-type picker. Confirming sends the plant's x and y with the picked position
     * as plant_type_id under RESET_PLANT_INFO, and a toast reports whether packMessage returned
     * true.
     */
    private void initSelectPV(Block plant) {
        //条件选择器
        plantNameSelectPV = new OptionsPickerBuilder(mContext, (options1, option2, options3, v) -> {
            plantTypeIndex = options1;
            //返回的分别是三个级别的选中位置
        }).setLayoutRes(R.layout.light_mode_select_layout, v -> {
            final AppCompatTextView tvSubmit = (AppCompatTextView) v.findViewById(R.id.tv_finish);
            final AppCompatImageView ivCancel = (AppCompatImageView) v.findViewById(R.id.iv_cancel);
            tvSubmit.setOnClickListener(v1 -> {
                // Must run before plantTypeIndex is read below, for the same reason as in initTagPV.
                plantNameSelectPV.returnData();
                plantNameSelectPV.dismiss();
                JSONObject data = new JSONObject();
                try {
                    data.put("x", plant.getXPosition());
                    data.put("y", plant.getYPosition());
                    data.put("plant_type_id", plantTypeIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (EmptyClient.packMessage(plant.getDeviceId(), CmdContent.RESET_PLANT_INFO, data)) {
                    // An int plus a String concatenates, so position 2 with name "X" shows as
                    // "2X".
                    Toast.makeText(mContext, plantTypeIndex + plantNames.get(plantTypeIndex).getPickerViewText(), Toast.LENGTH_SHORT).show();;
                } else {
                    Toast.makeText(mContext, "发送失败...", Toast.LENGTH_SHORT).show();
                }
            });
            ivCancel.setOnClickListener(v2 -> plantNameSelectPV.dismiss());
        }).setSelectOptions(plantTypeIndex).isDialog(true).setOutSideCancelable(false).build();

        plantNameSelectPV.setPicker(plantNames);
    }

    @Override
    public int getCount() {
        // Counts every slot, null ones included.
        return selectedPlant.length;
    }

    @Override
    public Object getItem(int i) {
        return selectedPlant[i];
    }

    @Override
    public long getItemId(int id) {
        // Uses the position itself as the id.
        return id;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder viewholder;
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.item_listview, null);
            viewholder = new ViewHolder(contentView);
            contentView.setTag(viewholder);

        } else {
            viewholder = (ViewHolder) contentView.getTag();
        }
        // A null slot skips binding entirely, leaving the view as inflated or as last bound.
        if (selectedPlant[position] != null) {
            viewholder.mplant = selectedPlant[position];

            // Runs for every bound row, so after scrolling the picker fields hold the last bound
            // plant; the picker buttons further down rebuild them before showing.
            initSelectPV(viewholder.mplant);
            initTagPV(viewholder.mplant);
            Glide.with(mContext).load(viewholder.mplant.getPlantShowIcon()).into(viewholder.imageIV);
            viewholder.nameTV.setText(viewholder.mplant.getPlantName());
            viewholder.plantedDayTV.setText(plantedDay(viewholder.mplant));
            viewholder.plantIdTV.setText(String.format("ID: %d", viewholder.mplant.getPlantId()));
            if (viewQuadrant) {
                viewholder.locationTV.setText(String.format("x: %d,y: %d", viewholder.mplant.getXPosition(), viewholder.mplant.getYPosition()));
            } else {
                // The visual view shows a 1-based row and column: viewPosition_Y 0 and
                // viewPosition_X 2 give "1排,3列". The quadrant view shows raw x and y instead.
                viewholder.locationTV.setText(String.format("%d排,%d列", viewholder.mplant.getViewPosition_Y() + 1, viewholder.mplant.getViewPosition_X() + 1));
            }
            viewholder.soilMoistureValueTV.setText(String.format("%.2f", viewholder.mplant.getShiduValue()));
            // Fixed display ranges shared by all plants; "%%" prints a literal percent sign,
            // giving "30-65(%)".
            int minSoilMoisture = 30;
            int maxSoilMoisture = 65;
            viewholder.soilMoistureRangeTV.setText(String.format("%d-%d(%%)", minSoilMoisture, maxSoilMoisture));
            viewholder.soilFertilityValueTV.setText(String.format("%.2f", viewholder.mplant.getEcValue()));
            // Likewise fixed, shown as "350-2000(us/cm)".
            int minSoilFertility = 350;
            int maxSoilFertility = 2000;
            viewholder.soilFertilityRangeTV.setText(String.format("%d-%d(us/cm)", minSoilFertility, maxSoilFertility));
            viewholder.plantLightTV.setText(String.format("%d", viewholder.mplant.getLightValue()));
            // Starts the light slider at the current reading so the bar and the text above agree.
            viewholder.plantLightBar.setProgress(viewholder.mplant.getLightValue());
            // Effectively final copy for the lambdas; each handler reads mplant through it when
            // clicked, not when bound.
            ViewHolder finalViewholder = viewholder;
            // Tapping the moisture panel asks the device to measure this plant, identified by id
            // and position; a thrown error shows a reconnect toast.
            viewholder.soilMoistureView.setOnClickListener(v -> {
                if (finalViewholder.mplant != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("plant_id", finalViewholder.mplant.getPlantId());
                        data.put("x", finalViewholder.mplant.getXPosition());
                        data.put("y", finalViewholder.mplant.getYPosition());
                        EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.NMT_MOIST, data);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "更新数据失败，重新连接...", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
            // Same request for fertility, under NMT_EC.
            viewholder.soilFertilityView.setOnClickListener(v -> {
                if (finalViewholder.mplant != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("plant_id", finalViewholder.mplant.getPlantId());
                        data.put("x", finalViewholder.mplant.getXPosition());
                        data.put("y", finalViewholder.mplant.getYPosition());
                        EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.NMT_EC, data);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "更新数据失败，重新连接...", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
            // Upgrade, clear, serial, check and reset each send the plant's x and y, but only
            // after the user confirms in showConfirmDialog; the label passed in is used only in
            // the result toast.
            viewholder.upgradeBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.UPGRADE_ONE_PLANT_PROGRAM, data, "整排升级");
                } catch (Exception e) {
                    Toast.makeText(mContext, "升级失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.cleanHardOnlineBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.CLEAN_PLANT_ONLINE_BY_HARD, data, "清除植物强制上线信息");
                } catch (Exception e) {
                    Toast.makeText(mContext, "清除强制上线信息失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.getSerialBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.GET_PLANT_SERIAL, data, "序列号获取");
                } catch (Exception e) {
                    Toast.makeText(mContext, "植物序列号获取失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.checkPlantBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.PLANT_CHECK, data, "检测植物");
                } catch (Exception e) {
                    Toast.makeText(mContext, "检测植物失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.resetBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.PLANT_RESET, data, "重置");
                } catch (Exception e) {
                    Toast.makeText(mContext, "重置失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // After confirmation, sends the plant's type with the fixed value 85 under
            // LIGHT_BY_TYPE.
            viewholder.lightByTypeBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("plant_type_id", finalViewholder.mplant.getType());
                    data.put("value", 85);
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.LIGHT_BY_TYPE, data, "按种类开灯");
                } catch (Exception e) {
                    Toast.makeText(mContext, "开灯操作失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.tagSensorBT.setOnClickListener(v -> {
                initTagPV(finalViewholder.mplant);  // for this row's plant, not the last bound one
                if (tagMoistSensorPV != null) {
                    tagMoistSensorPV.show();
                }
            });
            // Uses the watering-time text as the seconds value; text that is not an integer throws
            // NumberFormatException, which the catch turns into a toast.
            viewholder.blowAllBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("time", Integer.parseInt(finalViewholder.waterTimeTV.getText().toString()));
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.BLOW_ALL, data, "全墙吹气");
                } catch (Exception e) {
                    Toast.makeText(mContext, "全墙吹气", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.upgradeAllBT.setOnClickListener(v -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("x", finalViewholder.mplant.getXPosition());
                    data.put("y", finalViewholder.mplant.getYPosition());
                    showConfirmDialog(finalViewholder.mplant.getDeviceId(), CmdContent.UPGRADE_ROW_PLANT_PROGRAM, data, "整排升级");
                } catch (Exception e) {
                    Toast.makeText(mContext, "升级失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Queues [x, y, seconds] for this plant and records addOneFlag so the back button can
            // undo it. For example, x 2, y 5 and the slider at 10 add [2,5,10]. Entries from other
            // rows collect in the same static list.
            viewholder.addOneBT.setOnClickListener(v -> {
                try {
                    JSONArray water_item = new JSONArray();
                    water_item.put(finalViewholder.mplant.getXPosition());
                    water_item.put(finalViewholder.mplant.getYPosition());
                    water_item.put(Integer.parseInt(finalViewholder.waterTimeTV.getText().toString()));
                    waterOneList.put(water_item);
                    rollBackList.add(addOneFlag);
                    Toast.makeText(mContext, "单个存储成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "单个存储失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Same layout as a single task, but the entry goes into the row queue.
            viewholder.addRowBT.setOnClickListener(v -> {
                try {
                    JSONArray water_row_item = new JSONArray();
                    water_row_item.put(finalViewholder.mplant.getXPosition());
                    water_row_item.put(finalViewholder.mplant.getYPosition());
                    water_row_item.put(Integer.parseInt(finalViewholder.waterTimeTV.getText().toString()));
                    waterRowList.put(water_row_item);
                    rollBackList.add(addRowFlag);
                    Toast.makeText(mContext, "整排存储成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "整排存储失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Type tasks put type and seconds first, then position, which is the order
            // showWaterListInfo reads them in.
            viewholder.addTypeBT.setOnClickListener(v -> {
                try {
                    JSONArray water_item = new JSONArray();
                    water_item.put(finalViewholder.mplant.getType());
                    water_item.put(Integer.parseInt(finalViewholder.waterTimeTV.getText().toString()));
                    water_item.put(finalViewholder.mplant.getXPosition());
                    water_item.put(finalViewholder.mplant.getYPosition());
                    waterTypeList.put(water_item);
                    rollBackList.add(addTypeFlag);
                    Toast.makeText(mContext, "按类型存储成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "按类型存储失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Sends all three queues in one WATER_LIST message. An empty queue set only shows a
            // toast.
            viewholder.waterCommitBT.setOnClickListener(v -> {
                try {
                    if (waterRowList.length() == 0 && waterOneList.length() == 0 && waterTypeList.length() == 0) {
                        Toast.makeText(mContext, "任务队列为空,请添加任务", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("single_list", waterOneList);
                        data.put("group_list", waterRowList);
                        data.put("type_list", waterTypeList);
                        // When packMessage returns false the handler returns early, keeping the
                        // queues and undo history so the same tasks can be sent again.
                        if (!EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.WATER_LIST, data)) {
                            return;
                        }
                        // Fresh arrays replace the sent ones, and the undo history is cleared with
                        // them so no flag points at a removed entry.
                        waterOneList = new JSONArray();
                        waterRowList = new JSONArray();
                        waterTypeList = new JSONArray();
                        rollBackList = new ArrayList<>();
                        Toast.makeText(mContext, "浇水命令已发出", Toast.LENGTH_SHORT).show();
                        // The cast needs mContext to be an Activity; any other Context throws
                        // ClassCastException, which lands in the catch below after the queues were
                        // already cleared.
                        TipHelper.Vibrate((Activity)mContext, 800L);
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "浇水命令发送失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            viewholder.airCommitBT.setOnClickListener(v -> {
                try {
                    // Sends the same three queues as the watering commit under a different command
                    // code. The queues and the undo history are then reset, or kept when the send
                    // fails.
                    if (waterRowList.length() == 0 && waterOneList.length() == 0 && waterTypeList.length() == 0) {
                        Toast.makeText(mContext, "任务队列为空,请添加任务", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("single_list", waterOneList);
                        data.put("group_list", waterRowList);
                        data.put("type_list", waterTypeList);
                        if (!EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.AIR_LIST_COMMIT, data)) {
                            return;
                        }
                        waterOneList = new JSONArray();
                        waterRowList = new JSONArray();
                        waterTypeList = new JSONArray();
                        rollBackList = new ArrayList<>();
                        Toast.makeText(mContext, "吹气命令已发出", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "吹气命令发送失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Sends the stop at once with an empty payload and no confirmation; the toast appears
            // whatever packMessage returns.
            viewholder.stopBT.setOnClickListener(v -> {
                try {
                    EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.EMERGENCY_STOP_WATERING, "");
                    Toast.makeText(mContext, "停止命令已发出", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "紧急停止失败！！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
            // Pops the newest undo flag and removes the last entry of the matching queue, then
            // refreshes the list text. For example, adding single, row, single gives flags
            // [0,1,0], and two presses remove the second single task and then the row task.
            viewholder.backBT.setOnClickListener(v -> {
                try {
                    int count = rollBackList.size();
                    if (count > 0) {
                        int flag = rollBackList.get(count - 1);
                        if (flag == addOneFlag) {
                            waterOneList.remove(waterOneList.length() - 1);
                        } else if (flag == addRowFlag) {
                            waterRowList.remove(waterRowList.length() - 1);
                        } else if (flag == addTypeFlag) {
                            waterTypeList.remove(waterTypeList.length() - 1);
                        }
                        rollBackList.remove(count - 1);
                        showWaterListInfo(finalViewholder);
                    } else {
                        Toast.makeText(mContext, "浇水任务队列为空..", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Shows the queues without changing them.
            viewholder.showBT.setOnClickListener(v -> showWaterListInfo(finalViewholder));
            // Keeps the watering-time text in step with the slider; the add and blow handlers
            // parse this text, not the slider.
            viewholder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekBar.setProgress(progress);
                    finalViewholder.waterTimeTV.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The text follows the drag, but the threshold is sent only once, when the finger
            // lifts, under UPDATE_PLANT_TOUCH_THRESH with the plant's x and y.
            viewholder.touchThreshBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekBar.setProgress(progress);
                    finalViewholder.touchThreshTV.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("value", seekBar.getProgress());
                        data.put("x", finalViewholder.mplant.getXPosition());
                        data.put("y", finalViewholder.mplant.getYPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.UPDATE_PLANT_TOUCH_THRESH, data);
                }
            });

            // Same pattern for light: the value is sent under SET_PLANT_LIGHT_VALUE on release.
            viewholder.plantLightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    seekBar.setProgress(progress);
                    finalViewholder.plantLightTV.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("value", seekBar.getProgress());
                        data.put("x", finalViewholder.mplant.getXPosition());
                        data.put("y", finalViewholder.mplant.getYPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EmptyClient.packMessage(finalViewholder.mplant.getDeviceId(), CmdContent.SET_PLANT_LIGHT_VALUE, data);
                }
            });

            // Asks before toggling the static view mode; notifyDataSetChanged then rebinds every
            // row, so all location labels switch format together.
            viewholder.quadrantSwitchBT.setOnClickListener(view -> {
                String msg;
                if (viewQuadrant) {msg = "切换至阅读视图？";} else {msg = "切换至调试视图？";}
                View.OnClickListener okListener = v -> {
                    viewQuadrant = !viewQuadrant;
                    DialogUtil.dismiss();
                    notifyDataSetChanged();
                };
                DialogUtil.showConfirmDialog(mContext,msg,okListener,null);
            });

            viewholder.inputPlantInfoBT.setOnClickListener(v -> {
                initSelectPV(finalViewholder.mplant);  // for this row's plant, not the last bound one
                if (plantNameSelectPV != null) {
                    plantNameSelectPV.show();
                }
            });
        }
        return contentView;
    }

    /**
     * 返回植物已经上墙的天数
     */
    private String plantedDay(Block plant) {
        // Treats getDate as seconds since the epoch: current milliseconds are divided by 1000, and
        // the elapsed seconds are divided by 86400 with integer truncation, then 7 is added. An
        // elapsed time of 3.5 days gives 3 + 7 = 10, returned as "已上墙10天".
        Date nowDate = new Date();
        long nowTimeStamp = nowDate.getTime() / 1000;
        int days = (int) (((nowTimeStamp - plant.getDate()) / (24 * 3600)) + 7);
        return "已上墙" + days + "天";
    }

    public void setClickPlantPosition(int clickPlantPosition) {
        this.clickPlantPosition = clickPlantPosition;
    }

    public int getClickPlantPosition() {
        return clickPlantPosition;
    }

    /**
     * Static, so it reports the mode without an adapter; the value is set by the last adapter
     * constructed or by a later toggle.
     */
    public static boolean getViewQuadrant() {
        return viewQuadrant;
    }

    /**
     * Writes the three queue listings into showListTV in the order single, row, type; an empty
     * queue leaves only its heading. Entries that fail to parse are skipped after printing a stack
     * trace.
     */
    private void showWaterListInfo(ViewHolder viewholder) {
        String oneListStart = "单个浇水任务: \n";
        String rowListStart = "整排浇水任务: \n";
        String typeListStart = "种类浇水任务: \n";
        StringBuilder oneListContent, rowListContent , typeListContent;
        JSONArray item;
        oneListContent = new StringBuilder();
        rowListContent = new StringBuilder();
        typeListContent = new StringBuilder();
        // Looks up the device's total row count in LitePal by the plant's deviceId. A position
        // becomes row totalRow minus y and column x plus 1, so with 8 rows the entry [2,3,10]
        // prints "5排,3列,浇水10秒".
        int totalRow  = LitePal.where("deviceId = ?",String.valueOf(viewholder.mplant.getDeviceId())).findFirst(DBDevice.class).getTotalRow();
        if (waterOneList.length() > 0) {
            for (int i = 0; i < waterOneList.length(); i++) {
                try {
                    item = waterOneList.getJSONArray(i);
                    oneListContent.append(String.format("%d排,%d列,浇水%d秒", totalRow - item.getInt(1), item.getInt(0) + 1, item.getInt(2)));
                    oneListContent.append("\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            oneListContent.append("");
        }
        if (waterTypeList.length() > 0) {
            for (int i = 0; i < waterTypeList.length(); i++) {
                try {
                    item = waterTypeList.getJSONArray(i);
                    // Index 0 is read with getString, so a numeric type is printed as its digits.
                    typeListContent.append(String.format("%s,浇水%d秒", item.getString(0), item.getInt(1)));
                    typeListContent.append("\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            typeListContent.append("");
        }
        if (waterRowList.length() > 0) {
            for (int i = 0; i < waterRowList.length(); i++) {
                try {
                    item = waterRowList.getJSONArray(i);
                    rowListContent.append(String.format("%d排,%d列,浇水%d秒", totalRow - item.getInt(1), item.getInt(0) + 1, item.getInt(2)));
                    rowListContent.append("\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            rowListContent.append("");
        }

        viewholder.showListTV.setText(String.format("%s%s%s%s%s%s", oneListStart, oneListContent.toString(), rowListStart, rowListContent.toString(), typeListStart, typeListContent.toString()));
    }


    /**
     * Shows a confirmation dialog with no message text and no cancel listener. OK sends the
     * command, toasts success or failure with the content label, and then dismisses the dialog, so
     * the command goes out only from OK.
     */
    private void showConfirmDialog(int deviceId, int cmd, Object data, String content) {
        View.OnClickListener okListener = v -> {
            if (EmptyClient.packMessage(deviceId, cmd, data)) {
                Toast.makeText(mContext, String.format("%s，命令发送成功", content), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, String.format("%s，命令发送失败", content), Toast.LENGTH_SHORT).show();
            }
            DialogUtil.dismiss();
        };
        DialogUtil.showConfirmDialog(mContext,null,okListener,null);
    }

    /**
     * Caches every row's view lookups once per inflated view, so recycled rows skip findViewById;
     * mplant is rebound on each getView.
     */
    static class ViewHolder {
        TextView nameTV;
        TextView plantedDayTV;
        TextView locationTV;
        TextView plantIdTV;
        Block mplant;
        ImageView imageIV;
        LinearLayout soilMoistureView;
        TextView soilMoistureValueTV;
        TextView soilMoistureRangeTV;
        LinearLayout soilFertilityView;
        TextView soilFertilityValueTV;
        TextView soilFertilityRangeTV;
        AppCompatButton addOneBT;
        SeekBar seekBar;
        TextView waterTimeTV;
        AppCompatButton addRowBT;
        AppCompatButton addTypeBT;
        AppCompatButton showBT;
        AppCompatButton backBT;
        AppCompatButton waterCommitBT;
        AppCompatButton stopBT;
        TextView showListTV;
        AppCompatButton upgradeBT;
        AppCompatButton upgradeAllBT;
        AppCompatSeekBar touchThreshBar;
        AppCompatTextView touchThreshTV;
        AppCompatSeekBar plantLightBar;
        AppCompatTextView plantLightTV;
        AppCompatButton inputPlantInfoBT;
        AppCompatButton quadrantSwitchBT;
        AppCompatButton lightByTypeBT;
        AppCompatButton blowAllBT;
        AppCompatButton tagSensorBT;
        AppCompatButton airCommitBT;
        AppCompatButton resetBT;
        AppCompatButton checkPlantBT;
        AppCompatButton getSerialBT;
        AppCompatButton cleanHardOnlineBT;

        /**
         * Hides six plain sections, the fertility panel, the touch settings and the queue text; it
         * is called only from the constructor, when isRootUser is false.
         */
        void hideView(View contentView) {
            contentView.findViewById(R.id.view1).setVisibility(View.GONE);
            contentView.findViewById(R.id.view2).setVisibility(View.GONE);
            contentView.findViewById(R.id.view3).setVisibility(View.GONE);
            contentView.findViewById(R.id.view4).setVisibility(View.GONE);
            contentView.findViewById(R.id.view5).setVisibility(View.GONE);
            contentView.findViewById(R.id.view6).setVisibility(View.GONE);
            contentView.findViewById(R.id.turangfeili_view).setVisibility(View.GONE);
            contentView.findViewById(R.id.touch_setting_content_1).setVisibility(View.GONE);
            showListTV.setVisibility(View.GONE);
        }
        /**
         * Looks up views by id from item_listview, and mplant stays null until getView binds a
         * plant. Visibility is decided once per inflated view, because hideView runs only here.
         */
        ViewHolder(View contentView) {
            nameTV = contentView.findViewById(R.id.baseinfo_name);
            plantedDayTV = contentView.findViewById(R.id.baseinfo_plantedday);
            locationTV = contentView.findViewById(R.id.baseinfo_location);
            plantIdTV = contentView.findViewById(R.id.baseinfo_plant_id);
            imageIV = contentView.findViewById(R.id.baseinfo_image);
            soilMoistureView = contentView.findViewById(R.id.turangshidu_view);
            soilMoistureValueTV = contentView.findViewById(R.id.turangshidu_value);
            soilMoistureRangeTV = contentView.findViewById(R.id.turangshidu_range);
            soilFertilityView = contentView.findViewById(R.id.turangfeili_view);
            soilFertilityValueTV = contentView.findViewById(R.id.turangfeili_value);
            soilFertilityRangeTV = contentView.findViewById(R.id.turangfeili_range);
            addOneBT = contentView.findViewById(R.id.btn_add_one);
            seekBar = contentView.findViewById(R.id.progressBar);
            waterTimeTV = contentView.findViewById(R.id.seekbar_value);
            addRowBT = contentView.findViewById(R.id.btn_add_row);
            addTypeBT = contentView.findViewById(R.id.btn_add_type);
            showBT = contentView.findViewById(R.id.btn_show_list);
            backBT = contentView.findViewById(R.id.btn_back_one);
            waterCommitBT = contentView.findViewById(R.id.btn_commit);
            stopBT = contentView.findViewById(R.id.btn_stop);
            showListTV = contentView.findViewById(R.id.show_water_list);
            upgradeBT = contentView.findViewById(R.id.btn_upgrade);
            upgradeAllBT = contentView.findViewById(R.id.btn_upgrade_all);
            touchThreshBar = contentView.findViewById(R.id.touch_thresh_bar);
            touchThreshTV = contentView.findViewById(R.id.touch_thresh_text);
            plantLightBar = contentView.findViewById(R.id.light_value_bar);
            plantLightTV = contentView.findViewById(R.id.light_value_text);
            inputPlantInfoBT = contentView.findViewById(R.id.btn_plantInfo_input);
            quadrantSwitchBT = contentView.findViewById(R.id.btn_quadrant_switch);
            lightByTypeBT = contentView.findViewById(R.id.btn_light_by_type);
            blowAllBT = contentView.findViewById(R.id.btn_brow_all);
            tagSensorBT = contentView.findViewById(R.id.btn_tag_moist_sensor);
            airCommitBT = contentView.findViewById(R.id.btn_air_by_type);
            resetBT = contentView.findViewById(R.id.btn_reset);
            checkPlantBT = contentView.findViewById(R.id.btn_check_plant);
            getSerialBT = contentView.findViewById(R.id.btn_serial_get);
            cleanHardOnlineBT = contentView.findViewById(R.id.btn_clean_online_by_hard);
            mplant = null;
            if (!isRootUser) {
                hideView(contentView);
            }
        }
    }

}
