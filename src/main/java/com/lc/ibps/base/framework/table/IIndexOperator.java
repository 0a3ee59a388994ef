package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Index;

import java.sql.SQLException;

/**
 * 索引操作
 */
public interface IIndexOperator {

	/**
	 * 创建索引
	 */
	void createIndex(Index index) throws SQLException;

	/**
	 * 删除索引
	 */
	void dropIndex(String tableName, String indexName) throws SQLException;

	/**
	 * 创建索引的SQL
	 */
	String createIndexSql(Index index);

	/**
	 * 删除索引的SQL
	 */
	String dropIndexSql(String tableName, String indexName);
}
