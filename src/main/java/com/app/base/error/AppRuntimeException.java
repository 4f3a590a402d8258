/*
 * Defines an unchecked exception that carries only a message string.
 */
package com.app.base.error;

public class AppRuntimeException extends RuntimeException {

    public AppRuntimeException(String s) {
        super(s);
    }
}
