// Stand-in for the camera device: CameraX's CameraSelector, called members only.
// The stand-in device has one camera, the one that films the picture named by cedhmeta.camera.
package androidx.camera.core;

public final class CameraSelector {
    /**
     * Carries no lens filter here, unlike CameraX's back-camera selector.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
