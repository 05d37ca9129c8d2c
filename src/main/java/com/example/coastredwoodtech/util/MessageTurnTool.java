/*
 * Converts between strings and ByteBuffers as UTF-8 in both directions, for WebSocket frames.
 */
package com.example.coastredwoodtech.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MessageTurnTool {
    //转换String相关
    //将字符串包装成ByteBuffer
    public static ByteBuffer convertStringToByte(String content){
        // Wraps a new byte array, so the buffer's position is 0 and its limit is the byte count.
        return ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
    }

    //将接收到的socket字节流转化为字符串
    public static String convertByteToString(ByteBuffer b){
        Charset charset = Charset.forName("utf-8");
        // Decodes from the buffer's position to its limit and leaves the position at the limit.
        return charset.decode(b).toString();
    }
}
