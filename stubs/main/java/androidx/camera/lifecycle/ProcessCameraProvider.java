// Stand-in for the camera device: CameraX's ProcessCameraProvider, called members only.
// The device has one camera, which films the picture file named by the system property
// cedhmeta.camera: while bound to a started lifecycle it hands the analysis use case a
// YUV_420_888 frame of that picture every 100 ms. With no picture named, or one that cannot be
// read, the device has no camera and bindToLifecycle throws IllegalArgumentException.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    public static final String PICTURE_PROPERTY = "cedhmeta.camera";

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> filming;
    private LifecycleOwner owner;
    private LifecycleEventObserver observer;
    private ImageAnalysis analysis;
    private SurfaceRequest surfaceRequest;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * The selector is ignored and the one picture camera is always used, unlike CameraX, which
     * picks the camera by it; earlier use cases are unbound first, whereas CameraX keeps them
     * bound beside the new ones.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector,
                                Object... useCases) {
        unbindAll();
        final Picture picture = film();
        for (Object useCase : useCases) {
            if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
            if (useCase instanceof Preview && ((Preview) useCase).getSurfaceProvider() != null) {
                // The surface gets the picture's size, rounded down to even, where CameraX would
                // choose a resolution the camera supports.
                surfaceRequest = new SurfaceRequest(new Size(picture.width, picture.height));
                ((Preview) useCase).getSurfaceProvider().onSurfaceRequested(surfaceRequest);
            }
        }
        owner = lifecycleOwner;
        observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_START) startFilming(picture);
            if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) stopFilming();
        };
        owner.getLifecycle().addObserver(observer);
    }

    public void unbindAll() {
        stopFilming();
        if (owner != null) owner.getLifecycle().removeObserver(observer);
        if (surfaceRequest != null) surfaceRequest.release();
        owner = null;
        observer = null;
        analysis = null;
        surfaceRequest = null;
    }

    private void startFilming(final Picture picture) {
        final ImageAnalysis target = analysis;
        if (filming != null || target == null) return;
        filming = clock.scheduleAtFixedRate(
            () -> target.deliver(new Frame(picture)), 0, 100, TimeUnit.MILLISECONDS);
    }

    private void stopFilming() {
        if (filming != null) filming.cancel(false);
        filming = null;
    }

    /** The filmed picture as YUV 4:2:0 planes: full-size Y, U and V at half resolution. */
    private static final class Picture {
        final int width, height;
        final byte[] y, u, v;

        Picture(BufferedImage pic) {
            width = pic.getWidth() & ~1;
            height = pic.getHeight() & ~1;
            y = new byte[width * height];
            u = new byte[width * height / 4];
            v = new byte[width * height / 4];
            for (int r = 0; r < height; r++) {
                for (int c = 0; c < width; c++) {
                    int p = pic.getRGB(c, r);
                    int red = (p >> 16) & 0xFF, green = (p >> 8) & 0xFF, blue = p & 0xFF;
                    y[r * width + c] = clamp(0.299 * red + 0.587 * green + 0.114 * blue);
                    if ((r & 1) == 0 && (c & 1) == 0) {
                        int i = (r / 2) * (width / 2) + c / 2;
                        u[i] = clamp(128 - 0.168736 * red - 0.331264 * green + 0.5 * blue);
                        v[i] = clamp(128 + 0.5 * red - 0.418688 * green - 0.081312 * blue);
                    }
                }
            }
        }

        private static byte clamp(double value) {
            return (byte) Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    private static Picture film() {
        String path = System.getProperty(PICTURE_PROPERTY);
        BufferedImage pic = null;
        try {
            if (path != null) pic = ImageIO.read(new File(path));
        } catch (Exception ignored) {}
        if (pic == null) {
            throw new IllegalArgumentException("No camera matches the selector ("
                + PICTURE_PROPERTY + " names no readable picture: " + path + ")");
        }
        return new Picture(pic);
    }

    /** One YUV_420_888 frame of the picture, taken now. */
    private static final class Frame extends Image {
        private final Picture picture;
        private final long timestamp = System.nanoTime();

        Frame(Picture picture) { this.picture = picture; }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return picture.width; }
        @Override public int getHeight() { return picture.height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Closing does nothing here and the planes stay readable, unlike Android's Image, whose
         * methods throw IllegalStateException once it is closed.
         */
        @Override public void close() {}

        @Override public Plane[] getPlanes() {
            return new Plane[]{
                plane(picture.y, picture.width), plane(picture.u, picture.width / 2),
                plane(picture.v, picture.width / 2)};
        }

        private static Plane plane(final byte[] data, final int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
            };
        }
    }
}
