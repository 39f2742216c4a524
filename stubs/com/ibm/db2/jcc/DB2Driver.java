/*
 * Stand-in for the Db2 JDBC driver and a Db2 server, on the test classpath only: no Db2 server runs here.
 * It reads the URL that Db2ServerDataSourceFactory builds,
 * jdbc:db2://host[:port]/NAME:currentPath=S;currentSchema=S;currentFunctionPath=S;...
 * and hands the connection on to an in-memory H2 database in DB2 mode named NAME, kept while the JVM
 * lives, with schema S created if missing and made current.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {
    private static final String PREFIX = "jdbc:db2://";

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:db2:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String path = url.substring(url.indexOf('/', PREFIX.length()) + 1);
        int colon = path.indexOf(':');
        String name = path.substring(0, colon);
        String schema = null;
        for (String pair : path.substring(colon + 1).split(";")) {
            if (pair.startsWith("currentSchema=")) {
                schema = pair.substring("currentSchema=".length());
            }
        }
        Properties h2 = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                h2.setProperty(key, info.getProperty(key));
            }
        }
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=DB2;DB_CLOSE_DELAY=-1"
                + ";INIT=CREATE SCHEMA IF NOT EXISTS " + schema + "\\;SET SCHEMA " + schema, h2);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
