// Stand-in for the host's missing JPEG encoder: a Robolectric shadow of android.graphics.YuvImage,
// whose compressToJpeg returns false under Robolectric in every graphics mode. It turns the NV21
// data inside the rectangle into RGB and writes it as a JPEG with javax.imageio. Registered for
// every run in src/test/resources/robolectric.properties.
package com.jalvarix.cedhmeta.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        // Data is read as NV21 with rows at the image width, ignoring the format and strides the
        // YuvImage was built with, which Android honours.
        int width = real.getWidth(), chroma = width * real.getHeight();
        BufferedImage out = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int r = rect.top; r < rect.bottom; r++) {
            for (int c = rect.left; c < rect.right; c++) {
                int uv = chroma + (r / 2) * width + (c / 2) * 2;
                double y = nv21[r * width + c] & 0xFF;
                double v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                out.setRGB(c - rect.left, r - rect.top, (channel(y + 1.402 * v) << 16)
                    | (channel(y - 0.344136 * u - 0.714136 * v) << 8) | channel(y + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(out, null, null), param);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
