/*
 * LitePal model of a water box fitted to a device line. Each box holds its own unique id, the
 * device and line it belongs to, water and EC readings, and an updateTime. Boxes can be looked up
 * by box id or by device id, and waterBoxLastUpdateTime finds the newest updateTime across all
 * boxes of a user's devices.
 */
package com.example.coastredwoodtech.dbBean;

import java.util.List;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DBWaterbox extends LitePalSupport {
    @Column(unique = true)
    private int waterboxId;
    @Column(nullable = false)
    private int deviceId;
    @Column(nullable = false)
    private int line;
    @Column(defaultValue = "0", nullable = false)
    private int updateTime;
    @Column(defaultValue = "0", nullable = false)
    private float waterValue;
    @Column(defaultValue = "0", nullable = false)
    private float ecValue;

    public float getEcValue() {
        return ecValue;
    }

    public void setEcValue(float ecValue) {
        this.ecValue = ecValue;
    }

    public float getWaterValue() {
        return waterValue;
    }

    public void setWaterValue(float waterValue) {
        this.waterValue = waterValue;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    /**
     * Loads every row into memory and counts them.
     */
    public static int itemCount() {
        return LitePal.findAll(DBWaterbox.class).size();
    }

    public int getWaterboxId() {
        return waterboxId;
    }

    public void setWaterboxId(int waterboxId) {
        this.waterboxId = waterboxId;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public static DBWaterbox findWaterBoxById(int waterBoxId) {
        return LitePal.select().where("waterboxId = ?",
                String.valueOf(waterBoxId)).findFirst(DBWaterbox.class);
    }

    /**
     * Returns every box on the device, in no set order.
     */
    public static List<DBWaterbox> findWaterBoxByDeviceId(int deviceId) {
        return LitePal.select().where("deviceId==?", String.valueOf(deviceId)).find(DBWaterbox.class);
    }

    /**
     * The IN list comes from DBDevice.getIdListString, so devices 3 and 7 give "deviceId in
     * (3,7)". The largest updateTime among those boxes is returned, or 0 when none match.
     */
    public static int waterBoxLastUpdateTime(String userId) {
        int update_time = 0;
        DBWaterbox item = LitePal.select("updateTime").where(String.format("deviceId in (%s)", DBDevice.getIdListString(userId))).order("updateTime desc").findFirst(DBWaterbox.class);
        if (item != null)
            update_time = item.getUpdateTime();
        return update_time;
    }
}
