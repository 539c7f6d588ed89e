// Stand-in for usb-serial-for-android's UsbSerialPort (see README): one serial port of a device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    /**
     * The library sets STOPBITS_1 to 1, and its driver maps it to the line coding.
     */
    int STOPBITS_1 = 0; // as CDC-ACM's line coding carries them
    int PARITY_EVEN = 2;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    int read(byte[] dest, int timeout) throws IOException;

    void close() throws IOException;
}
