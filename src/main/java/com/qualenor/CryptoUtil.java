package com.qualenor;

import android.annotation.SuppressLint;

import com.github.sahasbhop.flog.FLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint("DefaultLocale")
public class CryptoUtil {
    
    /**
     * Lazy initialisation without synchronisation. Concurrent first calls may create more than one
     * instance, but the class holds no state.
     */
    private static CryptoUtil instance;
    
    private CryptoUtil() {
        
    }
    
    public static CryptoUtil getInstance() {
        if (instance == null) {
            instance = new CryptoUtil();
        }
        return instance;
    }

    /**
     * Hex string to byte.
     * 
     * @param s
     *            the s
     * @return the byte[]
     */
    public static final byte[] hexToBytes(String s) {
        byte[] bytes;
        // Expects an even length. An odd length throws StringIndexOutOfBoundsException on the last
        // pair, and non-hex characters give digit -1.
        bytes = new byte[s.length() / 2];
        for (int k = 0, i = 0; i < s.length(); k++, i++) {
            bytes[k] = (byte) (Character.digit(s.charAt(i), 16) << 4);
            // Adds the low nibble to the high one. Because both parts are at most 0xF0 and 0x0F,
            // no carry occurs. For example, "A5" gives 0xA0 + 0x05 = 0xA5.
            bytes[k] += (byte) Character.digit(s.charAt(++i), 16);
        }
        return bytes;
    }

    /**
     * Pad data with leading zeros up to the given length.
     * 
     * @param value
     *            the value
     * @param padLength
     *            the pad length
     * @param isData
     *            whether spaces are removed from the value
     * @return the string
     */
    public static String padLeft(String value, int padLength, boolean isData) {
        String padData = "";
        try {
            // A null value throws NullPointerException here and is caught, so the method returns
            // "".
            String trimData = "" + value.trim();
            trimData = isData ? trimData.replace(" ", "") : trimData;
            // If the value is already longer than padLength, the loop does not run and the value
            // is returned unpadded and untruncated.
            int padNum = padLength - trimData.length();
            for (int i = 0; i < padNum; i++) {
                padData += "0";
            }
            return padData + trimData;
        } catch (Exception e) {
            FLog.m("Error", e);
        }

        return padData;
    }

    /**
     * Byte to hex string.
     * 
     * @param bytes
     *            the bytes
     * @return the string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Forces two digits per byte. For example, 0x0A gives "0a". Output is lowercase.
            if ((bytes[i] & 0xff) < 0x10)
                hexString.append("0");
            hexString.append(Long.toString(bytes[i] & 0xff, 16));
        }
        return hexString.toString();
    }

    /**
     * Convert Hex to integer.
     * 
     * @param str
     *            The Hex string
     * @return The Integer value.
     */
    public static int hexToInt(String str) {
        int retVal;
        try {
            // Values wider than 32 bits are truncated by the cast. For example, "FFFFFFFF" gives
            // -1, the same as the error result.
            retVal = (int) Long.parseLong(str, 16);
        } catch (Exception ex) {
            FLog.n("Error: %s", ex.toString());
            retVal = -1;
        }
        return retVal;
    }

    /**
     * Convert Hex to long.
     * 
     * @param str
     *            the str
     * @return the long
     */
    public static Long hexToLong(String str) {
        Long retVal;
        try {
            retVal = Long.parseLong(str, 16);
        } catch (Exception ex) {
            FLog.n("Error: %s", ex.toString());
            retVal = null;
        }
        return retVal;
    }

    /**
     * Hex to binary.
     * 
     * @param strHexString
     *            the str hex string
     * @return the string
     */
    public static String hexToBinary(String strHexString) {
        BigInteger retBi = new BigInteger(strHexString, 16);
        // Leading zeros are lost, so "0F" gives "1111". The input must be non-empty valid hex, or
        // NumberFormatException is thrown.
        return retBi.toString(2);

    }

    /**
     * Modulo.
     * 
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the int
     */
    public static int mod(int x, int y) {
        // Java remainder takes the sign of x, so a negative x gives a negative or zero result.
        int result = x % y;
        return result;
    }

    /**
     * Normalize hex.
     * 
     * @param hex
     *            the hex
     * @return the string
     */
    public static String normalizeHex(String hex) {
        String result = "";
        try {
            // A null hex becomes the string "null" through concatenation rather than failing. Odd
            // lengths get a leading 0, so "ABC" becomes "0ABC".
            result = ("" + hex).trim().toUpperCase().replace(" ", "");
            if (mod(result.length(), 2) == 1) {
                result = "0" + result;
            }
        } catch (Exception e) {
            FLog.m("Error", e);
        }

        return result;
    }

    /**
     * Create MD5 for string.
     * 
     * @param source
     *            the original string
     * @return the md5
     */
    public static String md5String(String source) {
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across devices.
        return md5Hex(source.getBytes());
    }

    /**
     * Create MD5 for byte array.
     * 
     * @param source
     *            the source
     * @return the md5
     */
    public static String md5Hex(byte[] source) {
        MessageDigest MD5;
        try {
            MD5 = MessageDigest.getInstance("MD5");
            MD5.update(source, 0, source.length);
            StringBuffer uniqueKey = new StringBuffer(new BigInteger(1, MD5.digest()).toString(16));
            // BigInteger drops leading zero bytes, so the result is left-padded back to the 32 hex
            // characters of a 128-bit digest.
            while (uniqueKey.length() < 32) {
                uniqueKey.insert(0, "0");
            }
            return uniqueKey.toString();
        } catch (NoSuchAlgorithmException e) {
            // Ignore cause;
            return null;
        }
    }

}
