/*
 * Unchecked wrapper that ExUtils.throwEx throws around an SQLException, keeping it as cause.
 */
package com.ez.ezdao.api;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
