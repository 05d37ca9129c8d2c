/*
 * Keeps a single WebSocket connection to the server in a static field and routes traffic both ways
 * through it. BuildWebSocketConnect creates the client and blocks until the handshake ends. onOpen
 * then logs the user in. Each incoming binary frame is UTF-8 JSON with pi_serial_id, cmd and data,
 * and is turned by cmd into a Bundle for a local broadcast, a receipt broadcast, a toast or a
 * notification. Outgoing packMessage calls build the same JSON shape and pass through sendMessage,
 * which reconnects once when isSendAble is false. setContext must run first, because toasts,
 * broadcasts and notifications all use mContext.
 */
package com.example.coastredwoodtech.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.example.coastredwoodtech.MyApplication;
import com.example.coastredwoodtech.R;
import com.example.coastredwoodtech.StartActivity;
import com.example.coastredwoodtech.broadcast.BroadcastUtil;
import com.example.coastredwoodtech.service.HeartbeatService;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class EmptyClient extends WebSocketClient{

    /**
     * The one live client; volatile so every thread sees a replacement. Null means none has been
     * built yet or the current one has closed.
     */
    private static volatile WebSocketClient webSocketClient = null;
    private static String TAG="EmptyClient";
    private final static String serverUri = "ws://ws.example:9001/cws";
    /**
     * Shared by toasts, broadcasts and notifications; stays null until setContext is called.
     */
    private static Context mContext = null;
    //服务器是否可用（不可用则尝试重连）
    private static volatile boolean isSendAble = false;
    /**
     * Read once when the class loads; sendUserLogin reads it again on every open.
     */
    private static String _user = MyApplication.getUser_2();
    /**
     * Wall-clock milliseconds of the last HEARTBEAT_CMD reply. It is zero until one arrives and is
     * reset to zero on every open.
     */
    private static long pongDate = 0;

    /**
     * Private, so BuildWebSocketConnect is the only place that creates instances.
     */
    private EmptyClient(URI serverUri) {
        super(serverUri);
    }

    /**
     * Does nothing while an open client exists. isSendAble is set true before connectBlocking and
     * back to false if the handshake fails, so on return it tells whether the connection is up.
     * The calling thread is blocked until the handshake ends.
     */
    public static void BuildWebSocketConnect(){
        if(webSocketClient==null||!webSocketClient.isOpen()){
            try {
                // Replaces any old closed client. Its later onClose is ignored by the identity
                // check there.
                webSocketClient = new EmptyClient(new URI(serverUri));
                isSendAble = true;
                //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                if(!webSocketClient.connectBlocking())isSendAble = false;
            } catch (URISyntaxException e) {
                Toast.makeText(mContext,"服务器网址异常，无法连接",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (InterruptedException e) {
                isSendAble = false;
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                showToast("服务器状态异常，无法连接",Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    public static long getPongDate(){
        return pongDate;
    }

    /** 断开websocket连接 */
    public static void closeWebSocket(){
        // Clears the HeartbeatService start flag before closing. closeBlocking waits for the close
        // handshake, and onClose then nulls the field and clears isSendAble.
        if(webSocketClient!=null) {
            HeartbeatService.setStartHeartbeatFlag(false);
            try {
                webSocketClient.closeBlocking();
            } catch (InterruptedException e) {
                Log.e(TAG,"websocketg关闭失败");
                e.printStackTrace();
            }
            Log.d(TAG,"close,已清除WebSocket并设置isSendAble");
        }
    }

    public static void setContext(Context context) { mContext = context; }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        sendUserLogin();
        pongDate = 0;
    }

    /**
     * Takes the current user each time. An empty user only shows a toast. Otherwise it sends
     * NMT_LOGIN with device id 0, and because isSendAble was set before connectBlocking,
     * sendMessage sends without trying to reconnect.
     */
    private void sendUserLogin(){
        _user = MyApplication.getUser_2();
        if(!_user.equals("")){
            packMessage(0,CmdContent.NMT_LOGIN,_user);
        }else showToast("注册用户为空",Toast.LENGTH_LONG);
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * Example: {"pi_serial_id":3,"cmd":NMT_EC,"data":{"value":1.5,"x":2,"y":4}} is broadcast as
     * action "NMT_EC" with device_id 3, value 1.5f, x 2 and y 4. A missing pi_serial_id or cmd
     * throws a JSONException, and the frame is dropped.
     */
    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            String string_data = (MessageTurnTool.convertByteToString(bytes));
            JSONObject json_data = new JSONObject(string_data);
            int device_id = json_data.getInt("pi_serial_id");
            int cmd = json_data.getInt("cmd");
            Bundle bundle = new Bundle();
            if (cmd==CmdContent.NMT_EC){
                //返回电导率
                String action = "NMT_EC";
                JSONObject data = json_data.getJSONObject("data");
                bundle.putInt("device_id",device_id);
                // Read as a double and narrowed to float, while GET_PLANT_LIGHT_VALUE below sends
                // value as an int.
                bundle.putFloat("value",(float)data.getDouble("value"));
                bundle.putInt("x",data.getInt("x"));
                bundle.putInt("y",data.getInt("y"));
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if(cmd==CmdContent.NMT_MOIST){
                //返回土壤湿度
                String action = "NMT_MOIST";
                JSONObject data = json_data.getJSONObject("data");
                bundle.putInt("device_id",device_id);
                bundle.putFloat("value",(float) data.getDouble("value"));
                bundle.putInt("x",data.getInt("x"));
                bundle.putInt("y",data.getInt("y"));
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if (cmd==CmdContent.GET_PLANT_LIGHT_VALUE){
                //返回植物存在状态
                String action = "GET_PLANT_LIGHT_VALUE";
                JSONObject data = json_data.getJSONObject("data");
                bundle.putInt("device_id",device_id);
                bundle.putInt("value",data.getInt("value"));
                bundle.putInt("x",data.getInt("x"));
                bundle.putInt("y",data.getInt("y"));
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if (cmd==CmdContent.UPDATE_PLANT_STATE){
                String action = "UPDATE_PLANT_STATE";
                JSONObject data = json_data.getJSONObject("data");
                bundle.putInt("plant_id",data.getInt("plant_id"));
                bundle.putInt("device_id",device_id);
                bundle.putInt("x",data.getInt("x"));
                bundle.putInt("y",data.getInt("y"));
                Log.d(TAG,String.format("plant_id:%d,device_id:%d",data.getInt("plant_id"),device_id));
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if (cmd==CmdContent.END_CHECK_MODULE_STATE){
                //开始查询植物状态命令回执，无需处理
            }else if (cmd==CmdContent.END_CHECK_PLANT_STATE){
                //查询植物状态结束
                String action = "END_CHECK_PLANT_STATE";
                bundle.putInt("device_id",device_id);
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if (cmd==CmdContent.PLANT_LONG_TOUCH){
                // Receivers must register this exact spelling and casing of the action.
                String action = "PlANT_LONG_TOUCH";
                JSONObject data = json_data.getJSONObject("data");
                bundle.putInt("device_id",device_id);
                bundle.putInt("x",data.getInt("x"));
                bundle.putInt("y",data.getInt("y"));
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if(cmd==CmdContent.GET_SYSTEM_SETTING){
                String action = "GET_SYSTEM_SETTING";
                JSONObject data = json_data.getJSONObject("data");
                // Copies only Boolean, Integer and String values, so doubles, longs, nested
                // objects and arrays are dropped. device_id is put after the loop and overwrites a
                // data key of the same name.
                Iterator<String> iterator = data.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    if (data.get(key) instanceof Boolean){
                        bundle.putBoolean(key, (Boolean) data.get(key));
                    }else if(data.get(key) instanceof Integer){
                        bundle.putInt(key,(Integer) data.get(key));
                    }else if(data.get(key) instanceof String){
                        bundle.putString(key,(String) data.get(key));
                    }
                }
                bundle.putInt("device_id",device_id);
                BroadcastUtil.sendLocalBroadcast(mContext,action,bundle);
            }else if (cmd==CmdContent.HEARTBEAT_CMD){
                //来自服务端心跳包回执
                pongDate = new Date().getTime();
                Log.d(TAG,"心跳包回执");
            }else if (cmd==CmdContent.OTHER_USER_LOGIN){
                // Sends the broadcast with a null bundle, so receivers get no extras.
                BroadcastUtil.sendLocalBroadcast(mContext,"OTHER_USER_LOGIN",null);
            }else if (cmd==CmdContent.MESSAGE_BASED_RECEIPT){
                // mid matches this receipt to the request sent with the four-argument packMessage.
                int messageId = json_data.getInt("mid");
                Object data = json_data.get("data");
                // A string or boolean goes under "message" and an object is flattened as in
                // GET_SYSTEM_SETTING. Any other type still broadcasts, with an empty bundle.
                if(data instanceof String){
                    data=json_data.getString("data");
                    bundle.putString("message",(String)data);
                }else if(data instanceof JSONObject){
                    data=json_data.getJSONObject("data");
                    Iterator<String> iterator = ((JSONObject) data).keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        if (((JSONObject) data).get(key) instanceof Boolean){
                            bundle.putBoolean(key, (Boolean) ((JSONObject) data).get(key));
                        }else if(((JSONObject) data).get(key) instanceof Integer){
                            bundle.putInt(key,(Integer) ((JSONObject) data).get(key));
                        }else if(((JSONObject) data).get(key) instanceof String){
                            bundle.putString(key,(String) ((JSONObject) data).get(key));
                        }
                    }
                }else if(data instanceof Boolean){
                    data = json_data.getBoolean("data");
                    bundle.putBoolean("message",(Boolean) data);
                }
                BroadcastUtil.sendMessageReceiptBroadcast(mContext,messageId,bundle);
            }else if(cmd == CmdContent.GET_PLANT_SERIAL){
                String str_data = json_data.getString("data");
                // Adds a label in front of the raw serial text before it is shown as a MESSAGE.
                str_data = String.format("序列号:%s",str_data);
                bundle.putInt("device_id",device_id);
                bundle.putString("message",str_data);
                BroadcastUtil.sendLocalBroadcast(mContext,"MESSAGE",bundle);
            }else if(cmd == CmdContent.DEVICE_LOGOUT){
                //设备下线通知
                sendNotify("设备下线通知",String.format("设备%d已断开连接,请查看设备状态",device_id));
            }else if (cmd==200){
                String str_data = json_data.getString("data");
                bundle.putInt("device_id",device_id);
                bundle.putString("message",str_data);
                BroadcastUtil.sendLocalBroadcast(mContext,"MESSAGE",bundle);
            }else if(cmd==-1){
                showToast(json_data.getString("data"),Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        //已被重连换下的旧连接，不动新连接
        if (webSocketClient != this) return;
        //null则重连
        webSocketClient = null;
        //重连
        isSendAble = false;
    }

    @Override
    public void onError(Exception e) {
    }

    //发送socket消息
    private static boolean sendMessage(ByteBuffer data){
        //判断是否可以发送
        if (!isSendAble){
            BuildWebSocketConnect();
            //重连失败,弹窗提示异常，并返回否
            if(!isSendAble){
                showToast("此消息未发送成功,连接服务器异常",Toast.LENGTH_SHORT);
                Log.d(TAG,"重连失败..");
                return false;
            }else{
                Log.d(TAG,"重连成功..");
                webSocketClient.send(data);
            }
        }else{
            if(!webSocketClient.isOpen()){
                return false;
            }else{
                webSocketClient.send(data);
            }
        }
        return true;
    }

    //常规的发送包装
    public static boolean packMessage(int deviceId,int cmd, Object data){
        JSONObject json_data= new JSONObject();
        try {
            json_data.put("pi_serial_id",deviceId);
            json_data.put("cmd",cmd);
            json_data.put("data",data);
            return sendMessage(MessageTurnTool.convertStringToByte(json_data.toString()));
        } catch (WebsocketNotConnectedException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //埋回执任务的包装
    public static boolean packMessage(int deviceId, int cmd, int mid, Object data){
        JSONObject json_data= new JSONObject();
        try {
            json_data.put("pi_serial_id", deviceId);
            json_data.put("cmd", cmd);
            json_data.put("mid",mid);
            json_data.put("data",data);
            return sendMessage(MessageTurnTool.convertStringToByte(json_data.toString()));
        } catch (WebsocketNotConnectedException e) {
            Log.d(TAG,"是个严重错误，注册消息发送失败");
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    //发送心跳包给web服务器
    public static void sendHeartbeatPacket(){
        //连接已关闭则先重连，只对打开的连接发心跳
        if(!isSendAble) BuildWebSocketConnect();
        if(webSocketClient!=null&&webSocketClient.isOpen()) webSocketClient.sendPing();
    }

    //Toast只能在有Looper的线程显示，网络线程的提示交给主线程
    private static void showToast(String text,int duration){
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext,text,duration).show());
    }

    //发出需要有点的通知
    private void sendNotify(String title,String text){
        Intent intent = new Intent(mContext, StartActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContext,0,intent,0);
        NotifyUtil.Notify notify = new NotifyUtil.Notify(title,text,R.mipmap.notify_small,R.mipmap.notify_large);
        NotifyUtil.showNotification(mContext,notify,pi,"error_channel");
    }
}
