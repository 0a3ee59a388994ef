/*
 * Builds MySQL CREATE INDEX and DROP INDEX statements as strings from an Index model or from table
 * and index names.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

public class MySQLIndexOperator extends BaseIndexOperator {

	@Override
	public String createIndexSql(Index index) {
		// An index idx_a on table t over [a, b] with comment x gives CREATE INDEX idx_a ON t (a,b)
		// COMMENT 'x'. An empty comment leaves out the COMMENT clause.
		return "CREATE INDEX " + index.getIndexName() + " ON " + index.getTableName() + " (" + String.join(",", index.getColumnList()) + ")"
				+ (StringUtil.isEmpty(index.getIndexComment()) ? "" : " COMMENT '" + DbUtil.quoteLiteral(index.getIndexComment()) + "'");
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return "DROP INDEX " + indexName + " ON " + tableName;
	}
}
