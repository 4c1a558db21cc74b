/*
 * Adds a version probe packet and a check of its reply to SerialListener.
 */
package com.calmeria.rd.kiosk.hw.devbox.util.serial;

public interface AppSerialListener extends SerialListener {
    byte[] CheckVersionPacket();
    boolean ValidateVersionPacket(byte[] data);
}
