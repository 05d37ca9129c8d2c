package com.example.coastredwoodtech.dbBean;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 在本机登录过的用户，首次登录时保存
 */
public class DBUser extends LitePalSupport {
    @Column(unique = true, nullable = false)
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
