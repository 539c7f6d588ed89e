/*
 * Lets tests call plugins as the web page would. baslat builds and starts MainActivity under
 * Robolectric, and cagir sends one named method call through the activity's bridge entry, then
 * blocks until the callback has delivered a single answer as a Cevap.
 */
package tr.syrafen.mbus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;

/** Web sayfasinin yerine: eklentileri koprunun girisinden adlariyla cagirir. */
final class Kopru {
    /**
     * Holds one plugin answer, with the callback's four arguments in the same order. Through
     * PluginCall, mesaj and kod are null on a resolve, and veri is null on a plain
     * reject(message).
     */
    record Cevap(boolean cozuldu, JSObject veri, String mesaj, String kod) {}

    static MainActivity baslat() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Cevap gelene kadar (en fazla 60 s) ana donguyu isletir. */
    static Cevap cagir(MainActivity etkinlik, String eklenti, String yontem, JSObject secenekler)
            throws InterruptedException {
        // A one-element array is used because the lambda may only capture effectively final
        // locals, yet it must hand the answer out.
        Cevap[] cevap = {null};
        etkinlik.callPluginMethod(eklenti, yontem, secenekler,
                (cozuldu, veri, mesaj, kod) -> cevap[0] = new Cevap(cozuldu, veri, mesaj, kod));
        // 3000 rounds of 20 ms make the limit. Each round sleeps so that background threads, such
        // as the tesseract one, can finish, then idles the main looper so that anything posted to
        // it runs. If no answer comes, cagir returns null.
        for (int i = 0; cevap[0] == null && i < 3000; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return cevap[0];
    }
}
