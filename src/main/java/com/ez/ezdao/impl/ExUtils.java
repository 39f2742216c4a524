/*
 * Converts exceptions into unchecked ones and throws them, so no method here ever returns
 * normally. SQLExceptions become new DatabaseExceptions, other unchecked exceptions are rethrown
 * unchanged, and checked ones are wrapped in RuntimeException; the overloads without a message
 * delegate with null.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.DatabaseException;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExUtils {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    private static final Logger L = LoggerFactory
            .getLogger(ExUtils.class);

    public static void throwEx(SQLException ex) {
        throwEx(ex, null);
    }

    public static void throwEx(SQLException ex, String message) {
        throw message != null ? new DatabaseException(message, ex) : new DatabaseException(ex);
    }

    public static void throwEx(Exception ex) {
        throwEx(ex, null);
    }

    /**
     * When a new exception is made, the message becomes its message; when the original is rethrown
     * unchanged it cannot carry the message, so the message is only logged at error level.
     */
    public static void throwEx(Exception ex, String message) {
        if (ex instanceof SQLException) {
            throw message != null ? new DatabaseException(message, ex) : new DatabaseException(ex);
        } else if (ex instanceof DatabaseException) {
            if (message != null) {
                L.error(message);
            }

            throw (DatabaseException) ex;
        } else if (ex instanceof RuntimeException) {
            if (message != null) {
                L.error(message);
            }

            throw (RuntimeException) ex;
        } else {
            throw message != null ? new RuntimeException(message, ex) : new RuntimeException(ex);
        }
    }
}
