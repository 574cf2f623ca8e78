/*
 * Stand-in for the card PIN encrypter library (not served): AES of the UTF-8 text with the key
 * bytes the caller gives, as Base64. The app's key is hidden (an empty array), so encrypt throws
 * for it and the PIN stays unsent.
 */
package crypto.lib.cipher.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

    public String encrypt(String text, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
