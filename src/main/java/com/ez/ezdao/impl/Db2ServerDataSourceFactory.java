/*
 * Builds pooled DBCP data sources for Db2 servers from a DatabaseInfo and a Configuration, and
 * closes them again. create calls buildDataSourceUrl to assemble a jdbc:db2 URL that carries
 * schema settings and, when the zos flag is false, optional TLS settings taken from JVM trust
 * store system properties. It then sets the driver, credentials, batch size and an unbounded pool.
 * The anonymous BasicDataSource subclass loads the driver class through this class's loader when
 * the pool first needs a connection factory, merging username and password into the connection
 * properties. destroy closes the pool and turns a close failure into a DatabaseException.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.DatabaseInfo;

import java.sql.Driver;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Db2ServerDataSourceFactory implements DataSourceFactory {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2024.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    private static final Logger L = LoggerFactory.getLogger(Db2ServerDataSourceFactory.class);
    public static final String CONNECTION_DRIVER = "com.ibm.db2.jcc.DB2Driver";
    private Configuration conf;
    /**
     * Chooses the URL form: when true, the instance value replaces the database name in the URL
     * path and TLS parameters are never appended.
     */
    private boolean zos;

    /**
     * A null configuration is rejected here so that create can read jdbc.batch_size without a null
     * check.
     */
    public Db2ServerDataSourceFactory(Configuration conf, boolean zos) {
        if (conf == null) {
            throw new IllegalArgumentException("conf");
        }
        this.zos = zos;
        this.conf = conf;
    }

    @Override
    public DataSource create(DatabaseInfo dbi) {
        L.debug("Data source creating...");
        // The pool is built lazily, so this override runs on first use, after create has set the
        // class loader, driver class name, URL and credentials below; a driver that cannot be
        // loaded or instantiated surfaces as RuntimeException.
        BasicDataSource ds = new BasicDataSource() {
            // Instantiates the driver through the configured class loader instead of DriverManager.
            protected ConnectionFactory createConnectionFactory() throws SQLException {
                Class clazz;
                Driver driver;
                try {
                    // create sets driverClassLoader to the loader of this factory class, so the
                    // driver must be visible to that loader.
                    clazz = this.driverClassLoader.loadClass(this.driverClassName);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Cannot load JDBC driver class '" + this.driverClassName + "'", e);
                }
                try {
                    driver = (Driver) clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Cannot instantiate JDBC driver class '" + this.driverClassName + "'", e);
                }
                // A URL the driver rejects yields SQLException with SQLState 08001 and no
                // connection attempt.
                if (!driver.acceptsURL(this.url)) {
                    throw new SQLException("No suitable driver", "08001");
                }
                // With no validation query there is nothing to test connections with, so every
                // pool test is switched off.
                if (this.validationQuery == null) {
                    this.setTestOnBorrow(false);
                    this.setTestOnReturn(false);
                    this.setTestWhileIdle(false);
                }
                String user = this.username;
                if (user != null) {
                    // DriverConnectionFactory hands these properties to the driver, so credentials
                    // travel as the user and password keys alongside batchSize.
                    this.connectionProperties.put("user", user);
                } else {
                    this.log("DBCP DataSource configured without a 'username'");
                }
                String pwd = this.password;
                if (pwd != null) {
                    this.connectionProperties.put("password", pwd);
                } else {
                    this.log("DBCP DataSource configured without a 'password'");
                }
                return new DriverConnectionFactory(driver, this.url, this.connectionProperties);
            }
        };
        // buildDataSourceUrl throws IllegalArgumentException for a missing host or database, and
        // RuntimeException for incomplete trust store settings, before the data source is
        // configured.
        String url = this.buildDataSourceUrl(dbi);
        String user = dbi.getUsername();
        String password = dbi.getPassword();
        // The trust store password is masked before logging.
        L.debug("JDBC connection url: " + url.replaceAll("sslTrustStorePassword=[^;]*", "sslTrustStorePassword=****"));
        ds.setDriverClassLoader(this.getClass().getClassLoader());
        ds.setDriverClassName(CONNECTION_DRIVER);
        // Defaults to 1000 when the key is absent; the value reaches the driver as the batchSize
        // connection property.
        int batchSize = this.conf.getInt("jdbc.batch_size", 1000);
        L.debug("Batch size: {}", batchSize);
        ds.addConnectionProperty("batchSize", String.valueOf(batchSize));
        if (user != null) {
            user = user.trim();
        }
        // A blank username after trimming leaves both username and password unset, so the
        // connection factory override logs their absence and sends neither.
        if (user != null && user.length() > 0) {
            L.debug("JDBC user: " + user);
            ds.setUsername(user);
            if (password != null) {
                ds.setPassword(password);
            }
        } else {
            L.debug("No username configured, using windows authentication.");
        }
        // A negative maxActive means the DBCP pool has no limit on active connections.
        ds.setMaxActive(-1);
        ds.setUrl(url);
        L.debug("Data source initialized.");
        return ds;
    }

    @Override
    public void destroy(DataSource ds) {
        // Only pools made by create can be closed; any other DataSource is rejected.
        if (!(ds instanceof BasicDataSource)) {
            throw new IllegalArgumentException("ds not a " + BasicDataSource.class);
        } else {
            try {
                ((BasicDataSource) ds).close();
            } catch (SQLException ex) {
                // throwEx always throws, here a DatabaseException wrapping the SQLException.
                ExUtils.throwEx(ex);
            }

        }
    }

    String buildDataSourceUrl(DatabaseInfo dbi) {
        StringBuilder sb = new StringBuilder();
        Integer port = dbi.getPort();
        String database = dbi.getDatabase();
        String host = dbi.getHost();
        String schema = dbi.getSchema();
        String location = dbi.getInstance();
        // The schema default is applied before host and database are checked, so the warning
        // appears even when the call then fails.
        if (schema == null) {
            L.warn("Schema not provided, for to DBO");
            schema = "EZSCH";
        }

        if (host == null) {
            throw new IllegalArgumentException("No host.");
        } else if (database == null) {
            throw new IllegalArgumentException("No database.");
        } else {
            sb.append("jdbc:db2://");
            sb.append(host);
            if (port != null) {
                sb.append(":");
                sb.append(port);
            }

            sb.append("/");
            // database must be non-null even when the instance value is used in its place.
            sb.append(this.zos ? location : database);
            sb.append(":currentPath=");
            sb.append(schema);
            sb.append(";currentSchema=");
            sb.append(schema);
            sb.append(";currentFunctionPath=");
            sb.append(schema);
            // Both trust store system properties must be non-blank, otherwise RuntimeException
            // names the protocol and the missing property; the protocol goes in verbatim as
            // sslVersion, and the password lands in the URL, which is why create masks it before
            // logging.
            if (!this.zos && dbi.useTLS()) {
                sb.append(";sslConnection=");
                sb.append(true);
                sb.append(";sslVersion=");
                sb.append(dbi.getProtocol());
                String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
                if (trustStorePath != null && !trustStorePath.trim().isEmpty()) {
                    String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                    if (trustStorePassword != null && !trustStorePassword.trim().isEmpty()) {
                        sb.append(";sslTrustStoreLocation=");
                        sb.append(trustStorePath);
                        sb.append(";sslTrustStorePassword=");
                        sb.append(trustStorePassword);
                    } else {
                        throw new RuntimeException(dbi.getProtocol() + " - property javax.net.ssl.trustStorePassword was not set to a valid password.");
                    }
                } else {
                    throw new RuntimeException(dbi.getProtocol() + " - property javax.net.ssl.trustStore was not set to a valid path.");
                }
            }

            sb.append(";");
            return sb.toString();
        }
    }
}
