/*
 * Host stand-in: Robolectric has no implementation of android.graphics.YuvImage, whose JPEG
 * encoder is Android's native code. This shadow converts the requested rectangle of NV21 to ARGB
 * pixels and hands them on to Bitmap.compress, which is real under NATIVE graphics. Registered for
 * every run by shadows= in robolectric.properties.
 */
package com.evredor.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = yuvImage.getYuvData();
        int width = yuvImage.getWidth();
        int height = yuvImage.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xff;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = Color.rgb(
                        CameraHost.clamp(luma + 1.402f * v),
                        CameraHost.clamp(luma - 0.344f * u - 0.714f * v),
                        CameraHost.clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
