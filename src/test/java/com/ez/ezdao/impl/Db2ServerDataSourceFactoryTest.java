/*
 * Tests the Db2 factory in two ways: by connecting and reading CURRENT_SCHEMA, and by reading the
 * URL it builds without connecting. The z/OS flag, the schema, the TLS settings and the trust
 * store system properties vary from test to test, and a missing host or database must be refused.
 * The tests change global trust store properties, so the values seen at construction are saved and
 * put back after each test.
 */
package com.ez.ezdao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ez.ezdao.api.DatabaseInfo;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Test;

public class Db2ServerDataSourceFactoryTest {
    private final String trustStore = System.getProperty("javax.net.ssl.trustStore");
    private final String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");

    @After
    public void restoreTrustStore() {
        SqlServerDataSourceFactoryTest.restore("javax.net.ssl.trustStore", trustStore);
        SqlServerDataSourceFactoryTest.restore("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

    private static DatabaseInfo dbi(String schema) {
        DatabaseInfo dbi = new DatabaseInfo();
        dbi.setHost("db2host");
        dbi.setPort(50000);
        dbi.setDatabase("SAMPLE");
        dbi.setInstance("DB2LOC");
        dbi.setSchema(schema);
        dbi.setUsername("db2inst1");
        dbi.setPassword("secret");
        return dbi;
    }

    /**
     * Resources close before the finally block, so the connection is back in the pool when destroy
     * runs; the pool must then report closed even if the query failed.
     */
    private static String currentSchema(DatabaseInfo dbi) throws Exception {
        Db2ServerDataSourceFactory factory = new Db2ServerDataSourceFactory(new BaseConfiguration(), false);
        DataSource ds = factory.create(dbi);
        try (Connection c = ds.getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_SCHEMA FROM SYSIBM.SYSDUMMY1")) {
            rs.next();
            return rs.getString(1);
        } finally {
            factory.destroy(ds);
            assertTrue(((BasicDataSource) ds).isClosed());
        }
    }

    /**
     * Only builds the data source and reads its URL, so no connection is made.
     */
    private static String url(DatabaseInfo dbi, boolean zos) {
        return ((BasicDataSource) new Db2ServerDataSourceFactory(new BaseConfiguration(), zos).create(dbi)).getUrl();
    }

    @Test
    public void luwConnectsWithGivenOrDefaultSchema() throws Exception {
        assertEquals("APP", currentSchema(dbi("APP")));
        // With no schema set, the factory is expected to fall back to EZSCH.
        assertEquals("EZSCH", currentSchema(dbi(null)));
    }

    @Test
    public void zosUsesLocationAndNoTls() {
        DatabaseInfo dbi = dbi("APP");
        dbi.setUseTLS(true);
        dbi.setProtocol("TLSv1.2");
        // On z/OS the instance, not the database, follows the port, the schema fills all three
        // path settings, and the TLS request adds nothing.
        assertEquals("jdbc:db2://db2host:50000/DB2LOC:currentPath=APP;currentSchema=APP;currentFunctionPath=APP;",
                url(dbi, true));
    }

    @Test
    public void luwTlsTakesTrustStoreFromSystemProperties() {
        DatabaseInfo dbi = dbi("APP");
        dbi.setUseTLS(true);
        dbi.setProtocol("TLSv1.2");
        // Without the trust store property, TLS on LUW must fail at create with a message naming
        // that property.
        System.clearProperty("javax.net.ssl.trustStore");
        try {
            url(dbi, false);
            fail("no trust store accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("javax.net.ssl.trustStore"));
        }
        System.setProperty("javax.net.ssl.trustStore", "/tmp/trust.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Once set, both properties are copied into the URL after the protocol.
        assertTrue(url(dbi, false).endsWith(";sslConnection=true;sslVersion=TLSv1.2"
                + ";sslTrustStoreLocation=/tmp/trust.jks;sslTrustStorePassword=changeit;"));
    }

    @Test
    public void hostAndDatabaseAreRequired() {
        DatabaseInfo noHost = dbi("APP");
        noHost.setHost(null);
        DatabaseInfo noDatabase = dbi("APP");
        noDatabase.setDatabase(null);
        for (DatabaseInfo dbi : new DatabaseInfo[] {noHost, noDatabase}) {
            try {
                url(dbi, false);
                fail("accepted without host or database");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
