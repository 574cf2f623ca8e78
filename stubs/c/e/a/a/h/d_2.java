/*
 * Stand-in for Play services vision's MultiProcessor (scrambled name c.e.a.a.h.d_2): one tracker
 * per tracking id, made by the factory (nested b_2, a(item) = create) when the id first shows,
 * then told of each update, and of the frame where the id is missing, after which it is dropped.
 * Nested a_2 is the Builder (a() = build).
 */
package c.e.a.a.h;

import android.util.SparseArray;

public class d_2<T> implements c.e.a.a.h.a_2.Processor<T> {
    private final b_2<T> factory;
    private final SparseArray<e<T>> trackers = new SparseArray<>();

    public interface b_2<T> {
        e<T> a(T item);
    }

    public static class a_2<T> {
        private final b_2<T> factory;

        public a_2(b_2<T> factory) {
            this.factory = factory;
        }

        public d_2<T> a() {
            return new d_2<>(factory);
        }
    }

    private d_2(b_2<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(c.e.a.a.h.a_2.a_3<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) < 0) {
                e<T> tracker = trackers.valueAt(i);
                trackers.removeAt(i);
                tracker.b(detections);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            e<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.a(item);
                trackers.put(id, tracker);
                tracker.c(id, item);
            }
            tracker.d(detections, item);
        }
    }

    @Override
    public void release() {
        trackers.clear();
    }
}
