/*
 * Stand-in for Play services vision's Tracker: the calls a processor makes for one tracked item,
 * each doing nothing unless overridden.
 */
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }
}
