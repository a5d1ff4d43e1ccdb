/*
 * Stand-in for Google Play services face detection (com.google.android.gms.vision.face), which
 * needs Play services on a device. It finds one face a frame: the bounding box of the pixels that
 * differ from the picture's top-left corner colour, with its landmarks at fixed proportions of
 * that box (the subject's left eye on the image's right). No differing pixel: no face.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.Arrays;

public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;

    /** Largest per-channel difference from the corner colour still taken as background. */
    private static final int BACKGROUND_TOLERANCE = 48;

    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int corner = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                if (Math.abs(Color.red(p) - Color.red(corner)) > BACKGROUND_TOLERANCE
                        || Math.abs(Color.green(p) - Color.green(corner)) > BACKGROUND_TOLERANCE
                        || Math.abs(Color.blue(p) - Color.blue(corner)) > BACKGROUND_TOLERANCE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        SparseArray<Face> faces = new SparseArray<Face>();
        if (right < 0) {
            return faces;
        }
        float w = right - left + 1, h = bottom - top + 1;
        faces.put(0, new Face(Arrays.asList(
                new Landmark(new PointF(left + 0.3f * w, top + 0.4f * h), Landmark.RIGHT_EYE),
                new Landmark(new PointF(left + 0.7f * w, top + 0.4f * h), Landmark.LEFT_EYE),
                new Landmark(new PointF(left + 0.5f * w, top + 0.6f * h), Landmark.NOSE_BASE),
                new Landmark(new PointF(left + 0.5f * w, top + 0.8f * h), Landmark.BOTTOM_MOUTH))));
        return faces;
    }

    /** A stand-in holds no native detector, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
