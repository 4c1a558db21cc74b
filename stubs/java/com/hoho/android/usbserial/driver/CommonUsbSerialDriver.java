/*
 * Replacement for the USB serial driver library's driver base (no registry here serves the
 * library). Every driver here works the same way over Android's USB host API: one port per
 * interface that holds a bulk IN and a bulk OUT endpoint, reads and writes as bulk transfers,
 * line settings as the CDC SET_LINE_CODING class request. The chip-specific protocols of the
 * real drivers are not reproduced.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

abstract class CommonUsbSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    CommonUsbSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                ports.add(new Port(usbInterface, in, out));
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static class Port implements UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int CLASS_INTERFACE_OUT = 0x21;
        /** Packets that follow within this time join one read, as a serial chip's latency timer does. */
        private static final int LATENCY_MILLIS = 50;
        private static final byte[] CLOSED = new byte[0];

        private final UsbInterface usbInterface;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private final LinkedBlockingDeque<byte[]> packets = new LinkedBlockingDeque<>();
        private volatile UsbDeviceConnection connection;
        private UsbRequest request;

        Port(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("already open");
            }
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("cannot claim interface " + usbInterface.getId());
            }
            request = new UsbRequest();
            if (!request.initialize(connection, in)) {
                connection.releaseInterface(usbInterface);
                throw new IOException("cannot read endpoint " + in.getAddress());
            }
            packets.clear();
            this.connection = connection;
            Thread receiver = new Thread(() -> receive(connection, request), "usb-serial-in");
            receiver.setDaemon(true);
            receiver.start();
        }

        /** Queues one IN request after another until the port closes. */
        private void receive(UsbDeviceConnection connection, UsbRequest request) {
            while (true) {
                ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
                if (!request.queue(buffer) || connection.requestWait() != request) {
                    break;
                }
                if (buffer.position() > 0) {
                    packets.add(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
            packets.add(CLOSED);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null) {
                throw new IOException("not open");
            }
            // stop bits 1, 1.5 (3) and 2 are coded 0, 1 and 2
            int stopCode = stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2;
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) stopCode, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, usbInterface.getId(),
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        /**
         * Unlike the library, where one read returns the data of a single USB transfer, this stub
         * keeps joining packets that arrive within LATENCY_MILLIS of each other until dest is
         * full.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            try {
                byte[] packet = timeout > 0 ? packets.poll(timeout, TimeUnit.MILLISECONDS) : packets.take();
                int length = 0;
                while (packet != null) {
                    if (packet == CLOSED) {
                        packets.addFirst(CLOSED);
                        if (length == 0) {
                            throw new IOException("port closed");
                        }
                        break;
                    }
                    int n = Math.min(packet.length, dest.length - length);
                    System.arraycopy(packet, 0, dest, length, n);
                    length += n;
                    if (n < packet.length) {
                        packets.addFirst(Arrays.copyOfRange(packet, n, packet.length));
                        break;
                    }
                    packet = packets.poll(LATENCY_MILLIS, TimeUnit.MILLISECONDS);
                }
                return length;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null) {
                throw new IOException("not open");
            }
            int sent = connection.bulkTransfer(out, src, src.length, timeout);
            if (sent < src.length) {
                throw new IOException("write failed after " + Math.max(sent, 0) + " of " + src.length + " bytes");
            }
        }

        /**
         * Unlike the library, whose close also closes the UsbDeviceConnection, this stub only
         * cancels the request and releases the interface, leaving the connection open.
         */
        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null) {
                return;
            }
            this.connection = null;
            request.cancel();
            request.close();
            connection.releaseInterface(usbInterface);
        }
    }
}
