/*
 * Holds the custom push-receive permission name as a constant string.
 */
package com.example.coastredwoodtech;

public final class Manifest {
  public static final class permission {
    /**
     * 自定义权限
     */
    public static final String MIPUSH_RECEIVE = "com.example.coastredwoodtech.permission.MIPUSH_RECEIVE";
  }
}
