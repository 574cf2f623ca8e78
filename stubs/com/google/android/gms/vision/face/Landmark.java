/*
 * Stand-in for Play services vision's face Landmark, as the FaceDetector stand-in reports it: the
 * type (the library's numbers, see FaceDetector.LANDMARKS) and the point in the upright frame.
 * Left and right are as the frame shows them.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
