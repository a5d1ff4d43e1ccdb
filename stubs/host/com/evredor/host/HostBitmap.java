/*
 * Host stand-in: Android keeps ARGB_8888 pixels in memory as R, G, B, A bytes, which is what
 * copyPixelsToBuffer hands out on a device. Robolectric's native graphics may keep them in the
 * desktop's B, G, R, A order; this shadow then swaps red and blue in what copyPixelsToBuffer
 * writes, so a buffer holds Android's order. Registered for every run by shadows= in
 * robolectric.properties.
 */
package com.evredor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class HostBitmap extends ShadowNativeBitmap {

    /** Whether the host's native bitmaps already keep red in their first byte; found on first use. */
    private static Boolean hostKeepsRgba;

    @RealObject
    private Bitmap bitmap;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, bitmap).copyPixelsToBuffer(dst);
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && dst instanceof ByteBuffer && !hostKeepsRgba()) {
            ByteBuffer bytes = (ByteBuffer) dst;
            for (int i = start; i + 2 < bytes.position(); i += 4) {
                byte blue = bytes.get(i);
                bytes.put(i, bytes.get(i + 2));
                bytes.put(i + 2, blue);
            }
        }
    }

    private static boolean hostKeepsRgba() {
        if (hostKeepsRgba == null) {
            Bitmap red = Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888);
            ByteBuffer pixel = ByteBuffer.allocate(4);
            reflector(BitmapReflector.class, red).copyPixelsToBuffer(pixel);
            hostKeepsRgba = pixel.get(0) == (byte) 0xFF;
        }
        return hostKeepsRgba;
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }
}
