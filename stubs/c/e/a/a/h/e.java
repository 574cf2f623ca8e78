/*
 * Stand-in for Play services vision's Tracker (scrambled name c.e.a.a.h.e): the calls a processor
 * makes for one tracked item, each doing nothing unless overridden. c(id, item) is onNewItem,
 * d(detections, item) onUpdate, b(detections) onMissing.
 */
package c.e.a.a.h;

public class e<T> {
    public void c(int id, T item) {
    }

    public void d(a_2.a_3<T> detections, T item) {
    }

    public void b(a_2.a_3<T> detections) {
    }
}
