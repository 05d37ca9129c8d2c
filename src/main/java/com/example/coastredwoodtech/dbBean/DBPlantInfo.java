/*
 * LitePal model of a plant kind: a required name, a unique type number, an updateTime and three
 * image paths. The static helpers look a plant up by name or by type, returning the first match or
 * null. plantInfoLastUpdateTime reports the newest updateTime across all plants, or 0 when the
 * table is empty.
 */
package com.example.coastredwoodtech.dbBean;

import org.litepal.LitePal;
import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class DBPlantInfo extends LitePalSupport {
    @Column(nullable = false)
    private String name;
    /**
     * The unique constraint means findPlantInfoByType matches at most one row.
     */
    @Column(unique = true)
    private int type;
    @Column(defaultValue = "0", nullable = false)
    private int updateTime;
    private String show_image_path;
    private String checked_image_path;
    private String base_image_path;

    /**
     * Only the updateTime column is loaded, and the descending order makes the first row the
     * maximum.
     */
    public static int plantInfoLastUpdateTime() {
        int update_time = 0;
        DBPlantInfo item = LitePal.select("updateTime").order("updateTime desc").findFirst(DBPlantInfo.class);
        if (item != null)
            update_time = item.getUpdateTime();
        return update_time;
    }

    /**
     * Compares the name exactly and returns null when no plant matches.
     */
    public static DBPlantInfo findPlantInfoByName(String plantName) {
        return LitePal.select().where("name = ?", plantName).findFirst(DBPlantInfo.class);
    }

    public static DBPlantInfo findPlantInfoByType(int plantType) {
        return LitePal.select().where("type = ?", String.valueOf(plantType)).findFirst(DBPlantInfo.class);
    }

    public void setName(String plantName) {
        this.name = plantName;
    }

    public String getName() {
        return this.name;
    }

    public void setType(int plantType) {
        this.type = plantType;
    }

    public int getType() {
        return this.type;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public String getShow_image_path() {
        return show_image_path;
    }

    public void setShow_image_path(String show_image_path) {
        this.show_image_path = show_image_path;
    }

    public String getChecked_image_path() {
        return checked_image_path;
    }

    public void setChecked_image_path(String checked_image_path) {
        this.checked_image_path = checked_image_path;
    }

    public String getBase_image_path() {
        return base_image_path;
    }

    public void setBase_image_path(String base_image_path) {
        this.base_image_path = base_image_path;
    }
}
