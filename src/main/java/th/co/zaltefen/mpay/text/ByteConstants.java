/*
 * Holds three zero-length byte arrays as shared public constants.
 */
package th.co.zaltefen.mpay.text;

public class ByteConstants {

    public static final byte[] EMPTY_A = new byte[] {};
    public static final byte[] EMPTY_B = new byte[] {};
    public static final byte[] EMPTY_C = new byte[] {};
}
