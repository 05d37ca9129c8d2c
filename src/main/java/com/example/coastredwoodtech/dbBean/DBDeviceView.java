/*
 * LitePal model of one grid cell of a device, keyed by deviceId plus x (column) and y (row). Each
 * cell holds the plant placed there, an online flag, block and group numbers and an updateTime.
 * initView seeds a blank cell for every position. The update methods then look a cell up by device
 * and position and overwrite some of its fields, and the query helpers read cells back or return
 * the newest updateTime.
 */
package com.example.coastredwoodtech.dbBean;

import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DBDeviceView extends LitePalSupport {
    private int deviceId;
    @Column(defaultValue = "0", nullable = false)
    private int plantId;
    private int x;
    private int y;

    @Column(defaultValue = "0",nullable = false)
    private int updateTime;
    private int online;
    @Column(defaultValue = "-1", nullable = false)
    private int block;
    @Column(defaultValue = "-1", nullable = false)
    private int group;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getPlantId() {
        return plantId;
    }

    public void setPlantId(int plantId) {
        this.plantId = plantId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Creates _totalRow × _totalLine rows, with x taken from the inner loop and y from the outer
     * one. For example, 2 rows and 3 lines give 6 cells with x 0..2 and y 0..1, all offline and
     * with plant 0. Calling it again for the same device adds a second set of cells.
     */
    public static void initView(int deviceId, int _totalRow, int _totalLine) {
        for (int i = 0; i < _totalRow; i++) {
            for (int k = 0; k < _totalLine; k++) {
                DBDeviceView item = new DBDeviceView();
                item.setDeviceId(deviceId);
                item.setX(k);
                item.setY(i);
                item.setOnline(0);
                item.setPlantId(0);
                item.save();
            }
        }
    }

    /**
     * Expects the cell to exist already, as initView creates it; the first match is updated in
     * place and saved.
     */
    public static void updatePlantInfo(int deviceId, int x, int y, int plantId, int _online, int _update_time, int _block, int _group) {
        DBDeviceView item = LitePal.where("deviceId=? and x=? and y=?", String.valueOf(deviceId), String.valueOf(x), String.valueOf(y)).findFirst(DBDeviceView.class);
        item.setPlantId(plantId);
        item.setOnline(_online);
        item.setBlock(_block);
        item.setGroup(_group);
        item.setUpdateTime(_update_time);
        item.save();
    }

    /**
     * Changes only the plant id; online, block, group and updateTime keep their stored values.
     */
    public static void updatePlantState(int deviceId, int x, int y, int plantId) {
        DBDeviceView item = LitePal.where("deviceId=? and x=? and y=?", String.valueOf(deviceId), String.valueOf(x), String.valueOf(y)).findFirst(DBDeviceView.class);
        item.setPlantId(plantId);
        item.save();
    }

    public static void updateModuleState(int deviceId, int x, int y, int _online) {
        DBDeviceView item = LitePal.where("deviceId=? and x=? and y=?", String.valueOf(deviceId), String.valueOf(x), String.valueOf(y)).findFirst(DBDeviceView.class);
        item.setOnline(_online);
        item.save();
    }

    /**
     * Returns the device's cells with the highest y first.
     */
    public static List<DBDeviceView> getAllPlantViewByDeviceId(int device_id) {
        return LitePal.where("deviceId = ?", String.valueOf(device_id)).order("y desc").find(DBDeviceView.class);
    }

    /**
     * Returns the newest updateTime among the device's cells, or 0 when the device has no cells.
     */
    public static int plantPositionLastUpdateTime(int device_id) {
        int update_time = 0;
        DBDeviceView item = LitePal.select().where("deviceId==?", String.valueOf(device_id)).order("updateTime desc").findFirst(DBDeviceView.class);
        if (item != null)
            update_time = item.getUpdateTime();
        return update_time;
    }

    /**
     * Maps each column x that has an online cell to that cell's block. If one column holds several
     * distinct blocks, the one read last is kept. Returns null rather than an empty map when no
     * cell is online, and closes the cursor on both paths.
     */
    public static Map<Integer, Integer> getXGroupItem(int deviceId) {
        Map<Integer, Integer> xBlockMap = new HashMap<>();
        Cursor cursor = LitePal.findBySQL("SELECT DISTINCT x,block FROM dbdeviceview where deviceId=? AND `online`=1", String.valueOf(deviceId));
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int x = cursor.getInt(cursor.getColumnIndex("x"));
                int block = cursor.getInt(cursor.getColumnIndex("block"));

                xBlockMap.put(x, block);
            }
            cursor.close();
            return xBlockMap;
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
