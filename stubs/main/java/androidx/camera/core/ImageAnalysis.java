// Stand-in for the camera device: CameraX's ImageAnalysis use case, called members only.
// Keeps only the latest frame: a frame that arrives while the last one is not closed is dropped.
package androidx.camera.core;

import android.media.Image;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the camera for each frame; the frame's rotation is 0, the sensor being upright. */
    public void deliver(final Image image) {
        final Analyzer a = analyzer;
        if (a == null || !frameOpen.compareAndSet(false, true)) return;
        final ImageProxy proxy = new ImageProxy() {
            @Override public Image getImage() { return image; }
            @Override public ImageInfo getImageInfo() { return () -> 0; }
            @Override public void close() { frameOpen.set(false); }
        };
        executor.execute(() -> a.analyze(proxy));
    }

    public static final class Builder {
        /**
         * The size is ignored here; CameraX uses it to choose the output resolution.
         */
        public Builder setTargetResolution(Size size) { return this; }

        /**
         * Ignored: frames are always dropped while one is open, like CameraX's
         * STRATEGY_KEEP_ONLY_LATEST.
         */
        public Builder setBackpressureStrategy(int strategy) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
