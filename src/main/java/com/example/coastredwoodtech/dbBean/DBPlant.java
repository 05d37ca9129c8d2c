package com.example.coastredwoodtech.dbBean;

import java.util.Date;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * One plant of a device, synced from queryplant. plantId is unique, so findPlantById returns at
 * most one row. xPosition and yPosition are only queried and ordered by (Block, Device).
 */
public class DBPlant extends LitePalSupport {
    @Column(unique = true)
    private int plantId;
    private int deviceId;
    private int type;
    @Column(defaultValue = "0", nullable = false)
    private int updateTime;
    private int touchThresh;
    private Date date;
    private int xPosition;
    private int yPosition;

    public static DBPlant findPlantById(int plantId) {
        return LitePal.where("plantId = ?", String.valueOf(plantId)).findFirst(DBPlant.class);
    }

    /**
     * Newest updateTime among the device's plants, or 0 when it has none.
     */
    public static int plantLastUpdateTime(int deviceId) {
        int update_time = 0;
        DBPlant item = LitePal.where("deviceId = ?", String.valueOf(deviceId)).order("updateTime desc").findFirst(DBPlant.class);
        if (item != null)
            update_time = item.getUpdateTime();
        return update_time;
    }

    public void setPlantId(int plantId) {
        this.plantId = plantId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public void setTouchThresh(int touchThresh) {
        this.touchThresh = touchThresh;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
