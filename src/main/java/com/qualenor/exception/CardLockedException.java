/*
 * Signals a locked SIM card with a fixed message and the base class's "00" code.
 */
package com.qualenor.exception;

public class CardLockedException extends QualeNorException {
    @Override
    public String getMessage() {
        return "SIM card is locked!!";
    }

    private static final long serialVersionUID = 367275660585645619L;

}
