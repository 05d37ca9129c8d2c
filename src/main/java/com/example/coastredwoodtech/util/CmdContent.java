/*
 * Holds the app-wide constants: server addresses, the integer command codes carried in messages
 * between app, server and devices, heartbeat timing, and a few shared static objects. The static
 * queues and lists are created once when the class loads and are shared by every caller; they are
 * not copied.
 */
package com.example.coastredwoodtech.util;

import com.example.coastredwoodtech.dbBean.DBPlantInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All command codes in this class have distinct values. Keep new ones distinct so that a switch on
 * the code stays unambiguous.
 */
public class CmdContent {

    /****************************应用常量*******************************/
    public final static String HTTP_SERVER_URL = "http://www.plant-server.example:9001";    //HTTP请求地址端
    /**
     * Package-private, so only classes in the util package, such as the client that opens the
     * socket, can read it.
     */
    final static String WS_SERVER_URL = "ws://www.plant-server.example:9001";  //WebSocket服务地址

    /**
     * Package-private like the login and return codes below, unlike the public command codes.
     */
    final static int HEARTBEAT_CMD = 102 ;    //心跳命令
    /**
     * Login, logout and other-user-login events use five-digit values, well clear of the small
     * command codes.
     */
    static final int NMT_LOGIN  = 20000;
    static final int DEVICE_LOGOUT  = 19000;
    static final int OTHER_USER_LOGIN = 21000;
    static final int NMT_RETURN = 12000;  //默认回调事件

    /**
     * Values 1 and 2 are device information types, separate from the command numbering below.
     */
    public final static int NMT_MOIST = 1 ;      //服务器控制设备类型(信息)
    public final static int NMT_EC  = 2   ;      //和1 一样

    /**
     * File transfer codes 11 and 12 sit between the touch codes and the 20s range.
     */
    public final static int PI_UPLOAD_FILE      = 11 ;      //PI文件上传
    public final static int PI_DOWNLOAD_FILE    = 12 ;      //PI文件下载

    /**
     * Both queues are built with the same capacity and differ only in the boolean argument given
     * to MyQueue.
     */
    public static final MyQueue USED_QUEUE = new MyQueue(1000 , false); //设置队列长度为1000
    public static final MyQueue STORAGE_QUEUE = new MyQueue(1000 , true); //设置队列长度为1000

    /**
     * The 401 to 407 range groups plant check, reset, serial, threshold and light requests.
     */
    public static final int PLANT_CHECK = 402 ;   //植物检查发送
    public static final int PLANT_RESET = 401 ;   //植物重置
    public static final int GET_PLANT_SERIAL = 403 ; //获取所有模块的序列号


    /*********************服务器控制设备功能*************************/
    public static final int NMT_RESTART_PROGRAM = 104 ;         //程序重启
    /**
     * The 103 to 111 range holds server-issued device and module control commands.
     */
    public static final int NMT_REBOOT = 105 ;                  //设备重启
    public static final int NMT_RECHECK_PLANT_LIST = 106 ;      //重新检查模块电容量
    public static final int NMT_RECHECK_MODULE_LIST = 107 ;     //重新初始化模块
    public static final int NMT_UPDATE_HARDWARE = 108 ;         //硬件版本升级

    /**
     * The 500 range is for bulk light, air and watering operations.
     */
    public static final int LIGHT_BY_TYPE = 500 ;               //根据类型进行灯
    public static final int AIR_LIST_COMMIT = 501 ;             //随机操作所有数据并拼接
    public static final int BLOW_ALL = 502 ;                     //浇灌所有数据

    /**
     * Same magnitude as the login events, so it does not collide with any command code.
     */
    public static final int PI_LOG_MESSAGE = 10000 ;    //PI日志数据前端接收
    public static final int NMT_UPDATE_SOFTWARE = 103 ;   //设备更新信息

    /***********************客户端触摸回调值*************************/
    //客户端控制命令值
    public static final int WATER_LIST = 29 ;               //水龙头信息
    /**
     * Touch-side callback codes run from 5 to 41; the 200s and 300s hold database, online-state
     * and receipt messages.
     */
    public static final int END_CHECK_MODULE_STATE = 24 ;   //结束模块功能
    public static final int END_CHECK_PLANT_STATE = 25 ;    //结束触摸功能
    public static final int EMERGENCY_STOP_WATERING = 30 ;  //紧急停止命令
    public static final int INIT_UPDATE_PLANT_STATE = 26 ;  //初始化模块电容量
    public static final int GET_SYSTEM_SETTING = 41 ;       //获取系统设置命令
    public static final int SET_SYSTEM_SETTINGS = 40 ;      //设置系统设置
    public static final int PLANT_SELECT = 7 ;             //植物选择
    public static final int PLANT_LONG_TOUCH = 5 ;          //长触摸
    public static final int PLANT_DOUBLE_TOUCH = 6 ;        //双击触摸
    public static final int UPGRADE_ONE_PLANT_PROGRAM = 8 ; //升级模块程序
    public static final int UPGRADE_ROW_PLANT_PROGRAM = 9;  //升级行植物模块
    /**
     * The 201 to 203 range covers online state, database restore and forced module updates.
     */
    public static final int ALL_PLANT_ONLINE = 202 ;        //所有模块上线
    public static final int CLEAN_PLANT_ONLINE_BY_HARD = 404;   //清除需要手动处理的命令
    public static final int UPDATE_DATABASE = 201 ;         //恢复值出厂设置
    public static final int RECHECK_MODULE_LIST = 109 ;     //重新检查模块，并且模块返回所有信息
    public static final int PLANT_ONLINE_BY_HANDLE = 111 ;  //单个植物上线
    public static final int RESET_PLANT_INFO = 110 ;        //恢复植物数据
    public static final int MESSAGE_BASED_RECEIPT = 300 ;   //基于回执的消息，接收成功后发送回调数据
    public static final int GET_PLANT_TOUCH_THRESH = 405;   //获取所有模块的阈值
    public static final int GET_PLANT_LIGHT_VALUE = 406 ;   //获取所有模块的灯值
    public static final int SET_PLANT_LIGHT_VALUE = 407 ;   //设置行数据灯--数据
    public static final int ALTER_DEVICE_NAME = 301 ;       //修改植物名字
    public static final int TAG_MOIST_SENSOR = 302 ;        //监测模块电容量是否有变动
    public static final int UPDATE_MODULE_STATE = 22 ;      //根据模块信息反馈改变模块状态
    public static final int UPDATE_PLANT_TOUCH_THRESH = 23 ;//根据模块触摸值（阈值）
    public static final int UPDATE_PLANT_STATE = 21 ;       //根据模块电容值更改模块状态

    /**
     * Shares the 200s with ALL_PLANT_ONLINE and UPDATE_DATABASE, but with its own value.
     */
    public static final int NMT_UPDATE_MODULES_FORCE = 203 ;    //强制更新模块直接升级包

    /**
     * The limit that HeartbeatService.checkHeartbeatConnect puts on the time between a ping and its pong.
     */
    public static final int HEARTBEAT_DELAY_MAX = 2000 ;    //心跳最大时差
    /**
     * HeartbeatService uses this both as the thread sleep and as the alarm delay, so one round
     * runs about every two minutes. Because it is much larger than HEARTBEAT_DELAY_MAX, a round
     * with no recorded pong always triggers a reconnect.
     */
    public static final int SEND_HEARTBEAT_TIME =  120000 ;    //心跳发送间隔(毫秒)
    /**
     * A mutable static list shared app-wide. ArrayList does no locking, so writers on different
     * threads must coordinate.
     */
    public static List<Integer> waterTimes = new ArrayList<>() ;
    /**
     * Null until some caller assigns it, so readers must handle null.
     */
    public static List<DBPlantInfo> plantInfos ;    //植物数据表


    //app更新包升级
    public static final String app_uri = "http://www.plant-server.example/plant-app.apk";

}
