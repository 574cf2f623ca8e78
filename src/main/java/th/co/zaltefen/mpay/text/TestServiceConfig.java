/*
 * Supplies a ProfileSettings whose values are all empty. Each String method decodes a zero-length
 * byte array, which decodeUtf8 turns into null. g returns a one-element array holding null, while
 * o, u and y return empty arrays. ServiceConfigFactory returns this class for the configuration
 * name "test", in any letter case.
 */
package th.co.zaltefen.mpay.text;

import java.nio.charset.Charset;

public class TestServiceConfig implements ProfileSettings {

    /**
     * A public, mutable field holding "TestServiceConfig"; nothing in this class reads it.
     */
    public String tag = TestServiceConfig.class.getSimpleName();

    @Override
    public String a() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String A() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String b() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String c() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String d() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String e() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String f() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String[] g() {
        // Null input also decodes to null, so callers get an array of length one whose only
        // element is null, unlike the empty arrays from o, u and y.
        return new String[] { decodeUtf8(null) };
    }

    @Override
    public String h() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String i() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String j() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String k() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String l() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String m() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String n() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String[] o() {
        return new String[] {};
    }

    @Override
    public String p() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String q() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String r() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String s() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String t() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String[] u() {
        return new String[] {};
    }

    @Override
    public String v() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String w() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String x() {
        return decodeUtf8(new byte[] {});
    }

    @Override
    public String[] y() {
        return new String[] {};
    }

    @Override
    public String z() {
        return decodeUtf8(new byte[] {});
    }

    /**
     * Both null and empty input give null, never an empty string, so callers must check for null.
     * Other bytes are decoded as UTF-8, and malformed sequences are replaced rather than raising
     * an error.
     */
    public String decodeUtf8(byte[] text) {
        return (text == null || text.length == 0) ? null : new String(text, Charset.forName("UTF-8"));
    }
}
