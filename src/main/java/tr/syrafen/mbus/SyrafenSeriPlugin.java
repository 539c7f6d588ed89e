package tr.syrafen.mbus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * USB-seri (usb-serial-for-android) uzerinden M-Bus konvertoru ile haberlesir.
 *
 * Akis: cihazlar() → ac() (gerekirse izin ister) → yaz(onaltilik) / oku().
 * Hatalar PluginCall hatasi olarak JS'e doner.
 */
@CapacitorPlugin(name = "SyrafenSeri")
public class SyrafenSeriPlugin extends Plugin {

    /**
     * The receiver filter and the permission PendingIntent must use this same action string, or
     * the reply never arrives.
     */
    private static final String IZIN_EYLEMI = "tr.syrafen.mbus.USB_IZIN";
    private UsbSerialPort port;

    // Son acilan cihaz ve hiz: baglanti kopunca ayni porta otomatik tekrar acmak icin.
    private int sonCihazId = -1;
    private int sonBaud = 2400;

    // Port her acildiginda sifirlanan tampon.
    private final ByteArrayOutputStream tampon = new ByteArrayOutputStream();

    private UsbManager usbYonetici() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    /** Tum USB-seri cihazlarini listeler. */
    @PluginMethod
    public void cihazlar(PluginCall call) {
        List<UsbSerialDriver> suruculer =
                UsbSerialProber.getDefaultProber().findAllDrivers(usbYonetici());
        JSArray liste = new JSArray();
        for (UsbSerialDriver s : suruculer) {
            UsbDevice d = s.getDevice();
            JSObject o = new JSObject();
            o.put("id", d.getDeviceId());
            // Falls back to the device path name when the product name is null.
            String ad = d.getProductName() != null ? d.getProductName() : d.getDeviceName();
            // Ayni adli cihazlar ayirt edilebilsin diye ada VID/PID eklenir.
            o.put("ad", ad + "  (VID " + d.getVendorId() + " · PID " + d.getProductId() + ")");
            o.put("surucu", s.getClass().getSimpleName());
            liste.put(o);
        }
        JSObject r = new JSObject();
        r.put("cihazlar", liste);
        call.resolve(r);
    }

    /** Cihazi acar; izin yoksa izin ister, cevap gelince kendisi acar, sonra resolve eder. */
    @PluginMethod
    public void ac(PluginCall call) {
        // Error dahil her hata yakalanir ve cokme yerine hata mesajiyla reddedilir.
        try {
            acDene(call);
        } catch (Throwable t) {
            call.reject("Bağlanırken hata: " + t.getClass().getSimpleName()
                    + " — " + t.getMessage());
        }
    }

    /** ac()'nin asil gövdesi — hatalarin hepsini ust Throwable yakalayici toplar. */
    private void acDene(PluginCall call) {
        // A missing id becomes -1 and a missing baud becomes 2400, matching sonBaud's default.
        int id = call.getInt("id", -1);
        int baud = call.getInt("baud", 2400);
        // Stored before the lookup, so yenidenAc targets the last requested device even if this
        // open failed.
        sonCihazId = id;
        sonBaud = baud;

        UsbSerialDriver hedef = null;
        for (UsbSerialDriver s : UsbSerialProber.getDefaultProber().findAllDrivers(usbYonetici())) {
            if (s.getDevice().getDeviceId() == id) { hedef = s; break; }
        }
        if (hedef == null) {
            call.reject("Cihaz bulunamadı — USB-OTG kablosu takılı mı?");
            return;
        }
        final UsbSerialDriver surucu = hedef;

        if (!usbYonetici().hasPermission(surucu.getDevice())) {
            // Izin diyalogu acilacak → islemi sakla, izin cevabi gelince burada surdur.
            call.setKeepAlive(true);
            BroadcastReceiver alici = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // One-shot: the receiver removes itself on the first reply, and a failed
                    // unregister is ignored.
                    try { getContext().unregisterReceiver(this); } catch (Exception ignore) {}
                    try {
                        if (i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            gercektenAc(call, surucu, baud);
                        } else {
                            call.reject("USB izni verilmedi");
                        }
                    } catch (Throwable t) {
                        call.reject("İzin sonrası hata: " + t.getMessage());
                    }
                }
            };
            IntentFilter f = new IntentFilter(IZIN_EYLEMI);
            // The flag-taking overload exists from API 33; not exported, so only this app's
            // broadcast reaches the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(alici, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(alici, f);
            }
            int bayrak = 0;
            // From API 31 mutability must be explicit; mutable lets UsbManager add
            // EXTRA_PERMISSION_GRANTED to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bayrak |= PendingIntent.FLAG_MUTABLE;
            Intent niyet = new Intent(IZIN_EYLEMI);
            // Explicit package so the broadcast reaches the non-exported receiver.
            niyet.setPackage(getContext().getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, niyet, bayrak);
            usbYonetici().requestPermission(surucu.getDevice(), pi);
            return; // resolve, izin cevabi gelince
        }
        gercektenAc(call, surucu, baud);
    }

    private void gercektenAc(PluginCall call, UsbSerialDriver surucu, int baud) {
        try {
            // Cleared on both paths; harmless when keep-alive was never set.
            call.setKeepAlive(false);
            try { if (port != null) port.close(); } catch (Exception ignore) {}
            UsbDeviceConnection baglanti = usbYonetici().openDevice(surucu.getDevice());
            if (baglanti == null) { call.reject("USB cihazı açılamadı"); return; }
            // Only the driver's first port is used.
            port = surucu.getPorts().get(0);
            port.open(baglanti);
            // M-Bus: 8 veri biti, cift parite, 1 durma biti.
            port.setParameters(baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
            tampon.reset(); // temiz sayfa: baglantinin ilk baytlari buradan baslasin
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("Port açılamadı: " + e.getMessage());
        }
    }

    @PluginMethod
    public void kapat(PluginCall call) {
        // Close errors are ignored; port is cleared regardless, so later calls see no open port.
        try { if (port != null) port.close(); } catch (Exception ignore) {}
        port = null;
        call.resolve();
    }

    /** Yeniden baglanti: izin zaten varsa ayni porta sessizce tekrar acar. */
    private boolean yenidenAc() {
        try { if (port != null) port.close(); } catch (Exception ignore) {}
        port = null;
        try {
            for (UsbSerialDriver s : UsbSerialProber.getDefaultProber().findAllDrivers(usbYonetici())) {
                if (s.getDevice().getDeviceId() != sonCihazId) continue;
                // The permission dialog is never shown here; false sends yaz to the USB_KOPTU
                // rejection.
                if (!usbYonetici().hasPermission(s.getDevice())) return false; // izin lazim → kullanici basmali
                UsbDeviceConnection b = usbYonetici().openDevice(s.getDevice());
                if (b == null) return false;
                UsbSerialPort p = s.getPorts().get(0);
                p.open(b);
                port = p;
                // Must match the framing in gercektenAc: 8 data bits, even parity, 1 stop bit.
                p.setParameters(sonBaud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Aktif porta yazar. Baglanti kopmussa ayni porta otomatik tekrar acip bir kez
     * daha dener — izin zaten varsa sessizce.
     */
    @PluginMethod
    public void yaz(PluginCall call) {
        byte[] veri = onaltiliktanBayta(call.getString("onaltilik", ""));
        if (port != null) {
            // 1000 ms timeout; any write exception is treated as a lost connection.
            try { port.write(veri, 1000); call.resolve(); return; }
            catch (Exception ignore) { /* koptu sayilir → yeniden acmayi dene */ }
        }
        // Kopuk baglanti: sessizce otomatik yeniden baglan, bir kez daha gonder.
        if (yenidenAc()) {
            // Only one retry after reopening.
            try { port.write(veri, 1000); call.resolve(); return; }
            catch (Exception ignore) { /* yeniden acildi ama yine yazilamadi */ }
        }
        // Kalici kopuk: temizle, kullanicidan elle yeniden baglanmayi iste; hata
        // koduyla ve "kopuk" verisiyle reddedilir.
        try { if (port != null) port.close(); } catch (Exception ignore) {}
        port = null;
        JSObject veriler = new JSObject();
        veriler.put("kopuk", true);
        // Code USB_KOPTU and data {kopuk: true} let JS tell a disconnect apart from other
        // rejections.
        call.reject("USB bağlantısı koptu. Adaptörü çıkarıp yeniden takın ve «Bağlan»a basın.\n"
                + "Tekrarlıyorsa: kabloyu/adaptörü değiştirin ya da harici beslemeli USB çoklayıcı kullanın — "
                + "tabletin USB portu M-Bus hattını beslemeye yetmiyor olabilir.",
                "USB_KOPTU", null, veriler);
    }

    /**
     * Porttan en fazla 512 bayt okur (60 ms bekler) ve onaltilik metin olarak dondurur.
     * Port yoksa ya da okuma basarisizsa bos metin doner.
     */
    @PluginMethod
    public void oku(PluginCall call) {
        JSObject r = new JSObject();
        if (port == null) {
            r.put("onaltilik", "");
            call.resolve(r);
            return;
        }
        try {
            byte[] ara = new byte[512];
            // n is the number of bytes read within 60 ms; 0 yields an empty string.
            int n = port.read(ara, 60);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Bytes format unsigned as two lowercase digits: 10 becomes "0a", -1 becomes "ff".
                sb.append(String.format("%02x", ara[i]));
            }
            r.put("onaltilik", sb.toString());
            call.resolve(r);
        } catch (Exception e) {
            r.put("onaltilik", "");
            call.resolve(r);
        }
    }

    /** Porttaki bekleyen baytlari okuyup atar — temiz sayfa acmak icin. */
    @PluginMethod
    public void tamponuTemizle(PluginCall call) {
        try {
            if (port != null) {
                byte[] cop = new byte[512];
                // Keeps draining until a 10 ms read returns nothing.
                while (port.read(cop, 10) > 0) { /* bosalt */ }
            }
        } catch (Exception ignore) {}
        call.resolve();
    }

    private static byte[] onaltiliktanBayta(String h) {
        // Non-hex characters are stripped: "68 0a:0A" becomes "680a0A", giving 0x68 0x0A 0x0A.
        String t = h.replaceAll("[^0-9a-fA-F]", "");
        // An odd trailing digit is dropped: "123" gives the single byte 0x12.
        byte[] b = new byte[t.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(t.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
