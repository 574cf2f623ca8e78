package com.goterl.lazysodium;

import com.goterl.lazysodium.exceptions.SodiumException;

import java.nio.charset.Charset;

public abstract class a_2 {
    /**
     * Used to decode ciphertext strings into bytes.
     */
    protected final com.goterl.lazysodium.interfaces.a_2 c;

    /**
     * For characters
     */
    protected final Charset b;

    /**
     * Initializes the sodium library base.
     * @param charset The character set to use by default.
     */
    public a_2(Charset charset, com.goterl.lazysodium.interfaces.a_2 sodiumInterface) {
        this.b = charset;
        this.c = sodiumInterface;
    }

    /**
     * Should return an instance of Sodium that the developer would like to use.
     * @return Sodium implementation.
     */
    public abstract Sodium g();

    /**
     * Converts bytes to an upper-case hex string.
     * @param bytes Bytes.
     * @return Hex chars.
     */
    private static String a(final byte[] bytes) {
        // Each byte becomes two hex chars, e.g. {0x0A, 0xFF} -> "0AFF". An empty array gives "".
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask maps a signed byte to 0..255. Without it, -1 >>> 4 would be a huge index
            // and the lookup would throw.
            final int k = bytes[j] & 0xFF;
            //split to two bytes (two characters)
            //>>> is a logical right shift operator
            hexChars[j * 2] = a[k >>> 4];
            hexChars[j * 2 + 1] = a[k & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts bytes to hex.
     * @param bytes Bytes to be converted.
     * @return Hex of the bytes.
     */
    public static String k(final byte[] bytes) {
        return a(bytes);
    }

    /**
     * All possible hexadecimal digits.
     */
    private static final char[] a = "0123456789ABCDEF".toCharArray();

    public com.goterl.lazysodium.utils.c_2 b() {
        // Both 32-byte buffers are random-filled, then overwritten by crypto_kx_keypair, which
        // takes the public key buffer first.
        byte[] secretKey = h(32);
        byte[] publicKey = h(32);

        g().crypto_kx_keypair(publicKey, secretKey);
        return new com.goterl.lazysodium.utils.c_2(com.goterl.lazysodium.utils.b_2.a(publicKey),
                com.goterl.lazysodium.utils.b_2.a(secretKey));
    }

    public com.goterl.lazysodium.utils.b_2 c(com.goterl.lazysodium.utils.b_2 n, com.goterl.lazysodium.utils.b_2 p) {
        byte[] q = new byte[32];
        // crypto_scalarmult writes its 32-byte result into q from scalar n and point p. The
        // boolean from d is not checked here.
        d(q, n.b(), p.b());
        return com.goterl.lazysodium.utils.b_2.a(q);
    }

    public boolean d(byte[] q, byte[] n, byte[] p) {
        // libsodium returns 0 on success, which j turns into true.
        return j(g().crypto_scalarmult(q, n, p));

    }

    /**
     * Decrypts a message given a secret key and a nonce.
     * @param ciphertext The ciphertext in a specific encoding.
     * @param nonce The nonce.
     * @param secretKey The secret key.
     * @return The plain text.
     */
    public String e(final String ciphertext, final byte[] nonce, final com.goterl.lazysodium.utils.b_2 secretKey) throws SodiumException {
        final byte[] secretKeyBytes = secretKey.b();

        final byte[] ciphertextBytes = c.b(ciphertext);

        // The secretbox "easy" format carries a 16-byte MAC, so a 48-byte ciphertext yields a
        // 32-byte message. Input shorter than 16 bytes throws NegativeArraySizeException before
        // decryption.
        final byte[] decrypted = new byte[ciphertextBytes.length - 16];

        if (!f(decrypted, ciphertextBytes, ciphertextBytes.length, nonce, secretKeyBytes)) {
            throw new SodiumException("Could not decrypt message.");
        }
        return i(decrypted);
    }

    /**
     * Decrypts a given ciphertext.
     * @param message The message to put the decrypted version in
     * @param ciphertext The ciphertext in bytes
     * @param cipherTextLen The length of the ciphertext
     * @param nonce The nonce!
     * @param key The secret/shared key
     * @return True for success, false otherwise.
     */
    public boolean f(final byte[] message, final byte[] ciphertext, final long cipherTextLen,
                     final byte[] nonce, final byte[] key) {
        // The native call reads cipherTextLen bytes with no Java bounds check, so the length is
        // checked here first.
        if (cipherTextLen < 0 || cipherTextLen > ciphertext.length) {
            throw new IllegalArgumentException("cipherTextLen out of bounds: " + cipherTextLen);
        }
        return j(g().crypto_secretbox_open_easy(message, ciphertext, cipherTextLen, nonce, key));
    }

    public byte[] h(int length) {
        byte[] buffer = new byte[length];
        // The length passed must not exceed the buffer, since the native side fills that many
        // bytes.
        g().randombytes_buf(buffer, length);
        return buffer;
    }


    /**
     * Converts bytes to string using the charset that was set at the beginning.
     * @param bytes The bytes.
     * @return string Presentation of the bytes.
     */
    public String i(final byte[] bytes) {
        // Uses the charset fixed at construction; b_2 defaults it to UTF-8.
        return new String(bytes, b);
    }

    public boolean j(final int result) {
        // Only 0 counts as success; any other code, e.g. -1, is false.
        return result == 0;
    }
}
