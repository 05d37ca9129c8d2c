/*
 * Wraps one DBWaterbox row found by waterboxId and reads its fields directly. Each setter writes
 * and saves the row only when the new value differs from the stored one. Type and device name come
 * from the owning DBDevice, which is looked up by the box's deviceId on every call and never
 * cached.
 */
package com.example.coastredwoodtech.objectBean;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBWaterbox;

import org.litepal.LitePal;

public class WaterBox {
    /**
     * Stays null if the constructor's query finds no row with this id.
     */
    private DBWaterbox dbWaterbox = null;
    private int waterboxId;

    public WaterBox(int waterboxId){
        this.waterboxId = waterboxId;
        dbWaterbox = LitePal.where("waterboxId = ?", String.valueOf(this.waterboxId)).findFirst(DBWaterbox.class);
    }

    public int getWaterboxId() {
        return waterboxId;
    }

    public int getDeviceId() {
        return dbWaterbox.getDeviceId();
    }

    public void setDeviceId(int deviceId) {
        // Comparing first avoids a save when the device id has not changed.
        if (deviceId!=dbWaterbox.getDeviceId()){
            this.dbWaterbox.setDeviceId(deviceId);
            dbWaterbox.save();
        }
    }

    public float getEcValue() {
       return dbWaterbox.getEcValue();
    }

    public void setEcValue(float ecValue) {
        // Exact float comparison, so any difference at all, however small, causes a save.
        if (ecValue!=dbWaterbox.getEcValue()){
            dbWaterbox.setEcValue(ecValue);
            dbWaterbox.save();
        }
    }


    public int getLine() {
        return dbWaterbox.getLine();
    }

    public void setLine(int line) {
        // Saves only on a change of line, the same pattern as the other setters.
        if (line!=dbWaterbox.getLine()){
            dbWaterbox.setLine(line);
            dbWaterbox.save();
        }
    }

    public float getWaterValue(){
        return dbWaterbox.getWaterValue();
    }

    public void setWaterValue(float waterValue) {
        // Exact float comparison, as in setEcValue.
        if (waterValue!=dbWaterbox.getWaterValue()){
            dbWaterbox.setWaterValue(waterValue);
            dbWaterbox.save();
        }
    }
    public int getType(){
        // Runs a query on every call and expects a DBDevice row with the box's deviceId to exist.
        return LitePal.where("deviceId = ?",
                String.valueOf(dbWaterbox.getDeviceId())).findFirst(DBDevice.class).getType();
    }
    public String getDeviceName(){
        // Returns the stored name as is, so it can be null, unlike Device.getDeviceName.
        return LitePal.where("deviceId = ?",
                String.valueOf(dbWaterbox.getDeviceId())).findFirst(DBDevice.class).getDeviceName();
    }
}
