/*
 * Simulates an M-Bus USB converter and Android's USB permission dialog as Robolectric shadows that
 * share static fields. Bytes written to the OUT endpoint wait in bekleyen until a bulk read on any
 * other endpoint takes them, so every write comes back on the next read. bozukAktarim makes the
 * next transfers fail, hatKodlamasi keeps the data of the last successful control transfer, and
 * kullaniciIzinVerir decides the dialog's answer. Tests call sifirla before each run, build
 * devices with cihaz, and must list the shadows in @Config to use them.
 */
package tr.syrafen.mbus;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the host's part (see README), as Robolectric shadows: the M-Bus USB converter as a
 * loopback (what is written comes back on the next read) and Android's permission dialog.
 */
public final class UsbDonusturucu {
    /**
     * Holds the pending loopback bytes in write order. Reads take bytes from the front and keep
     * the rest.
     */
    static final ByteArrayOutputStream bekleyen = new ByteArrayOutputStream();
    static int bozukAktarim; // siradaki bu kadar aktarim basarisiz; Integer.MAX_VALUE: cikarildi
    /**
     * Holds the bytes of the last successful control transfer, whatever its request was, cut to
     * the length the caller gave.
     */
    static byte[] hatKodlamasi;
    /**
     * False by default, so a device added without permission is refused until a test sets this
     * flag.
     */
    static boolean kullaniciIzinVerir;

    /**
     * Leaves hatKodlamasi as it is. That field changes only when a control transfer succeeds.
     */
    static void sifirla() {
        bekleyen.reset();
        bozukAktarim = 0;
        kullaniciIzinVerir = false;
    }

    /** Bulk IN (0x81) ve OUT (0x02) uclu bir cihaz; kimligi 1000 + no. */
    static UsbDevice cihaz(int no, String urunAdi) {
        // Interface id 0, alternate setting 0, no name, class 10 (CDC Data in the USB class
        // codes), and subclass and protocol 0.
        UsbInterface arayuz = new UsbInterface(0, 0, null, 10, 0, 0);
        // 0x81 has the direction bit set, so it is the IN endpoint, and 2 is OUT. Attributes 2
        // mean bulk transfers, and both endpoints take 64-byte packets. The prober picks endpoints
        // by type and direction, while Baglanti tells them apart by address 2.
        arayuz.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
        UsbConfiguration yapilandirma = new UsbConfiguration(1, null, 0x80, 50);
        yapilandirma.setInterfaces(new Parcelable[] {arayuz});
        // For example, no 2 gives /dev/bus/usb/001/002, which Cihaz maps to id 1002. Vendor 0x0403
        // and product 0x6001 appear in the plugin's listing as 1027 and 24577. A null urunAdi
        // leaves the device without a product name.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + no, 0x0403, 0x6001, 0, 0, 0, null, urunAdi,
                "1.0", new UsbConfiguration[] {yapilandirma}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private static boolean bozuk() {
        // Example: with bozukAktarim at 1, the first transfer fails and sets it to 0, so the next
        // transfer succeeds. Integer.MAX_VALUE is never decremented, so every transfer fails.
        if (bozukAktarim == 0) return false;
        if (bozukAktarim != Integer.MAX_VALUE) bozukAktarim--;
        return true;
    }

    /** Kimlik, Android'deki gibi yol adindan: veri yolu * 1000 + cihaz. */
    @Implements(UsbDevice.class)
    public static class Cihaz {
        @Implementation
        protected static int getDeviceId(String ad) {
            String[] parca = ad.split("/");
            return Integer.parseInt(parca[4]) * 1000 + Integer.parseInt(parca[5]);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Baglanti {
        @Implementation
        protected boolean claimInterface(UsbInterface arayuz, boolean zorla) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int tip, int istek, int deger, int sira, byte[] veri, int boy, int sure) {
            // A failed transfer returns -1 and leaves hatKodlamasi untouched.
            if (bozuk()) return -1;
            // Keeps only the first boy bytes, so the recorded array has exactly the length the
            // caller passed.
            hatKodlamasi = Arrays.copyOf(veri, boy);
            return boy;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint uc, byte[] veri, int boy, int sure) {
            // Every transfer, in either direction, counts down bozukAktarim.
            if (bozuk()) return -1;
            // Address 2 is the OUT endpoint: the bytes are appended, and all of them count as
            // sent.
            if (uc.getAddress() == 2) {
                bekleyen.write(veri, 0, boy);
                return boy;
            }
            // Any other endpoint reads up to boy bytes from the front. With five bytes pending and
            // boy 3, the first three are returned and the last two stay. With nothing pending, it
            // returns 0 at once instead of waiting sure milliseconds.
            byte[] hepsi = bekleyen.toByteArray();
            int n = Math.min(hepsi.length, boy);
            System.arraycopy(hepsi, 0, veri, 0, n);
            // ByteArrayOutputStream cannot drop a prefix, so it is emptied and the unread tail is
            // written back.
            bekleyen.reset();
            bekleyen.write(hepsi, n, hepsi.length - n);
            return n;
        }
    }

    /** Izin diyalogu: kullanicinin dokunusu gibi cevaplar. */
    @Implements(UsbManager.class)
    public static class IzinDiyalogu extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice cihaz, PendingIntent niyet) throws Exception {
            // Permission is granted before the intent is sent, so a receiver that checks
            // hasPermission on the answer already sees it. Without kullaniciIzinVerir, the device
            // stays unpermitted.
            if (kullaniciIzinVerir) grantPermission(cihaz);
            // No dialog is shown. The answer goes straight to the caller's PendingIntent with
            // result code 0.
            niyet.send(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, kullaniciIzinVerir));
        }
    }
}
