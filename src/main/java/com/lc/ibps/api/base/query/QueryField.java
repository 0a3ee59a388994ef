/*
 * One query condition: SQL text, comparison operator, parameter and value.
 */
package com.lc.ibps.api.base.query;

/**
 * 单个查询条件。
 */
public interface QueryField extends WhereClause {

	String getJdbcSql();

	QueryOP getCompare();

	String getParam();

	Object getValue();
}
