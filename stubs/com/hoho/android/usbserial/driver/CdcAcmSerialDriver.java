// Stand-in for usb-serial-for-android's CDC-ACM driver (see README): one port; line coding by a
// control transfer, data by bulkTransfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice cihaz;
    private final UsbInterface arayuz;
    private final UsbEndpoint giris;
    private final UsbEndpoint cikis;

    CdcAcmSerialDriver(UsbDevice cihaz, UsbInterface arayuz, UsbEndpoint giris, UsbEndpoint cikis) {
        this.cihaz = cihaz;
        this.arayuz = arayuz;
        this.giris = giris;
        this.cikis = cikis;
    }

    @Override
    public UsbDevice getDevice() {
        return cihaz;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Returns a new, unopened Port on each call, whereas the library returns the same port
        // list every time.
        return Collections.singletonList(new Port());
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection baglanti;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (!connection.claimInterface(arayuz, true)) throw new IOException("Arayüz alınamadı");
            baglanti = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] kodlama = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
            // 0x21: class request to the interface; 0x20: SET_LINE_CODING
            if (baglanti.controlTransfer(0x21, 0x20, 0, arayuz.getId(), kodlama, 7, 1000) < 0) {
                throw new IOException("Hat ayarı yapılamadı");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (baglanti.bulkTransfer(cikis, src, src.length, timeout) < src.length) {
                throw new IOException("Yazılamadı");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            long baslangic = System.nanoTime();
            int n = baglanti.bulkTransfer(giris, dest, dest.length, timeout);
            // -1 is also the timeout passing with nothing to read; sooner, the transfer failed.
            if (n < 0 && System.nanoTime() - baslangic < timeout * 1_000_000L) throw new IOException("Okunamadı");
            return Math.max(n, 0);
        }

        @Override
        public void close() {
            baglanti.releaseInterface(arayuz);
            baglanti.close();
        }
    }
}
