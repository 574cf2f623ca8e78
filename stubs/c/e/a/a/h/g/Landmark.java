/*
 * Stand-in for Play services vision's face Landmark, as the face detector stand-in c_2 reports
 * it: b() the type (the library's numbers, see c_2.LANDMARKS), a() the point in the upright frame.
 * Left and right are as the frame shows them.
 */
package c.e.a.a.h.g;

import android.graphics.PointF;

public class Landmark {
    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF a() {
        return position;
    }

    public int b() {
        return type;
    }
}
