/*
 * Declares JDBC operations whose query and stored procedure results come back as two-dimensional
 * String arrays, alongside updates, inserts, batches and transaction calls. Parameter values are
 * passed as Object arrays, and the deprecated overloads take String arrays instead.
 */
package com.ez.ezdao.impl;

import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.ParameterInfo;

import java.util.List;

public interface JdbcDataOperation {
    public String[][] executeSql(String querySql);

    public String[][] executeSql(String querySql, Object[] parametersValues);

    public void executeUpdate(String updateSql);

    public void executeInsert(String insertSql);

    @Deprecated
    public String[][] execStoredProc(String storedProcName, String[] parametersValues);

    /**
     * Same call as the deprecated String[] overload above, but values may be of any type.
     */
    public String[][] execStoredProc(String storedProcName, Object[] parametersValues);

    public String[][] execStoredProc(String storedProcName, Object[] parametersValues, ParameterInfo[] parametersInfo);

    @Deprecated
    public Integer beginStoredProc(String storedProcName, String[] parametersValues, int rowsLimit);

    /**
     * The begin methods take a rowsLimit and return an Integer rather than the rows themselves.
     */
    public Integer beginStoredProc(String storedProcName, Object[] parametersValues, int rowsLimit);

    public Integer beginExecuteSql(String querySql, int rowsLimit);

    public String[][] getAvailableData(int memoryThreshold);

    public boolean finished();

    public void end();

    /**
     * Takes one Object array of parameter values per batch entry and returns an int array.
     */
    public int[] execBatch(String sql, Object[][] batchParameters);

    /**
     * Rows arrive as String values, with a separate list of EZSourceDataType values passed
     * alongside.
     */
    public void insertBatch(String sql, String[][] dataToInsert, List<EZSourceDataType> columnsTypesList);

    public void beginTransaction();

    public void endTransaction();

    public void voteCommitTransaction();

    public void voteRollbackTransaction();
}
