/*
 * Serves a weight scale through a byte-level version handshake and raw forwarding. It sends a
 * fixed six-byte probe and accepts only an eight-byte reply whose first seven bytes match fixed
 * values. Every received chunk is passed unchanged to IntentCore under "WSC". The connect, error
 * and batch callbacks do nothing.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import com.calmeria.rd.kiosk.intent.IntentCore;

import java.util.ArrayDeque;

public class AppExtWeightScale implements AppSerialListener {

    @Override
    public byte[] CheckVersionPacket() {
        return new byte[]{16, 2, 1, 16, 3, 21};
    }

    @Override
    public boolean ValidateVersionPacket(byte[] data) {
        // The eighth byte is not checked, so any value there is accepted.
        return data.length == 8 && data[0] == 16 && data[1] == 2 && data[2] == 2 && data[3] == 10 && data[4] == 6
                && data[5] == 16 && data[6] == 3;
    }

    @Override
    public void onSerialConnect() {

    }

    @Override
    public void onSerialConnectError(Exception e) {

    }

    @Override
    public void onSerialRead(byte[] bRecv) {
        IntentCore.SendChainRecvForApp("WSC",bRecv,bRecv.length);
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {

    }

    @Override
    public void onSerialIoError(Exception e) {

    }
}
