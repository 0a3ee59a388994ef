/*
 * Read-only table definition consumed by createTable: name, comment and column list.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 表
 */
public interface Table {

	String getName();

	String getComment();

	List<Column> getColumnList();
}
