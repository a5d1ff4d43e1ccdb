/*
 * Stand-in for Google Play services face detection (com.google.android.gms.vision.face): a
 * landmark is a type and a position in the frame's pixels.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public final class Landmark {

    public static final int BOTTOM_MOUTH = 0;
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    private final int type;
    private final PointF position;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public PointF getPosition() {
        return position;
    }
}
