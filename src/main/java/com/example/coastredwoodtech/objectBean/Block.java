/*
 * Wraps one grid cell of a device's plant layout by joining database rows loaded through LitePal.
 * The cell's DBDeviceView row comes first, then the DBPlant it points to, then the DBPlantInfo for
 * that plant's type, and finally the owning DBDevice. The three-argument constructor needs this
 * order because each lookup uses the result of the one before. EC, shidu and light readings and
 * the view position live only in memory and start at 0. Setters change the view and info rows in
 * memory without calling save here.
 */
package com.example.coastredwoodtech.objectBean;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.dbBean.DBPlantInfo;

import org.litepal.LitePal;

public class Block {
    private DBDeviceView dbDeviceView;
    private DBPlantInfo dbPlantInfo;
    private DBPlant dbPlant;
    private DBDevice dbDevice;
    private String plantName;
    private String plantIcon;
    private String plantCheckedIcon;
    private String plantShowIcon;
    private int viewPosition;
    /**
     * Sensor readings are not loaded from or written to the database; they stay 0 until set.
     */
    private float ecValue = 0;
    private float shiduValue = 0;
    private int lightValue = 0;
    private int deviceId;

    /**
     * Finds the plant by grid coordinates only, leaving the view, info and device rows null, so
     * getters that read those need the three-argument constructor.
     */
    public Block(int xPosition, int yPosition) {
        dbPlant = LitePal.where("xPosition = ? and yPosition=?", String.valueOf(xPosition), String.valueOf(yPosition))
                .findFirst(DBPlant.class);
    }

    public Block(int deviceId, int x, int y) {
        this.deviceId = deviceId;
        dbDeviceView = LitePal.where("deviceId = ? and x =? and y = ?",
                String.valueOf(deviceId), String.valueOf(x), String.valueOf(y))
                .findFirst(DBDeviceView.class);
        // getPlantId reads dbDeviceView, so this query must follow the view-row lookup above.
        dbPlant = LitePal.where("plantId = ?", String.valueOf(getPlantId())).findFirst(DBPlant.class);
        // getType falls back to 0 when no plant row was found, and that 0 is then passed to the
        // info lookup.
        dbPlantInfo = DBPlantInfo.findPlantInfoByType(getType());
        dbDevice = DBDevice.findDeviceById(deviceId);
    }

    public int getPlantId() {
        return this.dbDeviceView.getPlantId();
    }

    public void setPlantId(int plantId) {
        // Writes only when the id changes; persisting the row is left to whoever holds it.
        if (plantId != getPlantId()) {
            this.dbDeviceView.setPlantId(plantId);
        }
    }
    /**
     * Reports not initialised when the device row is missing.
     */
    public boolean getIsInit() {
        if (dbDevice != null)
            return dbDevice.getIsInit();
        else
            return false;
    }
    public int getDeviceId() {
        return this.deviceId;
    }

    public int getType() {
        if (dbPlant != null)
            return dbPlant.getType();
        else
            return 0;
    }

    public float getEcValue() {
        return ecValue;
    }

    public void setEcValue(float ecValue) {
        this.ecValue = ecValue;
    }

    public float getShiduValue() {
        return shiduValue;
    }

    public void setShiduValue(float shiduValue) {
        this.shiduValue = shiduValue;
    }


    public int getDate() {
        return this.dbDeviceView.getUpdateTime();
    }

    public String getPlantName() {
        return this.dbPlantInfo.getName();
    }

    public void setPlantName(String plantName) {
        this.dbPlantInfo.setName(plantName);
    }

    public String getPlantIcon() {
        // An online value of 0 means the cell shows a fixed placeholder image instead of the
        // plant's base image.
        if (this.dbDeviceView.getOnline() == 0)
            return "http://www.placeholder-host.example/place_holder.png";
        else
            return this.dbPlantInfo.getBase_image_path();
    }

    public String getPlantShowIcon() {
        return this.dbPlantInfo.getShow_image_path();
    }

    public String getPlantCheckedIcon() {
        return this.dbPlantInfo.getChecked_image_path();
    }

    public int getYPosition() {
        return dbDeviceView.getY();
    }

    public int getXPosition() {
        return dbDeviceView.getX();
    }

    /**
     * The horizontal position maps straight across from the stored x.
     */
    public int getViewPosition_X() {
        return getXPosition();
    }

    public int getViewPosition_Y() {
        // Flips the vertical axis against the device's row count, e.g. with totalRow 4, stored y 0
        // becomes view row 3 and y 3 becomes row 0.
        return dbDevice.getTotalRow() - getYPosition() - 1;
    }

    public int getViewPosition() {
        return this.viewPosition;

    }

    public void setViewPosition(int viewPosition) {
        this.viewPosition = viewPosition;
    }

    public int getOnline() {
        return dbDeviceView.getOnline();
    }

    public void setOnline(int isOnline) {
        // Changes the view row only when the value differs, without saving it.
        if (isOnline != getOnline()) {
            this.dbDeviceView.setOnline(isOnline);
        }
    }

    public int getLightValue() {
        return lightValue;
    }

    public void setLightValue(int lightValue) {
        this.lightValue = lightValue;
    }
    public int getGroup(){
        return dbDeviceView.getGroup();
    }
    public int getBlock(){
        return dbDeviceView.getBlock();
    }
}
