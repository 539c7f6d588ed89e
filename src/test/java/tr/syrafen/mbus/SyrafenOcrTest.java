/*
 * Checks the SyrafenOcr plugin end to end. Each test writes a temporary file, passes its file: URI
 * as the yol option of metinOku and inspects the answer. With the recognizer shown here, the image
 * bytes go to the tesseract program on the host, so the drawn-text test needs that program on the
 * path.
 */
package tr.syrafen.mbus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SyrafenOcrTest {

    /**
     * Each call builds a fresh activity and passes the file as a file: URI string under the yol
     * key.
     */
    private static Kopru.Cevap metinOku(File dosya) throws Exception {
        return Kopru.cagir(Kopru.baslat(), "SyrafenOcr", "metinOku",
                new JSObject().put("yol", dosya.toURI().toString()));
    }

    @Test
    public void gorseldekiMetinOkunur() throws Exception {
        // A large black sans-serif caption on white gives the recognizer clean text. drawString's
        // y of 80 is the baseline, so 48-point glyphs fit inside the 120-pixel height.
        BufferedImage gorsel = new BufferedImage(600, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gorsel.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        g.drawString("METER READING", 20, 80);
        g.dispose();
        File dosya = File.createTempFile("sayac", ".png");
        ImageIO.write(gorsel, "png", dosya);

        String metin = metinOku(dosya).veri().getString("metin");
        // The test checks with contains instead of equals, so stray characters or line breaks from
        // recognition don't fail it. The message argument shows the recognized text when the test
        // fails.
        assertTrue(metin, metin.contains("METER") && metin.contains("READING"));
    }

    @Test
    public void gorselOlmayanDosyaReddedilir() throws Exception {
        File dosya = File.createTempFile("gorsel-degil", ".png");
        // The file has a .png name but text content, so it exists and opens, and the failure has
        // to come from reading it as an image.
        Files.writeString(dosya.toPath(), "bu bir görsel değil");
        Kopru.Cevap cevap = metinOku(dosya);
        assertFalse(cevap.cozuldu());
        assertTrue(cevap.mesaj(), cevap.mesaj().startsWith("Okunamadı: "));
    }
}
