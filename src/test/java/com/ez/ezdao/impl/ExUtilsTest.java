/*
 * Checks how ExUtils.throwEx turns any exception into a thrown unchecked one. SQLExceptions become
 * DatabaseException, unchecked ones escape unchanged, and other checked ones are wrapped in
 * RuntimeException.
 */
package com.ez.ezdao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ez.ezdao.api.DatabaseException;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.Test;

public class ExUtilsTest {
    /**
     * Returns what throwEx throws; the fail call sits outside the try, so its AssertionError is
     * not caught and the null return is never reached.
     */
    private static RuntimeException thrown(Exception ex, String message) {
        try {
            ExUtils.throwEx(ex, message);
        } catch (RuntimeException e) {
            return e;
        }
        fail("nothing thrown");
        return null;
    }

    @Test
    public void sqlExceptionBecomesDatabaseException() {
        SQLException cause = new SQLException("bad sql");
        RuntimeException e = thrown(cause, "query failed");
        assertEquals(DatabaseException.class, e.getClass());
        assertEquals("query failed", e.getMessage());
        assertSame(cause, e.getCause());
        // A null message still yields a DatabaseException with the same cause.
        e = thrown(cause, null);
        assertEquals(DatabaseException.class, e.getClass());
        assertSame(cause, e.getCause());
    }

    @Test
    public void uncheckedExceptionsComeOutAsTheSameInstance() {
        DatabaseException dbEx = new DatabaseException(new SQLException());
        IllegalStateException rtEx = new IllegalStateException();
        // The same instance comes back unchanged even when a message is given.
        assertSame(dbEx, thrown(dbEx, "logged"));
        assertSame(rtEx, thrown(rtEx, null));
    }

    @Test
    public void checkedExceptionIsWrapped() {
        IOException cause = new IOException("io");
        RuntimeException e = thrown(cause, "wrapped");
        assertEquals(RuntimeException.class, e.getClass());
        assertEquals("wrapped", e.getMessage());
        assertSame(cause, e.getCause());
    }
}
