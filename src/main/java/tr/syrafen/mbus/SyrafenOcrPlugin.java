/*
 * Recognizes text in an image file named by a JS call, using ML Kit's on-device Latin recognizer,
 * and resolves with the full text or rejects with a message.
 */
package tr.syrafen.mbus;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Cihaz ustunde OCR (Google ML Kit): verilen gorseldeki metni tanir ve tam metni
 * JS'e dondurur.
 */
@CapacitorPlugin(name = "SyrafenOcr")
public class SyrafenOcrPlugin extends Plugin {

    /** Secilen fotograftan Latin metin tanir. */
    @PluginMethod
    public void metinOku(PluginCall call) {
        String yol = call.getString("yol", "");
        if (yol.isEmpty()) { call.reject("Görsel yolu boş"); return; }
        try {
            // Failures loading the image or creating the client reject through the catch below.
            InputImage gorsel = InputImage.fromFilePath(getContext(), Uri.parse(yol));
            TextRecognizer taniyici = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            // Keeps the call alive after this method returns, since recognition finishes
            // asynchronously in the listeners.
            call.setKeepAlive(true);
            // Success and failure each clear keep-alive and settle the call; the complete listener
            // then closes the recognizer in either case.
            taniyici.process(gorsel)
                    .addOnSuccessListener(sonuc -> {
                        call.setKeepAlive(false);
                        JSObject r = new JSObject();
                        r.put("metin", sonuc.getText());
                        call.resolve(r);
                    })
                    .addOnFailureListener(e -> {
                        call.setKeepAlive(false);
                        call.reject("Okunamadı: " + e.getMessage());
                    })
                    .addOnCompleteListener(t -> taniyici.close());
        } catch (Throwable t) {
            call.reject("OCR hatası: " + t.getMessage());
        }
    }
}
