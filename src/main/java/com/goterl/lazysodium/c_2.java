package com.goterl.lazysodium;

import com.sun.jna.Native;

/**
 * A native sodium implementation that uses JNA to bridge the native C API.
 */
public class c_2 extends Sodium {
    public c_2() {
        this("sodium");
        a();
    }

    public c_2(String jnaResource) {
        // Registers both classes so native methods declared in each bind to the library named by
        // jnaResource. The no-arg constructor passes "sodium".
        Native.register(Sodium.class, jnaResource);
        Native.register(c_2.class, jnaResource);
        a();
    }
}
