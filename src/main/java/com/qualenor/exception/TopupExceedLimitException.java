/*
 * Carries the float top-up limit that was exceeded, readable via getLimit, alongside a fixed
 * message.
 */
package com.qualenor.exception;

public class TopupExceedLimitException extends QualeNorException {
    public TopupExceedLimitException(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return this.limit;
    }

    @Override
    public String getMessage() {
        return "Topup exceeds the limit!!";
    }

    float limit;

    private static final long serialVersionUID = 6761453298454270254L;
}
