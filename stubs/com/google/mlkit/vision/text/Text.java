// Stand-in for ML Kit's Text (see README): the recognized text.
package com.google.mlkit.vision.text;

/**
 * Only the whole text here; ML Kit's Text also gives text blocks.
 */
public class Text {
    private final String metin;

    Text(String metin) {
        this.metin = metin;
    }

    public String getText() {
        return metin;
    }
}
