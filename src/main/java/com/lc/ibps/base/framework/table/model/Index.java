/*
 * Read-write index definition: the owning table, index name, comment and the list of indexed
 * column names.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 索引
 */
public interface Index {

	String getTableName();

	void setTableName(String tableName);

	String getIndexComment();

	void setIndexComment(String indexComment);

	String getIndexName();

	void setIndexName(String indexName);

	List<String> getColumnList();

	void setColumnList(List<String> columnList);
}
