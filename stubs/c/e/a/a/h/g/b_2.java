/*
 * Stand-in for Play services vision's Face (scrambled name c.e.a.a.h.g.b_2), as the face
 * detector stand-in c_2 reports it, in the coordinates of the upright frame: g() the top-left
 * corner, h() the width, a() the height, c() and d() the chances that the left and the right eye
 * are open, e() the chance of a smile (-1 when not computed), f() the landmarks.
 */
package c.e.a.a.h.g;

import android.graphics.PointF;

import java.util.List;

public class b_2 {
    private final PointF position;
    private final float width;
    private final float height;
    private final float leftEyeOpen;
    private final float rightEyeOpen;
    private final float smiling;
    private final List<Landmark> landmarks;

    public b_2(PointF position, float width, float height, float leftEyeOpen, float rightEyeOpen,
               float smiling, List<Landmark> landmarks) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
        this.landmarks = landmarks;
    }

    public PointF g() {
        return position;
    }

    public float h() {
        return width;
    }

    public float a() {
        return height;
    }

    public float c() {
        return leftEyeOpen;
    }

    public float d() {
        return rightEyeOpen;
    }

    public float e() {
        return smiling;
    }

    public List<Landmark> f() {
        return landmarks;
    }
}
