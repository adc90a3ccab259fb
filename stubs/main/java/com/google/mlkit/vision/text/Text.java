// Stand-in for ML Kit's Text result, called members only: blocks of lines, each line with its
// text and its box in the picture's pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static final class Line {
        final StringBuilder text = new StringBuilder();
        private final Rect box;

        Line(Rect box) { this.box = box; }

        public String getText() { return text.toString(); }

        public Rect getBoundingBox() { return box; }
    }
}
