// Stand-in for the camera device: CameraX's SurfaceRequest, called members only.
// A provided surface is handed back (its Result delivered) when the camera lets go of it.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    /** Tells the provider that the camera is done with its surface. */
    public static final class Result {
        /**
         * Result carries no result code and no surface here, unlike CameraX, whose Result reports
         * both.
         */
        private Result() {}
    }

    private final Size resolution;
    private Executor executor;
    private Consumer<Result> listener;

    public SurfaceRequest(Size resolution) { this.resolution = resolution; }

    public Size getResolution() { return resolution; }

    public void provideSurface(Surface surface, Executor executor, Consumer<Result> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Called by the camera when it stops drawing into the surface. */
    public void release() {
        final Consumer<Result> l = listener;
        if (l != null) executor.execute(() -> l.accept(new Result()));
    }
}
