// Stand-in for ML Kit's TextRecognizer: runs Debian's tesseract (package tesseract-ocr) on the
// image and builds the blocks and lines from its tsv output. The Task fails when tesseract fails.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {

    private static final Executor HILO = Executors.newSingleThreadExecutor(r -> {
        Thread hilo = new Thread(r, "tesseract");
        hilo.setDaemon(true);
        return hilo;
    });

    TextRecognizer() {
    }

    /**
     * Unlike ML Kit's on-device model, this runs the tesseract program on the raw image bytes, one
     * image at a time on a single daemon thread.
     */
    public Task<Text> process(InputImage imagen) {
        return Tasks.call(HILO, () -> leer(imagen.getDatos()));
    }

    /**
     * Empty here; ML Kit's close releases the recognizer's resources.
     */
    public void close() {
    }

    private static Text leer(byte[] datos) throws IOException, InterruptedException {
        File archivo = File.createTempFile("etiqueta", ".img");
        try {
            Files.write(archivo.toPath(), datos);
            Process proceso = new ProcessBuilder("tesseract", archivo.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (proceso.waitFor() != 0) {
                throw new IOException("tesseract termino con codigo " + proceso.exitValue());
            }
            return deTsv(tsv);
        } finally {
            archivo.delete();
        }
    }

    /**
     * Columns: level page block par line word left top width height conf text. Level 4 rows are
     * lines (their box), level 5 rows are words, joined with spaces into their line's text.
     */
    private static Text deTsv(String tsv) {
        Map<String, Map<String, StringBuilder>> textos = new LinkedHashMap<>();
        Map<String, Rect> cajas = new LinkedHashMap<>();
        for (String fila : tsv.split("\n")) {
            String[] c = fila.split("\t", -1);
            if (c.length < 12 || !c[0].matches("[45]")) {
                continue;
            }
            String linea = c[2] + "/" + c[3] + "/" + c[4];
            if (c[0].equals("4")) {
                int x = Integer.parseInt(c[6]);
                int y = Integer.parseInt(c[7]);
                cajas.put(linea, new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9])));
            } else if (!c[11].trim().isEmpty()) {
                StringBuilder texto = textos.computeIfAbsent(c[2], b -> new LinkedHashMap<>())
                        .computeIfAbsent(linea, l -> new StringBuilder());
                texto.append(texto.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        List<Text.TextBlock> bloques = new ArrayList<>();
        for (Map<String, StringBuilder> lineas : textos.values()) {
            List<Text.Line> resultado = new ArrayList<>();
            lineas.forEach((clave, texto) -> resultado.add(new Text.Line(texto.toString(), cajas.get(clave))));
            bloques.add(new Text.TextBlock(resultado));
        }
        return new Text(bloques);
    }
}
