/*
 * Callbacks for serial connect, read and error events, with reads delivered singly or as batched
 * deques.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import java.util.ArrayDeque;

public interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialRead(ArrayDeque<byte[]> datas);
    void onSerialIoError(Exception e);
}
