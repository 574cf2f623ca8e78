/*
 * Callback receiving a key-down event with its key code, returning a boolean.
 */
package com.brirotec.util;

import android.view.KeyEvent;

public interface OnKeyDownListener {
    public boolean onKeyDown(int keyCode, KeyEvent event);
}
