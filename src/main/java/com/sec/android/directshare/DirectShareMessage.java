/*
 * Builds and writes the fixed-layout binary messages sent over a SocketChannel during a transfer,
 * and reads fixed-width strings out of received buffers. Each frame starts with an 8-byte header,
 * a command int and then a body-length int, in ByteBuffer's default big-endian order, followed by
 * the body. Every send method asks a private make method for a flipped direct buffer and hands it
 * to write, which loops until the whole frame is out. Strings go into fixed-width zero-terminated
 * fields through addString and come back out through getString.
 */
package com.sec.android.directshare;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class DirectShareMessage {
    public static void sendDownloadEnd(SocketChannel ch){
        Log.w("[SBeam]", "DirectShareMessage: ----#cmd= send[CMD_DOWNLOAD_END]");
        ByteBuffer sendbuf = makeDownloadEnd();
        write(ch, sendbuf);
    }
    
    public static void sendDownloadEndOnefile(SocketChannel ch, String filePath){
        Log.w("[SBeam]", "DirectShareMessage: ----#cmd= send[CMD_DOWNLOAD_END_ONEFILE]");
        ByteBuffer sendbuf = makeDownloadEndOnefile(filePath);
        write(ch, sendbuf);
    }
    
    public static void sendTtl(SocketChannel ch){
        ByteBuffer sendbuf = makeTtl();
        write(ch, sendbuf);
    }
    
    public static void sendDownloadInfo(SocketChannel ch, int size, String filePath, String deviceName) {
        Log.w("[SBeam]", "DirectShareMessage: ----#cmd= send[CMD_DOWNLOAD_INFO]" + 
                "{ #" + size + " #" + filePath + " #" + deviceName + "}");
        ByteBuffer sendbuf = makeDownloadInfo(size, filePath, deviceName);
        write(ch, sendbuf);
    }
    
    public static void sendCancel(SocketChannel ch){
        Log.w("[SBeam]", "DirectShareMessage: ----#cmd= send[CMD_CANCEL]");
        ByteBuffer sendbuf = makeCancel();
        write(ch, sendbuf);
    }
    
    public static void sendDownloadState(SocketChannel ch, int progress){
        ByteBuffer sendbuf = makeDownloadState(progress);
        write(ch, sendbuf);
    }
    
    public static void sendDeviceName(SocketChannel ch, String deviceName){
       Log.w("[SBeam]", "DirectShareMessage: ----#cmd= send[CMD_DEVICE_NAME] " + deviceName);
        ByteBuffer sendbuf = makeDeviceName(deviceName);
        write(ch, sendbuf);
    }
    
    private static ByteBuffer makeDownloadEnd(){
        final int msgDataLength = 8;
        ByteBuffer sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(1); // CMD_DOWNLOAD_END
        sendbuf.putInt(0);
        
        sendbuf.flip();
        return sendbuf;
    }
    
    private static ByteBuffer makeDownloadEndOnefile(String filePath){
        // The length counts the default-charset bytes plus a zero terminator. For "a.jpg" it is 6,
        // so the message is 14 bytes.
        int filePathLeng = filePath.getBytes().length + 1;
        final int msgDataLength = 8+filePathLeng;
        ByteBuffer sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(9); // CMD_DOWNLOAD_END_ONEFILE
        sendbuf.putInt(filePathLeng);
        addString(sendbuf, filePath, filePathLeng);
        
        sendbuf.flip();
        return sendbuf;
    }
    
    private static ByteBuffer makeTtl(){
        final int msgDataLength = 8;
        ByteBuffer sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(5);
        sendbuf.putInt(0);
        
        sendbuf.flip();
        return sendbuf;
    }
    
    private static ByteBuffer makeDownloadInfo(int size, String filePath, String deviceName){
        ByteBuffer sendbuf = null;
        // A null path yields a null buffer, which write ignores, so sendDownloadInfo then sends
        // nothing.
        if(filePath == null) return sendbuf;
        
        final int pathLength = 256;
        final int deviceNameLength = 64;
        // With 256 path bytes and 64 name bytes the frame is 8+4+256+64 = 332 bytes, and the
        // header's body length is 324.
        final int msgDataLength = 8+4+pathLength+deviceNameLength;
        sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(2); // CMD_DOWNLOAD_INFO
        sendbuf.putInt(4+pathLength+deviceNameLength);
        { // BODY start
            sendbuf.putInt(size);
            addString(sendbuf, filePath, pathLength);
            addString(sendbuf, deviceName, deviceNameLength);
        } // BODY end
        sendbuf.flip();
        return sendbuf;
    }
    
    private static ByteBuffer makeCancel(){
        final int msgDataLength = 8;
        ByteBuffer sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(7); // CMD_CANCEL
        sendbuf.putInt(0);
        
        sendbuf.flip();
        return sendbuf;
    }
    
    /**
     * Writes str as a fixed-width field of len bytes in the default charset. A string of len bytes
     * or more is cut to exactly len bytes with no terminator. A shorter one gets a zero byte, and
     * the position then jumps to the field end, leaving the rest as the zeros a new direct buffer
     * starts with. For len 64 and "Phone", 5 bytes and a zero are written, and the position moves
     * 64 past where it began.
     */
    private static void addString(ByteBuffer buf, String str, int len){
        int loc = buf.position();
        loc += len;
        
        byte[] temp = str.getBytes();
        if(temp.length >= len){
            buf.put(temp, 0, len);
        } else {
            buf.put(temp);
            byte b = 0;
            buf.put(b);
            buf.position(loc);
        }
    }
    
    private static ByteBuffer makeDeviceName(String deviceName){
        ByteBuffer sendbuf = null;
        // A null name gives a null buffer, so sendDeviceName writes nothing.
        if(deviceName == null) return sendbuf;
        
        final int deviceNameLength = 64;
        final int msgDataLength = 8+deviceNameLength;
        sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(4); // CMD_DEVICE_NAME
        // The body length is always the full 64-byte field, whatever the name's length. The body
        // applies the same fill rule as addString and ends at offset 72.
        sendbuf.putInt(deviceNameLength);
        { // BODY start
            byte[] temp = deviceName.getBytes();
            if(temp.length >= deviceNameLength){
                sendbuf.put(temp, 0, deviceNameLength);
            } else {
                sendbuf.put(temp);
                byte b = 0;
                sendbuf.put(b);
                sendbuf.position(8+deviceNameLength);
            }
        } // BODY end
        
        sendbuf.flip();
        return sendbuf;
    }
    
    private static ByteBuffer makeDownloadState(int progress) {
        // Progress frames are 12 bytes: command 3, body length 4, then the progress int.
        final int msgDataLength = 8+4;
        ByteBuffer sendbuf = ByteBuffer.allocateDirect(msgDataLength);
        sendbuf.clear();
        
        sendbuf.putInt(3);
        sendbuf.putInt(4);
        sendbuf.putInt(progress);
        
        sendbuf.flip();
        return sendbuf;
    }
    
    private static void write(SocketChannel ch, ByteBuffer sendbuf) {
        if(ch == null || sendbuf == null) return;
        // After flip, the limit equals the frame length, so the loop adds up partial writes until
        // every byte has gone. An IOException is printed and dropped, and the caller gets no sign
        // of it.
        final int msgDataLength = sendbuf.limit();
        try {
            int offSet = 0;
            while(offSet < msgDataLength){
                offSet += ch.write(sendbuf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads a field of exactly len bytes. Bytes are collected until a zero or until len bytes, and
     * then the position is set to start plus len, so the next field is read from its own offset. A
     * 64-byte field holding "abc" and a zero returns "abc" and advances 64. Decoding uses the
     * default charset.
     */
    public static String getString(ByteBuffer buf, int len){
        int loc = buf.position();
        loc += len;
        byte[] temp = new byte[len];
        int idx;
        for(idx = 0; idx < len; idx++){
            byte b = buf.get();
            if(b == 0) break;
            temp[idx] = b;
        }
        buf.position(loc);
        String res = new String(temp, 0, idx);
        return res;
    }
}
