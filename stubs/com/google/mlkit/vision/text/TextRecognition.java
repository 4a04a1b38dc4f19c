// Stand-in for ML Kit's TextRecognition entry point: hands out the tesseract-based recognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions opciones) {
        return new TextRecognizer();
    }
}
