/*
 * Stand-in for Play services vision's Detector (scrambled name c.e.a.a.h.a_2), a device service
 * that is not here. It takes the camera frames it is given, finds the items in each with
 * detect(), and hands the results to the processor set on it. Nested a_3 is Detector.Detections.
 * Members the kyc library calls keep its scrambled names: b() isOperational, d() release,
 * e(processor) setProcessor; receiveFrame, Processor and detect are named plainly.
 */
package c.e.a.a.h;

import android.util.SparseArray;

public abstract class a_2<T> {
    private Processor<T> processor;

    /** Receives the items found in each frame (MultiProcessor d_2 is one). */
    public interface Processor<T> {
        void receiveDetections(a_3<T> detections);

        void release();
    }

    /** The items found in one frame, by tracking id. */
    public static class a_3<T> {
        private final SparseArray<T> items;

        public a_3(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** isOperational: the stand-in needs no download, so it always is. */
    public boolean b() {
        return true;
    }

    /** release */
    public void d() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** setProcessor */
    public void e(Processor<T> processor) {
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
            target.receiveDetections(new a_3<>(items));
        }
    }

    protected abstract SparseArray<T> detect(byte[] luminance, int width, int height, int rotation);
}
