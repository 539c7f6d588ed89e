/*
 * Launches the Capacitor bridge with the USB serial and on-device OCR plugins registered.
 */
package tr.syrafen.mbus;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor eklentilerini kaydet (seri + ML Kit OCR)
        registerPlugin(SyrafenSeriPlugin.class);
        registerPlugin(SyrafenOcrPlugin.class);
        // Called after registration so the bridge sees both plugins.
        super.onCreate(savedInstanceState);
    }
}
