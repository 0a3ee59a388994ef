/*
 * DDL contract for tables: create and drop tables, change the table comment, add or alter columns
 * one at a time or in batches, and add or drop foreign keys. Implementations are built per
 * database by TableOperatorFactoryBean.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

/**
 * 表结构操作
 */
public interface ITableOperator {

	void createTable(Table table) throws SQLException;

	void dropTable(String tableName) throws SQLException;

	void updateTableComment(String tableName, String comment) throws SQLException;

	void addColumn(String tableName, Column column) throws SQLException;

	void addColumnBatch(String tableName, List<Column> columns) throws SQLException;

	void updateColumn(String tableName, String columnName, Column column) throws SQLException;

	void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException;

	void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField);

	void dropForeignKey(String tableName, String keyName);
}
