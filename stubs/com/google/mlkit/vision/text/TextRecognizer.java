// Stand-in for ML Kit's TextRecognizer (see README): hands the image on to tesseract-ocr
// (`tesseract FILE stdout`) off the calling thread; the task fails when tesseract exits non-zero.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> kaynak = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                kaynak.setResult(new Text(tesseract(image.getBytes())));
            } catch (Exception e) {
                kaynak.setException(e);
            }
        }, "tesseract").start();
        return kaynak.getTask();
    }

    /**
     * Empty here; ML Kit's close releases the recognizer's resources.
     */
    public void close() {
    }

    private static String tesseract(byte[] gorsel) throws IOException, InterruptedException {
        File dosya = File.createTempFile("ocr", null);
        try {
            Files.write(dosya.toPath(), gorsel);
            Process surec = new ProcessBuilder("tesseract", dosya.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String metin = new String(surec.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int kod = surec.waitFor();
            if (kod != 0) throw new IOException("tesseract çıkış kodu " + kod);
            return metin.trim();
        } finally {
            dosya.delete();
        }
    }
}
