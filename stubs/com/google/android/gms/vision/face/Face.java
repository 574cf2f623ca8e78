/*
 * Stand-in for Play services vision's Face, as the FaceDetector stand-in reports it, in the
 * coordinates of the upright frame; a chance is -1 when not computed.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

/**
 * Unlike the library's Face, this stub has no getId, getEulerY or getEulerZ; the tracking id
 * exists only as the detections' SparseArray key.
 */
public class Face {
    private final PointF position;
    private final float width;
    private final float height;
    private final float leftEyeOpen;
    private final float rightEyeOpen;
    private final float smiling;
    private final List<Landmark> landmarks;

    public Face(PointF position, float width, float height, float leftEyeOpen, float rightEyeOpen,
               float smiling, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
        this.landmarks = landmarks;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public float getIsRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public float getIsSmilingProbability() {
        return smiling;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
