/*
 * Stand-in for Play services vision's Detector, a device service that is not here. It takes the
 * camera frames it is given, finds the items in each with detect(), and hands the results to the
 * processor set on it.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    /** Receives the items found in each frame (MultiProcessor is one). */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The items found in one frame, by tracking id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** The stand-in needs no download, so it is always operational. */
    public boolean isOperational() {
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * One camera frame: the luminance plane (the first width * height bytes of NV21 data) and the
     * quarter turns clockwise that bring it upright.
     */
    public void receiveFrame(byte[] luminance, int width, int height, int rotation) {
        SparseArray<T> items = detect(luminance, width, height, rotation);
        Processor<T> target = processor;
        if (target != null) {
            target.receiveDetections(new Detections<>(items));
        }
    }

    protected abstract SparseArray<T> detect(byte[] luminance, int width, int height, int rotation);
}
