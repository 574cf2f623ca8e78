/*
 * Adds nothing to QualeNorException, so it reports an empty message and the code "00".
 */
package com.qualenor.exception;

public class RecoveryLimitException extends QualeNorException {

    private static final long serialVersionUID = -1721430912176367000L;

}
