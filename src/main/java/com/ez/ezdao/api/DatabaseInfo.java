/*
 * Mutable holder of connection settings that a DataSourceFactory reads in create. Fields start as
 * null or false, and each has a plain getter and setter, with useTLS() as the boolean getter. The
 * tests show that the Db2 factory requires host and database, and on z/OS takes the instance as
 * the location. They show that the SQL Server factory trims the instance into instanceName and
 * lets protocol and trustServerCertificate choose its encryption.
 */
package com.ez.ezdao.api;

public class DatabaseInfo {
    private String host;
    /**
     * Boxed, so it can stay null when no port is set.
     */
    private Integer port;
    private String database;
    private String schema;
    private String instance;
    private String username;
    private String password;
    private boolean useTLS;
    private String protocol;
    private boolean trustServerCertificate;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean useTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isTrustServerCertificate() {
        return trustServerCertificate;
    }

    public void setTrustServerCertificate(boolean trustServerCertificate) {
        this.trustServerCertificate = trustServerCertificate;
    }
}
