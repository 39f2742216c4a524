/*
 * Builds pooled DBCP data sources for SQL Server from a DatabaseInfo and a Configuration, and
 * closes them again. create takes a jdbc:sqlserver URL from buildDataSourceUrl holding only host,
 * port and instance name; database name, credentials, batch size and encryption settings go into
 * connection properties instead. Encryption settings follow the protocol: TLSv1.2 with or without
 * a trusted server certificate, TLSv1.3 in strict mode, or a default when no protocol is given,
 * with trust stores read from JVM system properties. destroy wraps close failures in
 * DatabaseException.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.DatabaseInfo;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.Driver;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerDataSourceFactory implements DataSourceFactory {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2024.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    private static final Logger L = LoggerFactory.getLogger(SqlServerDataSourceFactory.class);
    /**
     * Derived from the driver class itself, so the name matches the class the loader set in create
     * can find.
     */
    public static final String CONNECTION_DRIVER = SQLServerDriver.class.getName();
    private Configuration conf;

    public SqlServerDataSourceFactory(Configuration conf) {
        if (conf == null) {
            throw new IllegalArgumentException("conf");
        }
        this.conf = conf;
    }

    @Override
    public DataSource create(DatabaseInfo dbi) {
        L.debug("Data source creating...");
        // Runs when the pool is first used, after create has set the loader, driver name, URL and
        // credentials; a failure to load or instantiate the driver surfaces as RuntimeException.
        BasicDataSource ds = new BasicDataSource() {
            // Instantiates the driver through the configured class loader instead of DriverManager.
            protected ConnectionFactory createConnectionFactory() throws SQLException {
                Class clazz;
                Driver driver;
                try {
                    clazz = driverClassLoader.loadClass(driverClassName);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Cannot load JDBC driver class '" + driverClassName + "'", e);
                }
                try {
                    driver = (Driver) clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Cannot instantiate JDBC driver class '" + driverClassName + "'", e);
                }
                // A URL the driver rejects yields SQLException with SQLState 08001.
                if (!driver.acceptsURL(this.url)) {
                    throw new SQLException("No suitable driver", "08001");
                }
                // Without a validation query no pool test can run, so all of them are disabled.
                if (validationQuery == null) {
                    setTestOnBorrow(false);
                    setTestOnReturn(false);
                    setTestWhileIdle(false);
                }
                // Credentials set in create are copied into the connection properties as user and
                // password, next to batchSize, databaseName and the encryption keys.
                String user = username;
                if (user != null) {
                    connectionProperties.put("user", user);
                } else {
                    log("DBCP DataSource configured without a 'username'");
                }
                String pwd = this.password;
                if (pwd != null) {
                    connectionProperties.put("password", pwd);
                } else {
                    log("DBCP DataSource configured without a 'password'");
                }
                return new DriverConnectionFactory(driver, this.url, connectionProperties);
            }
        };
        String url = buildDataSourceUrl(dbi);
        String user = dbi.getUsername();
        String password = dbi.getPassword();
        String databaseName = dbi.getDatabase();
        L.debug("JDBC connection url: " + url);
        // The driver is loaded from the loader that loaded SQLServerDriver, matching the class
        // named by CONNECTION_DRIVER.
        ds.setDriverClassLoader(SQLServerDriver.class.getClassLoader());
        ds.setDriverClassName(CONNECTION_DRIVER);
        int batchSize = conf.getInt("jdbc.batch_size", 1000);
        L.debug("Batch size: {}", batchSize);
        ds.addConnectionProperty("batchSize", String.valueOf(batchSize));
        if (user != null) {
            user = user.trim();
        }
        // A blank or missing username leaves both username and password unset, so any password is
        // ignored.
        if (user == null || user.length() <= 0) {
            L.debug("No username configured, using windows authentication.");
        } else {
            L.debug("JDBC user: " + user);
            ds.setUsername(user);
            if (password != null) {
                ds.setPassword(password);
            }
        }
        // The database travels as the databaseName property because buildDataSourceUrl never puts
        // it in the URL; when it is absent this is only logged.
        if (databaseName == null || databaseName.isEmpty()) {
            L.debug("databaseName property not set when DataSouce is created. It can be set later, but if it is not set the connection will not be established.");
        } else {
            ds.addConnectionProperty("databaseName", dbi.getDatabase());
        }
        // A negative maxActive leaves the DBCP pool without a limit on active connections.
        ds.setMaxActive(-1);
        ds.setUrl(url);
        // Protocol strings are matched exactly; a non-null value other than TLSv1.2 or TLSv1.3
        // adds no encryption properties at all.
        if (dbi.getProtocol() != null) {
            L.debug("Protocol: " + dbi.getProtocol());
            L.debug("trustServerCertificate: " + dbi.isTrustServerCertificate());
            // Trusting the server certificate needs no trust store: encrypt=true,
            // trustServerCertificate=true and sslProtocol=TLSv1.2.
            if (dbi.getProtocol().equals("TLSv1.2") && dbi.isTrustServerCertificate()) {
                ds.addConnectionProperty("encrypt", "true");
                ds.addConnectionProperty("trustServerCertificate", String.valueOf(dbi.isTrustServerCertificate()));
                ds.addConnectionProperty("sslProtocol", dbi.getProtocol());
            } else if (dbi.getProtocol().equals("TLSv1.2") && !dbi.isTrustServerCertificate()) {
                String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
                if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
                    throw new RuntimeException("TLSv1.2 - property javax.net.ssl.trustStore was not set to a valid path.");
                }
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                if (trustStorePassword == null || trustStorePassword.trim().isEmpty()) {
                    throw new RuntimeException("TLSv1.2 - property javax.net.ssl.trustStorePassword was not set to a valid password.");
                }
                ds.addConnectionProperty("encrypt", "true");
                ds.addConnectionProperty("trustServerCertificate", String.valueOf(dbi.isTrustServerCertificate()));
                ds.addConnectionProperty("hostNameInCertificate", dbi.getHost());
                ds.addConnectionProperty("sslProtocol", dbi.getProtocol());
                ds.addConnectionProperty("trustStore", trustStorePath);
                ds.addConnectionProperty("trustStorePassword", trustStorePassword);
            } else if (dbi.getProtocol().equals("TLSv1.3")) {
                String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
                if (trustStorePath == null || trustStorePath.trim().isEmpty()) {
                    throw new RuntimeException("TLSv1.3 - property javax.net.ssl.trustStore was not set to a valid path.");
                }
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                if (trustStorePassword == null || trustStorePassword.trim().isEmpty()) {
                    throw new RuntimeException("TLSv1.3 - property javax.net.ssl.trustStorePassword was not set to a valid password.");
                }
                // TLSv1.3 uses encrypt=strict and forces trustServerCertificate to false whatever
                // the DatabaseInfo flag says, so a trust store is always required.
                ds.addConnectionProperty("encrypt", "strict");
                ds.addConnectionProperty("trustServerCertificate", "false");
                ds.addConnectionProperty("hostNameInCertificate", dbi.getHost());
                ds.addConnectionProperty("sslProtocol", dbi.getProtocol());
                ds.addConnectionProperty("trustStore", trustStorePath);
                ds.addConnectionProperty("trustStorePassword", trustStorePassword);
            }
        } else {
            // With no protocol, encryption is still requested and certificate trust follows the
            // DatabaseInfo flag.
            L.debug("Protocol: null => encrypt=true;trustServerCertificate=" + dbi.isTrustServerCertificate() + ";");
            ds.addConnectionProperty("encrypt", "true");
            ds.addConnectionProperty("trustServerCertificate", String.valueOf(dbi.isTrustServerCertificate()));
        }
        L.debug("Data source initialized.");
        return ds;
    }

    @Override
    public void destroy(DataSource ds) {
        // Only BasicDataSource pools can be closed; anything else is rejected with
        // IllegalArgumentException.
        if (!(ds instanceof BasicDataSource)) {
            throw new IllegalArgumentException("ds not a " + BasicDataSource.class);
        } else {
            try {
                ((BasicDataSource) ds).close();
            } catch (SQLException ex) {
                // throwEx always throws, here a DatabaseException wrapping the close failure.
                ExUtils.throwEx(ex);
            }

        }
    }

    String buildDataSourceUrl(DatabaseInfo dbi) {
        StringBuilder sb = new StringBuilder();
        Integer port = dbi.getPort();
        sb.append("jdbc:sqlserver://");
        sb.append(dbi.getHost());
        if (port != null) {
            sb.append(":");
            sb.append(dbi.getPort());
        }

        String instance = dbi.getInstance();
        if (instance != null) {
            instance = instance.trim();
            if (instance.length() > 0) {
                sb.append(";instanceName=");
                sb.append(instance);
            }
        }

        return sb.toString();
    }
}
