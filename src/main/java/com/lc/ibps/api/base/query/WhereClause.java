package com.lc.ibps.api.base.query;

/**
 * 查询条件的 SQL 片段。
 */
public interface WhereClause {

	String getSql();
}
