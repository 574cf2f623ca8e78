/*
 * Adds nothing to QualeNorException, so its message is empty and its code "00".
 */
package com.qualenor.exception;

public class KeyNotLoadException extends QualeNorException {

    private static final long serialVersionUID = 1425437325150719472L;

}
