/*
 * Contract for building a DataSource from DatabaseInfo and releasing it later.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.DatabaseInfo;

import javax.sql.DataSource;

public interface DataSourceFactory {
    public DataSource create(DatabaseInfo dbi);

    public void destroy(DataSource ds);
}
