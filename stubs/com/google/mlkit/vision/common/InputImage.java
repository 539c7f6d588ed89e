// Stand-in for ML Kit's InputImage (see README): the bytes of an image file, read through the
// ContentResolver so that file: and content: Uris both work.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final byte[] baytlar;

    private InputImage(byte[] baytlar) {
        this.baytlar = baytlar;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream giris = context.getContentResolver().openInputStream(uri)) {
            if (giris == null) throw new IOException("Görsel açılamadı: " + uri);
            // Keeps the raw file bytes, whereas ML Kit's fromFilePath decodes them into a bitmap.
            return new InputImage(giris.readAllBytes());
        }
    }

    public byte[] getBytes() {
        return baytlar;
    }
}
