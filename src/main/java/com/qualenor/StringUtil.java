package com.qualenor;

public class StringUtil {
    /**
     * Returns the first characters of a string.
     * @param value the string
     * @param index the number of characters to take
     * @return the leading part of the string
     */
    public static String left(String value, int index) {
        // Throws StringIndexOutOfBoundsException when index exceeds the length or is negative.
        return value.substring(0, index);
    }

    /**
     * Returns the last characters of a string.
     * @param value the string
     * @param index the number of characters to take
     * @return the trailing part of the string
     */
    public static String right(String value, int index) {
        // Takes the last index characters. For example, right("ABCDE", 2) gives "DE". It throws
        // when index exceeds the length.
        return value.substring((value.length() - index), value.length());
    }

}
