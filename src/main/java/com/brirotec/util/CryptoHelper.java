package com.brirotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.Key;
import com.goterl.lazysodium.utils.KeyPair;

/**
 * The libsodium keys of the session. At login a key-exchange pair is made and its public half is
 * sent to the server (hex); the server's public key and our secret key are kept in the default
 * preferences. Data the web pages hand over (hex cipher text and nonce) is opened with the key
 * both sides share (X25519 of our secret key and the server's public key).
 */
public class CryptoHelper {
    private static final String PREF_SERVER_PUBLIC_KEY = "th.co.zaltefen.mpay.pref_server_public_key";
    private static final String PREF_SECRET_KEY = "th.co.zaltefen.mpay.pref_secret_key";

    private static LazySodium sodium;

    private static synchronized LazySodium getSodium() {
        if (sodium == null) {
            sodium = new LazySodiumJava(new SodiumJava());
        }
        return sodium;
    }

    public static KeyPair generateKeyPair() {
        return getSodium().cryptoKxKeypair();
    }

    public static String encodeKey(byte[] key) {
        return LazySodium.toHex(key);
    }

    public static void saveKeys(Context context, String serverPublicKey, Key secretKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString(PREF_SERVER_PUBLIC_KEY, serverPublicKey)
                .putString(PREF_SECRET_KEY, secretKey.getAsHexString())
                .apply();
    }

    /**
     * Opens the page's cipher text with the shared key and returns the plain text; throws when no
     * keys were exchanged or the text does not open with them.
     */
    public static String encrypt(Context context, String cipherText, String nonce) throws SodiumException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serverPublicKey = prefs.getString(PREF_SERVER_PUBLIC_KEY, null);
        String secretKey = prefs.getString(PREF_SECRET_KEY, null);

        if (TextUtils.isEmpty(serverPublicKey) || TextUtils.isEmpty(secretKey)) {
            throw new SodiumException("No exchanged keys.");
        }

        LazySodium lazySodium = getSodium();
        Key sharedKey = lazySodium.cryptoScalarMult(Key.fromHexString(secretKey), Key.fromHexString(serverPublicKey));
        return lazySodium.cryptoSecretBoxOpenEasy(cipherText, lazySodium.decodeFromString(nonce), sharedKey);
    }
}
