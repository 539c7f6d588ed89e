// Stand-in for usb-serial-for-android's UsbSerialProber (see README): finds the attached devices
// that have an interface with a bulk IN and a bulk OUT endpoint (CDC-ACM data).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber VARSAYILAN = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return VARSAYILAN;
    }

    /**
     * Any device with a bulk IN and OUT pair gets the CDC-ACM driver here, whereas the library
     * matches drivers by vendor and product ID or by CDC interface class.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> suruculer = new ArrayList<>();
        for (UsbDevice cihaz : manager.getDeviceList().values()) {
            for (int i = 0; i < cihaz.getInterfaceCount(); i++) {
                UsbInterface arayuz = cihaz.getInterface(i);
                UsbEndpoint giris = null, cikis = null;
                for (int j = 0; j < arayuz.getEndpointCount(); j++) {
                    UsbEndpoint uc = arayuz.getEndpoint(j);
                    if (uc.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (uc.getDirection() == UsbConstants.USB_DIR_IN) giris = uc; else cikis = uc;
                }
                if (giris != null && cikis != null) {
                    suruculer.add(new CdcAcmSerialDriver(cihaz, arayuz, giris, cikis));
                    break;
                }
            }
        }
        return suruculer;
    }
}
