/*
 * Transaction types with two-digit codes and readable descriptions, resolved from a transaction
 * code plus a transit station.
 */
package com.qualenor;

public enum TransactionId {
    UNKNOWN("00", "Unknown"),
    ACTIVATE("13", "Activate"),
    TRANSIT_IN("21", "Transit in"),
    TOPUP("31", "Top up"),
    TRANSIT_OUT("41", "Transit out"),
    /**
     * Shares code 41 with TRANSIT_OUT, so getCode cannot tell the two apart; fromCodes separates
     * them by station.
     */
    PAYMENT("41", "Payment"),
    TRANSIT_ADJUSTMENT("45", "Transit Adjustment"),
    CANCEL_TOPUP("91", "Cancel top up"),
    CANCEL_PAYMENT("92", "Cancel payment");

    private String code;
    private String description;

    private TransactionId(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Unmatched or null codes give UNKNOWN. For 41, a station that parses to 0 through 10 gives
     * TRANSIT_OUT and anything else, including null or non-numeric text, gives PAYMENT: ("41",
     * "5") is TRANSIT_OUT and ("41", "12") is PAYMENT.
     */
    public static TransactionId fromCodes(String transactionCode, String transitStation) {
        if ("13".equals(transactionCode)) {
            return ACTIVATE;
        } else if ("21".equals(transactionCode)) {
            return TRANSIT_IN;
        } else if ("31".equals(transactionCode)) {
            return TOPUP;
        } else if ("41".equals(transactionCode)) {
            int station = -1;
            try {
                station = Integer.parseInt(transitStation);
            } catch (NumberFormatException ex) {}

            if (station >= 0 && station <= 10) {
                return TRANSIT_OUT;
            } else {
                return PAYMENT;
            }
        } else if ("45".equals(transactionCode)) {
            return TRANSIT_ADJUSTMENT;
        } else if ("91".equals(transactionCode)) {
            return CANCEL_TOPUP;
        } else if ("92".equals(transactionCode)) {
            return CANCEL_PAYMENT;
        } else {
            return UNKNOWN;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }
}
