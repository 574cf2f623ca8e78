/*
 * Stand-in for Play services vision's FaceDetector, a device service that is not here. It finds at most one face in each frame it is given, from the
 * luminance alone: the face is the region that stands out from the frame's border (the
 * background) by more than CONTRAST; too small a region, or none, is no face. The landmarks lie
 * at the usual places of a face within that region; an eye counts as open by the share of dark
 * pixels (pupils) at its place, a smile by the share of bright pixels (teeth) at the mouth.
 * For the landmark and classification types, 1 is ALL.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector extends Detector<Face> {
    private static final int ALL = 1;
    private static final int CONTRAST = 48;
    /**
     * Where each landmark type lies, as fractions of the face region's width and height: 0 bottom
     * of the mouth, 1 left cheek, 2 left ear tip, 3 left ear, 4 left eye, 5 left of the mouth,
     * 6 nose base, 7 right cheek, 8 right ear tip, 9 right ear, 10 right eye, 11 right of the mouth.
     */
    private static final float[][] LANDMARKS = {
            {0.50f, 0.84f}, {0.25f, 0.62f}, {0.02f, 0.36f}, {0.05f, 0.50f}, {0.32f, 0.40f}, {0.35f, 0.76f},
            {0.50f, 0.62f}, {0.75f, 0.62f}, {0.98f, 0.36f}, {0.95f, 0.50f}, {0.68f, 0.40f}, {0.65f, 0.76f}};

    private final boolean landmarks;
    private final boolean classifications;
    private final boolean tracking;
    private int nextId = 1;
    private int currentId = -1;

    public static class Builder {
        private int landmarkType;
        private int classificationType;
        private boolean tracking = true;

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            this.classificationType = classificationType;
            return this;
        }

        /** Mode: fast or accurate; the stand-in has one way. */
        public Builder setMode(int mode) {
            return this;
        }

        /** Prominent face only: the stand-in finds one face at most anyway. */
        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.tracking = trackingEnabled;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType == ALL, classificationType == ALL, tracking);
        }
    }

    private FaceDetector(boolean landmarks, boolean classifications, boolean tracking) {
        this.landmarks = landmarks;
        this.classifications = classifications;
        this.tracking = tracking;
    }

    @Override
    protected SparseArray<Face> detect(byte[] luminance, int width, int height, int rotation) {
        SparseArray<Face> faces = new SparseArray<>();
        int turns = ((rotation % 4) + 4) % 4;
        int w = turns % 2 == 0 ? width : height;
        int h = turns % 2 == 0 ? height : width;
        int[] grey = new int[w * h];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux;
                int uy;
                if (turns == 1) {
                    ux = height - 1 - y;
                    uy = x;
                } else if (turns == 2) {
                    ux = width - 1 - x;
                    uy = height - 1 - y;
                } else if (turns == 3) {
                    ux = y;
                    uy = width - 1 - x;
                } else {
                    ux = x;
                    uy = y;
                }
                grey[uy * w + ux] = luminance[y * width + x] & 0xff;
            }
        }

        long border = 0;
        for (int x = 0; x < w; x++) border += grey[x] + grey[(h - 1) * w + x];
        for (int y = 1; y < h - 1; y++) border += grey[y * w] + grey[y * w + w - 1];
        int background = (int) (border / (2L * w + 2L * (h - 2)));

        int left = w, top = h, right = -1, bottom = -1, count = 0;
        long tone = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = grey[y * w + x];
                if (Math.abs(v - background) > CONTRAST) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    tone += v;
                    count++;
                }
            }
        }
        if (count < w * h / 30) {
            currentId = -1;
            return faces;
        }
        int faceTone = (int) (tone / count);
        float fw = right - left + 1;
        float fh = bottom - top + 1;

        List<Landmark> points = new ArrayList<>();
        if (landmarks) {
            for (int type = 0; type < LANDMARKS.length; type++) {
                points.add(new Landmark(new PointF(left + LANDMARKS[type][0] * fw, top + LANDMARKS[type][1] * fh), type));
            }
        }
        float leftEye = -1f;
        float rightEye = -1f;
        float smile = -1f;
        if (classifications) {
            leftEye = share(grey, w, h, left + 0.32f * fw, top + 0.40f * fh, 0.08f * fw, 0.06f * fh, faceTone - CONTRAST, true);
            rightEye = share(grey, w, h, left + 0.68f * fw, top + 0.40f * fh, 0.08f * fw, 0.06f * fh, faceTone - CONTRAST, true);
            smile = share(grey, w, h, left + 0.50f * fw, top + 0.78f * fh, 0.18f * fw, 0.06f * fh, faceTone + CONTRAST / 2, false);
        }
        if (currentId < 0 || !tracking) currentId = nextId++;
        faces.put(currentId, new Face(new PointF(left, top), fw, fh, leftEye, rightEye, smile, points));
        return faces;
    }

    /** The share of pixels around (cx, cy) darker (or brighter) than limit, as a chance 0..1. */
    private static float share(int[] grey, int w, int h, float cx, float cy, float rx, float ry, int limit, boolean darker) {
        int hits = 0;
        int total = 0;
        for (int y = Math.max(0, Math.round(cy - ry)); y <= Math.min(h - 1, Math.round(cy + ry)); y++) {
            for (int x = Math.max(0, Math.round(cx - rx)); x <= Math.min(w - 1, Math.round(cx + rx)); x++) {
                int v = grey[y * w + x];
                if (darker ? v < limit : v > limit) hits++;
                total++;
            }
        }
        return total == 0 ? 0f : Math.min(1f, 4f * hits / total);
    }
}
