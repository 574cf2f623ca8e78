/*
 * Handset category enum parsed from strings, defaulting to GRAY.
 */
package com.qualenor;

public enum HandsetCategory {
    GRAY(""), WHITE("WHITE"), BLACK("BLACK");

    private String value;

    private HandsetCategory(String value) {
        this.value = value;
    }

    private String getValue() {
        return value;
    }

    /**
     * Matches WHITE or BLACK ignoring case; null, empty or any other string gives GRAY.
     */
    public static HandsetCategory fromValue(String value) {
        if (WHITE.getValue().equalsIgnoreCase(value)) {
            return WHITE;
        } else if (BLACK.getValue().equalsIgnoreCase(value)) {
            return BLACK;
        } else {
            return GRAY;
        }
    }
}
