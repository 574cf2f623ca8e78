/*
 * Stand-in for Play services' Size (scrambled name com.google.android.gms.common.k.a_2): a width
 * a() and a height b().
 */
package com.google.android.gms.common.k;

public class a_2 {
    private final int width;
    private final int height;

    public a_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }
}
