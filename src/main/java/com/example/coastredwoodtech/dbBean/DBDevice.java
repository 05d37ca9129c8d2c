/*
 * LitePal model of a user's device rows, each holding a grid size (totalRow by totalLine), a type,
 * a name and an updateTime. The static helpers find a device by id, list a user's devices, or
 * return the newest updateTime so callers can tell what has changed. getIdListString turns a
 * user's device ids into a comma list, which DBWaterbox.waterBoxLastUpdateTime splices into an IN
 * clause.
 */
package com.example.coastredwoodtech.dbBean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DBDevice extends LitePalSupport {
    @Column(nullable = false)
    private int type;
    @Column(nullable = false)
    private int totalLine;
    @Column(nullable = false)
    private int totalRow;
    @Column(nullable = false)
    private String userId;
    @Column(nullable = false)
    private int deviceId;
    @Column(nullable = false, defaultValue = " ")
    private String deviceName;
    @Column(defaultValue = "0", nullable = false)
    private int updateTime;
    @Column(defaultValue = "0", nullable = false)
    private boolean is_init;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalLine() {
        return totalLine;
    }

    public void setTotalLine(int _TotalLine) {
        this.totalLine = _TotalLine;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int _TotalRow) {
        this.totalRow = _TotalRow;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String User_id) {
        this.userId = User_id;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setIsInit(boolean _isInit) {
        this.is_init = _isInit;
    }

    public boolean getIsInit() {
        return this.is_init;
    }

    public void setUpdateTime(int _UpdateTime) {
        this.updateTime = _UpdateTime;
    }

    /**
     * Matches on deviceId alone and returns the first row, or null when there is none; the
     * overload below also requires the user id to match.
     */
    public static DBDevice findDeviceById(int deviceId) {
        return LitePal.select().where("deviceId = ?",
                String.valueOf(deviceId)).findFirst(DBDevice.class);
    }

    public static DBDevice findDeviceById(int deviceId, String userId) {
        return LitePal.select().where("deviceId = ? and userId = ?",
                String.valueOf(deviceId), userId).findFirst(DBDevice.class);
    }

    /**
     * Selects only updateTime and sorts it descending, so the first row holds the user's largest
     * updateTime; the result is 0 when the user has no devices.
     */
    public static int devicesLastUpdateTime(String user_id) {
        int update_time = 0;
        DBDevice item = LitePal.select("updateTime").where("userId==?", user_id).order("updateTime desc").findFirst(DBDevice.class);
        if (item != null)
            update_time = item.getUpdateTime();
        return update_time;
    }

    /**
     * Rows are ordered by type ascending, and getIdList and getIdListString keep that order.
     */
    public static List<DBDevice> findDeviceListByUserId(String userId) {
        return LitePal.select().where("userId == ?", userId)
                .order("type asc")
                .find(DBDevice.class);
    }

    public static List<Integer> getIdList(String _userId) {
        List<Integer> idList = new ArrayList<>();
        List<DBDevice> items = findDeviceListByUserId(_userId);
        for (int i = 0; i < items.size(); i++) {
            idList.add(items.get(i).getDeviceId());
        }
        return idList;
    }

    /**
     * For example, ids 3 and 7 build "3,7," and the trailing comma is cut off to give "3,7". With
     * no devices the string stays empty.
     */
    public static String getIdListString(String user_id) {
        String s = "";
        List<DBDevice> items = findDeviceListByUserId(user_id);
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                s += String.format("%d,", items.get(i).getDeviceId());
            }
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

}
