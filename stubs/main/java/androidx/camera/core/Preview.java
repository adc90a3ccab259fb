// Stand-in for the camera device: CameraX's Preview use case, called members only.
// The provider is asked for a surface when the preview is bound.
package androidx.camera.core;

public final class Preview {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    /**
     * Only stores the provider; CameraX also requests a surface at once when the preview is
     * already bound.
     */
    public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

    public SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
