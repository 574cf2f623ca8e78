/*
 * Reports a failed APDU exchange with a fixed message; getCode stays the base class's "00".
 */
package com.qualenor.exception;

public class ApduProcessFailed extends QualeNorException {
    @Override
    public String getMessage() {
        return "APDU process failed!!";
    }

    private static final long serialVersionUID = -3142075486910525807L;
}
