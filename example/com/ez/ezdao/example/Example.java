/*
 * Runs an end-to-end demonstration of both factories against one set of connection settings. A
 * DatabaseInfo and a shared Configuration feed the Db2 factory first. Its data source creates a
 * table, inserts and reads two rows and prints the current schema, and it is destroyed once the
 * connection is closed. The same DatabaseInfo, with only the port changed, then feeds the SQL
 * Server factory. That data source's URL is printed, one connection is tried and the data source
 * is destroyed.
 */
package com.ez.ezdao.example;

import com.ez.ezdao.api.DatabaseInfo;
import com.ez.ezdao.impl.Db2ServerDataSourceFactory;
import com.ez.ezdao.impl.SqlServerDataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.dbcp.BasicDataSource;

public class Example {
    public static void main(String[] args) throws SQLException {
        DatabaseInfo dbi = new DatabaseInfo();
        dbi.setHost("localhost");
        dbi.setPort(50000);
        dbi.setDatabase("SAMPLE");
        dbi.setSchema("APP");
        dbi.setUsername("db2inst1");
        dbi.setPassword("secret");
        Configuration conf = new BaseConfiguration();
        conf.setProperty("jdbc.batch_size", 500);

        // The false flag picks the form the tests call LUW; with true the URL would name the
        // instance as location and leave TLS settings out.
        Db2ServerDataSourceFactory db2 = new Db2ServerDataSourceFactory(conf, false);
        DataSource ds = db2.create(dbi);
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))");
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO ITEMS VALUES (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "first");
                insert.executeUpdate();
                insert.setInt(1, 2);
                insert.setString(2, "second");
                insert.executeUpdate();
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT ID, NAME FROM ITEMS ORDER BY ID")) {
                while (rs.next()) {
                    System.out.println("Db2 row: " + rs.getInt(1) + " " + rs.getString(2));
                }
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_SCHEMA FROM SYSIBM.SYSDUMMY1")) {
                rs.next();
                System.out.println("Db2 current schema: " + rs.getString(1));
            }
        }
        db2.destroy(ds);

        // Host, database, schema and credentials carry over from the Db2 run; only the port
        // changes.
        dbi.setPort(1433);
        SqlServerDataSourceFactory sqlServer = new SqlServerDataSourceFactory(conf);
        ds = sqlServer.create(dbi);
        System.out.println("SQL Server URL: " + ((BasicDataSource) ds).getUrl());
        // A failed connect is caught and printed rather than thrown, so the pool is still
        // destroyed afterwards.
        try (Connection c = ds.getConnection()) {
            System.out.println("SQL Server connected: " + c.getMetaData().getDatabaseProductVersion());
        } catch (SQLException e) {
            System.out.println("SQL Server driver answered: " + e.getMessage());
        }
        sqlServer.destroy(ds);
    }
}
