/*
 * Concrete sodium base that returns the native instance given at construction and defaults the
 * charset to UTF-8.
 */
package com.goterl.lazysodium;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class b_2 extends a_2 {

    private final c_2 d;

    public b_2(c_2 instance, com.goterl.lazysodium.interfaces.a_2 sodiumInterface) {
        this(instance, StandardCharsets.UTF_8, sodiumInterface);
    }

    public b_2(c_2 instance, Charset charset, com.goterl.lazysodium.interfaces.a_2 sodiumInterface) {
        super(charset, sodiumInterface);
        this.d = instance;
    }

    /**
     * Every base-class operation reaches native code through this one stored instance.
     */
    @Override
    public c_2 g() {
        return d;
    }
}
