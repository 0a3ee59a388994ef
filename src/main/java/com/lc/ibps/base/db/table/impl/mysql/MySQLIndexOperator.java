package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

public class MySQLIndexOperator extends BaseIndexOperator {

	@Override
	public String createIndexSql(Index index) {
		return "CREATE INDEX " + index.getIndexName() + " ON " + index.getTableName() + " (" + String.join(",", index.getColumnList()) + ") COMMENT '" + index.getIndexComment() + "'";
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return "DROP INDEX " + indexName + " ON " + tableName;
	}
}
