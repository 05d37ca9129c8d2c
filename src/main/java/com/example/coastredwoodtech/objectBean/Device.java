/*
 * Presents one DBDevice row, found by deviceId through LitePal, as a device model. Most setters
 * compare with the stored value and write and save only on a change, while setUpdateTime always
 * saves. The device's plants and water boxes are queried fresh on each call. Online state is kept
 * only in memory and is never persisted.
 */
package com.example.coastredwoodtech.objectBean;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.dbBean.DBWaterbox;

import java.util.List;

import org.litepal.LitePal;

public class Device {
    private DBDevice dbDevice;
    private int deviceId;

    private boolean online;

    public Device(int deviceId) {
        this.dbDevice = null;
        this.deviceId = deviceId;
        dbDevice = LitePal.where("deviceId = ?", String.valueOf(deviceId)).findFirst(DBDevice.class);
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    //设备类型；
    public int getType() {
        return this.dbDevice.getType();
    }

    /**
     * Compares first so an unchanged value triggers no database write.
     */
    public void setType(int type) {
        if (type != this.dbDevice.getType()) {
            this.dbDevice.setType(type);
            this.dbDevice.save();
        }
    }
    public int getTotalLine() {
        return this.dbDevice.getTotalLine();
    }

    public void setTotalLine(int totalLine) {
        if (totalLine != this.dbDevice.getTotalLine()) {
            this.dbDevice.setTotalLine(totalLine);
            this.dbDevice.save();

        }
    }
    public int getTotalRow() {
        return this.dbDevice.getTotalRow();
    }

    public void setTotalRow(int totalRow) {
        if (totalRow != this.dbDevice.getTotalRow()) {
            this.dbDevice.setTotalRow(totalRow);
            this.dbDevice.save();
        }
    }
    public String getUserId() {
        return this.dbDevice.getUserId();
    }
    /**
     * Removes the database row; the object keeps its reference and its id.
     */
    public void deleteInstance(){
        if (dbDevice != null){
            dbDevice.delete();
        }
    }

    public List<DBPlant> getAllPlants() {
        // Highest yPosition comes first, so plants are listed from the top row down.
        return LitePal.where("deviceId = ?", String.valueOf(deviceId)).order("yPosition desc").find(DBPlant.class);
    }
    public List<DBWaterbox> getAllWaterboxs(){
        // Water boxes come back in ascending line order.
        return LitePal.where("deviceId = ?", String.valueOf(deviceId)).order("line asc").find(DBWaterbox.class);
    }

    public String getDeviceName() {
        String name = this.dbDevice.getDeviceName();
        // Turning null into "" lets callers compare names with equals without a null check.
        if (name == null) {
            name = "";
        }
        return name;
    }

    public void setDeviceName(String name) {
        // The argument must not be null because equals is called on it.
        if (!name.equals(this.dbDevice.getDeviceName())) {
            this.dbDevice.setDeviceName(name);
            this.dbDevice.save();
        }
    }

    /**
     * Unlike the other setters, this one saves even when the time is unchanged.
     */
    public void setUpdateTime(int updateTime) {
        this.dbDevice.setUpdateTime(updateTime);
        this.dbDevice.save();
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Set by callers, for example before the adapter picks the online or offline icon.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }


}
