// Stand-in for the camera device: CameraX's ImageProxy, called members only.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy {
    interface ImageInfo {
        int getRotationDegrees();
    }

    Image getImage();

    ImageInfo getImageInfo();

    void close();
}
