/*
 * Tests the SQL Server factory by reading back the URL and the driver connection properties it
 * puts on the BasicDataSource, without connecting to a server. The cases vary the protocol, the
 * trust-server flag and the trust store system properties, whose values at construction are
 * restored after each test. One factory with an empty configuration serves all tests. Destroy is
 * checked to close the pool and to refuse other DataSource types.
 */
package com.ez.ezdao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ez.ezdao.api.DatabaseInfo;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Test;

public class SqlServerDataSourceFactoryTest {
    private final String trustStore = System.getProperty("javax.net.ssl.trustStore");
    private final String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
    private final SqlServerDataSourceFactory factory = new SqlServerDataSourceFactory(new BaseConfiguration());

    @After
    public void restoreTrustStore() {
        restore("javax.net.ssl.trustStore", trustStore);
        restore("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

    /**
     * Clears rather than sets a missing value, because System.setProperty throws
     * NullPointerException on null; the Db2 test reuses this.
     */
    static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static DatabaseInfo dbi(String protocol, boolean trust) {
        DatabaseInfo dbi = new DatabaseInfo();
        dbi.setHost("dbhost");
        dbi.setPort(1433);
        dbi.setProtocol(protocol);
        dbi.setTrustServerCertificate(trust);
        return dbi;
    }

    /**
     * Reads the private connectionProperties field of the created BasicDataSource by reflection.
     */
    private Properties properties(DatabaseInfo dbi) throws Exception {
        Field field = BasicDataSource.class.getDeclaredField("connectionProperties");
        field.setAccessible(true);
        return (Properties) field.get(factory.create(dbi));
    }

    @Test
    public void urlFromHostPortAndInstance() {
        DatabaseInfo dbi = dbi(null, false);
        // Surrounding spaces are trimmed before the instance becomes instanceName.
        dbi.setInstance(" SQLEXPRESS ");
        assertEquals("jdbc:sqlserver://dbhost:1433;instanceName=SQLEXPRESS", ((BasicDataSource) factory.create(dbi)).getUrl());
    }

    @Test
    public void noProtocolEncryptsAndValidatesServerUnlessTrusted() throws Exception {
        // With no protocol the link is still encrypted and the certificate validated; an unset
        // database adds no databaseName, and an empty configuration gives a batchSize of 1000.
        Properties p = properties(dbi(null, false));
        assertEquals("true", p.getProperty("encrypt"));
        assertEquals("false", p.getProperty("trustServerCertificate"));
        assertNull(p.getProperty("databaseName"));
        assertEquals("1000", p.getProperty("batchSize"));
    }

    @Test
    public void tls12TrustingServer() throws Exception {
        DatabaseInfo dbi = dbi("TLSv1.2", true);
        dbi.setDatabase("sales");
        Properties p = properties(dbi);
        assertEquals("true", p.getProperty("encrypt"));
        assertEquals("true", p.getProperty("trustServerCertificate"));
        // Trusting the server skips the trust store, so no system property is needed here.
        assertEquals("TLSv1.2", p.getProperty("sslProtocol"));
        assertEquals("sales", p.getProperty("databaseName"));
        assertNull(p.getProperty("trustStore"));
    }

    @Test
    public void tls12NotTrustingServerNeedsTrustStore() {
        // Not trusting the server under TLSv1.2 makes create demand the trust store property and
        // name it in the error.
        System.clearProperty("javax.net.ssl.trustStore");
        try {
            factory.create(dbi("TLSv1.2", false));
            fail("no trust store accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("javax.net.ssl.trustStore"));
        }
    }

    @Test
    public void tls13UsesStrictEncryptionAndTrustStore() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "/tmp/trust.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // TLSv1.3 switches encryption to strict and overrides the requested trust with false,
        // checking the certificate against the host name and the trust store from system
        // properties.
        Properties p = properties(dbi("TLSv1.3", true));
        assertEquals("strict", p.getProperty("encrypt"));
        assertEquals("false", p.getProperty("trustServerCertificate"));
        assertEquals("dbhost", p.getProperty("hostNameInCertificate"));
        assertEquals("/tmp/trust.jks", p.getProperty("trustStore"));
        assertEquals("changeit", p.getProperty("trustStorePassword"));
    }

    @Test
    public void destroyClosesPoolAndRefusesOtherDataSources() throws SQLException {
        BasicDataSource ds = (BasicDataSource) factory.create(dbi(null, false));
        factory.destroy(ds);
        assertTrue(ds.isClosed());
        try {
            // Any DataSource other than BasicDataSource must be refused with
            // IllegalArgumentException.
            factory.destroy(new SQLServerDataSource());
            fail("not a BasicDataSource accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
