// Stand-in for ML Kit's Text result: the blocks and lines that tesseract read, with line boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {

    private final List<TextBlock> bloques;

    Text(List<TextBlock> bloques) {
        this.bloques = bloques;
    }

    public List<TextBlock> getTextBlocks() {
        return bloques;
    }

    /**
     * ML Kit's TextBlock also gives its own text and box; this stub gives only lines.
     */
    public static class TextBlock {
        private final List<Line> lineas;

        TextBlock(List<Line> lineas) {
            this.lineas = lineas;
        }

        public List<Line> getLines() {
            return lineas;
        }
    }

    public static class Line {
        private final String texto;
        private final Rect caja;

        Line(String texto, Rect caja) {
            this.texto = texto;
            this.caja = caja;
        }

        public String getText() {
            return texto;
        }

        public Rect getBoundingBox() {
            return caja;
        }
    }
}
