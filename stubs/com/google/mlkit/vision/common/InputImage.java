// Stand-in for ML Kit's InputImage (whose text recognition is native Android code that cannot
// load on the JVM): it holds the bytes of the photo for the tesseract-based TextRecognizer.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final byte[] datos;

    private InputImage(byte[] datos) {
        this.datos = datos;
    }

    /** Reads the whole image through the ContentResolver; fails when the Uri cannot be read. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
            if (entrada == null) {
                throw new IOException("No se puede abrir " + uri);
            }
            return new InputImage(entrada.readAllBytes());
        }
    }

    public byte[] getDatos() {
        return datos;
    }
}
