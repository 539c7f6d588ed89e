/*
 * Exercises the SyrafenSeri plugin against the loopback converter in UsbDonusturucu. @Config swaps
 * in its shadows for the device, the connection and the UsbManager permission request. Each test
 * starts from a reset converter and a fresh activity with one permitted device with id 1002, and
 * calls plugin methods through Kopru. Bytes written with yaz come back on the next oku, so the
 * tests can check hex parsing, line settings, the permission flow, buffer clearing, closing and
 * recovery from failed transfers.
 */
package tr.syrafen.mbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbDonusturucu.Cihaz.class, UsbDonusturucu.Baglanti.class,
        UsbDonusturucu.IzinDiyalogu.class})
public class SyrafenSeriTest {
    private MainActivity etkinlik;
    private ShadowUsbManager usb;

    @Before
    public void hazirla() {
        // The converter's state is static and outlives each test, so it is reset before the
        // activity is built.
        UsbDonusturucu.sifirla();
        etkinlik = Kopru.baslat();
        // Because IzinDiyalogu is configured, this shadow is an IzinDiyalogu. addOrUpdateUsbDevice
        // comes from ShadowUsbManager, which IzinDiyalogu extends.
        usb = shadowOf(etkinlik.getSystemService(UsbManager.class));
        // Device 2 sits at /dev/bus/usb/001/002, which the Cihaz shadow turns into id 1002. The
        // true argument grants permission up front.
        usb.addOrUpdateUsbDevice(UsbDonusturucu.cihaz(2, "M-Bus Konvertör"), true);
    }

    private Kopru.Cevap cagir(String yontem, JSObject secenekler) throws Exception {
        return Kopru.cagir(etkinlik, "SyrafenSeri", yontem, secenekler);
    }

    private Kopru.Cevap ac(int id) throws Exception {
        return cagir("ac", new JSObject().put("id", id).put("baud", 2400));
    }

    private Kopru.Cevap yaz(String onaltilik) throws Exception {
        return cagir("yaz", new JSObject().put("onaltilik", onaltilik));
    }

    private String oku() throws Exception {
        return cagir("oku", new JSObject()).veri().getString("onaltilik");
    }

    @Test
    public void cihazlarAdVeSurucuyleListelenir() throws Exception {
        // This device has no product name, so the listing is expected to fall back to its path,
        // /dev/bus/usb/001/003.
        usb.addOrUpdateUsbDevice(UsbDonusturucu.cihaz(3, null), true);
        // Undoes any \/ escaping of slashes in the JSON text so that paths can be matched as
        // written. VID 1027 and PID 24577 are the decimal forms of 0x0403 and 0x6001 given in
        // UsbDonusturucu.cihaz.
        String liste = cagir("cihazlar", new JSObject()).veri().toString().replace("\\/", "/");
        assertTrue(liste, liste.contains(
                "{\"id\":1002,\"ad\":\"M-Bus Konvertör  (VID 1027 · PID 24577)\",\"surucu\":\"CdcAcmSerialDriver\"}"));
        assertTrue(liste, liste.contains("{\"id\":1003,\"ad\":\"/dev/bus/usb/001/003  (VID"));
    }

    @Test
    public void ac8E1IleAcarIzinSorarBilinmeyeniReddeder() throws Exception {
        // The line coding is compared byte by byte in setParameters' order: the baud rate as four
        // little-endian bytes, then stop bits, parity and data bits.
        assertTrue(ac(1002).veri().getBoolean("ok"));
        // 2400 baud (0x0960), 1 durma biti, cift parite, 8 veri biti
        assertArrayEquals(new byte[] {0x60, 0x09, 0, 0, 0, 2, 8}, UsbDonusturucu.hatKodlamasi);

        // This device is added without permission. While kullaniciIzinVerir is false, IzinDiyalogu
        // answers with EXTRA_PERMISSION_GRANTED false and grants nothing. Once the flag is true,
        // it grants the permission before it answers.
        usb.addOrUpdateUsbDevice(UsbDonusturucu.cihaz(3, "Yeni"), false);
        assertEquals("USB izni verilmedi", ac(1003).mesaj());
        UsbDonusturucu.kullaniciIzinVerir = true;
        assertTrue(ac(1003).veri().getBoolean("ok"));

        // 1009 would be /dev/bus/usb/001/009, which was never added.
        assertTrue(ac(1009).mesaj().startsWith("Cihaz bulunamadı — "));
    }

    @Test
    public void yazilanOnaltilikGeriOkunur() throws Exception {
        // Nothing is open yet, and oku is expected to answer with an empty string instead of
        // rejecting.
        assertEquals("", oku());
        ac(1002);
        // The test expects spaces and colons to be skipped, case to be ignored and a lone last
        // digit to be dropped. The nine hex digits give four bytes, which read back as lowercase
        // 680a0aff.
        assertTrue(yaz("68 0a:0A FF1").cozuldu());
        assertEquals("680a0aff", oku());
    }

    @Test
    public void tamponuTemizleBekleyeniAtar() throws Exception {
        ac(1002);
        yaz("6810");
        // The two written bytes wait in the loopback buffer, and after tamponuTemizle the next
        // read is expected to find none.
        cagir("tamponuTemizle", new JSObject());
        assertEquals("", oku());
    }

    @Test
    public void kapattiktanSonraOkuBosDoner() throws Exception {
        ac(1002);
        yaz("68");
        // After kapat, the byte still waiting in the loopback is expected not to be read back.
        cagir("kapat", new JSObject());
        assertEquals("", oku());
    }

    @Test
    public void yazamayincaYenidenAcarKopuksaUsbKoptuIleReddeder() throws Exception {
        ac(1002);
        // Only the next transfer fails. The write is still expected to resolve and its byte to
        // arrive, so a single failed transfer must not reach the caller.
        UsbDonusturucu.bozukAktarim = 1;
        assertTrue(yaz("68").cozuldu());
        assertEquals("68", oku());

        // Integer.MAX_VALUE never counts down, so every transfer fails from here on. The rejection
        // must then carry the code USB_KOPTU and kopuk true in its data.
        UsbDonusturucu.bozukAktarim = Integer.MAX_VALUE;
        Kopru.Cevap cevap = yaz("68");
        assertEquals("USB_KOPTU", cevap.kod());
        assertTrue(cevap.veri().getBoolean("kopuk"));
    }
}
