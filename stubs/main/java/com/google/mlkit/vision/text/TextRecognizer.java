// Stand-in for ML Kit's on-device TextRecognizer, called members only. ML Kit's native code does
// not load off Android, so process() writes the picture to a PNG file, runs Debian's tesseract
// (packages tesseract-ocr, tesseract-ocr-eng) on it off the main thread and builds the blocks and
// lines from its TSV output. The Task's listeners run on the main thread, as ML Kit's do.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class TextRecognizer {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognition");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        final int rotation = image.getRotationDegrees();
        final TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                // Each frame starts a tesseract process, so on a host without it
                // ProcessBuilder.start throws IOException and the Task fails with that, rather
                // than recognition running inside the process as ML Kit's does.
                result.setResult(recognize(upright(pixels, w, h, rotation)));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    // The picture turned clockwise by the given degrees (a multiple of 90), as ML Kit reads it.
    private static BufferedImage upright(int[] pixels, int w, int h, int rotation) {
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, w, h, pixels, 0, w);
        for (int turns = ((rotation / 90) % 4 + 4) % 4; turns > 0; turns--) {
            BufferedImage turned = new BufferedImage(
                picture.getHeight(), picture.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < picture.getHeight(); y++)
                for (int x = 0; x < picture.getWidth(); x++)
                    turned.setRGB(picture.getHeight() - 1 - y, x, picture.getRGB(x, y));
            picture = turned;
        }
        return picture;
    }

    private static Text recognize(BufferedImage picture) throws Exception {
        File png = File.createTempFile("frame", ".png");
        try {
            ImageIO.write(picture, "png", png);
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> rows = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String row; (row = in.readLine()) != null; ) rows.add(row);
            }
            int code = p.waitFor();
            if (code != 0) throw new IOException("tesseract exited with " + code);
            return fromTsv(rows);
        } finally {
            png.delete();
        }
    }

    // TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
    // Level 4 rows are lines with their boxes, level 5 rows their words.
    private static Text fromTsv(List<String> rows) {
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Text.Line line = null;
        for (String row : rows) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].matches("[45]")) continue;
            if (f[0].equals("4")) {
                int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                line = new Text.Line(new Rect(left, top,
                    left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9])));
                blocks.computeIfAbsent(f[2], k -> new Text.TextBlock()).lines.add(line);
            } else if (line != null && !f[11].trim().isEmpty()) {
                if (line.text.length() > 0) line.text.append(' ');
                line.text.append(f[11].trim());
            }
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Text.TextBlock block : blocks.values()) {
            block.lines.removeIf(l -> l.getText().isEmpty());
            if (!block.lines.isEmpty()) result.add(block);
        }
        return new Text(result);
    }
}
