/*
 * Starts MainActivity under Robolectric and checks the package name and that both plugins answer
 * under their registered names: SyrafenSeri gives an empty device array when nothing is attached,
 * and SyrafenOcr rejects a metinOku call that has no yol option.
 */
package tr.syrafen.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaslangicTest {

    @Test
    public void ikiEklentiDeAdiylaCevapVerir() throws Exception {
        MainActivity etkinlik = Kopru.baslat();
        assertEquals("tr.syrafen.mbus", etkinlik.getPackageName());

        Kopru.Cevap seri = Kopru.cagir(etkinlik, "SyrafenSeri", "cihazlar", new JSObject());
        assertEquals("{\"cihazlar\":[]}", seri.veri().toString());

        Kopru.Cevap ocr = Kopru.cagir(etkinlik, "SyrafenOcr", "metinOku", new JSObject());
        assertFalse(ocr.cozuldu());
        assertEquals("Görsel yolu boş", ocr.mesaj());
    }
}
