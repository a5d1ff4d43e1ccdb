/*
 * Host stand-in for the device's part of the camera, shared by the start and the tests: it
 * registers cameras and their preview sizes on Robolectric's shadow camera, calls the preview
 * surfaces' SurfaceHolder callbacks as Android does once a surface exists, and delivers NV21
 * preview frames made from a picture to the camera's preview callback.
 */
package com.evredor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

public final class CameraHost {

    /** Preview sizes each registered camera supports. */
    public static final int[][] PREVIEW_SIZES = {{176, 144}, {320, 240}, {640, 480}};

    private static final Set<SurfaceHolder> shownSurfaces =
            Collections.newSetFromMap(new WeakHashMap<SurfaceHolder, Boolean>());

    private CameraHost() {
    }

    /** Registers one camera a facing, ids in the order given, each with the preview sizes given. */
    public static void registerCameras(int[][] previewSizes, int... facings) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
            parameters.initSupportedPreviewSizes();
            for (int[] size : previewSizes) {
                parameters.addSupportedPreviewSize(size[0], size[1]);
            }
            camera.release();
        }
        HostCamera.lastOpened = null;
    }

    /** Calls surfaceCreated and surfaceChanged on each preview surface new in the activity. */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity.getWindow().getDecorView());
    }

    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            if (shownSurfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The camera most recently opened, or null. */
    public static Camera camera() {
        return HostCamera.lastOpened;
    }

    /**
     * Delivers count frames of the picture at 15 fps to the open camera's preview callback while
     * its preview runs, advancing Android's clock by a frame period before each.
     */
    public static void deliverFrames(Bitmap picture, int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(1000 / 15, TimeUnit.MILLISECONDS);
            Camera camera = HostCamera.lastOpened;
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(nv21(picture, size.width, size.height));
            }
        }
    }

    /** The picture scaled to width x height as NV21: a luma plane, then interleaved V and U. */
    public static byte[] nv21(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        Bitmap.createScaledBitmap(picture, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                nv21[y * width + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + y / 2 * width + x;
                    nv21[chroma] = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    nv21[chroma + 1] = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        return nv21;
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
