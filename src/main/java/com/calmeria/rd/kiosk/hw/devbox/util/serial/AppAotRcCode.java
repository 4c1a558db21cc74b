/*
 * Serial listener for the device tagged "AOT" that forwards each received byte chunk unchanged,
 * with its length, to IntentCore under that tag, while the other callbacks do nothing. It also
 * supplies a fixed six-byte version query and recognises the version reply by its first three
 * bytes and its closing bytes.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

import com.calmeria.rd.kiosk.intent.IntentCore;

import java.util.ArrayDeque;

public class AppAotRcCode implements AppSerialListener {

    @Override
    public void onSerialConnect() {

    }

    @Override
    public void onSerialConnectError(Exception e) {

    }

    @Override
    public void onSerialRead(byte[] datas) {
        IntentCore.SendChainRecvForApp("AOT", datas, datas.length);
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {

    }

    @Override
    public void onSerialIoError(Exception e) {

    }

    @Override
    public byte[] CheckVersionPacket() {
        return new byte[]{(byte)0x10,(byte)0x02,(byte)0xA1,(byte)0x10,(byte)0x03,(byte)0xB5};
    }

    @Override
    public boolean ValidateVersionPacket(byte[] datas) {

        // A reply needs at least seven bytes: it must start 0x10 0x02 0xA2 and have 0x10 0x03 just
        // before its last byte, which is not checked.
        if (datas.length > 6)
        {
            if(datas[0] == (byte)0x10 &&
               datas[1] == (byte)0x02 &&
               datas[2] == (byte)0xA2 &&
               datas[datas.length-3] == (byte)0x10 &&
               datas[datas.length-2] == (byte)0x03)
               return true;
        }
        return false;
    }
}
