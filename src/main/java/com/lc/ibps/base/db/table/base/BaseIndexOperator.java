/*
 * Creates and drops indexes by asking subclasses for the dialect-specific SQL and passing it to
 * the inherited tenant-aware execute.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

/**
 * 索引操作：执行子类生成的SQL（有当前租户时在租户的 schema 和数据源中执行）
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	@Override
	public void createIndex(Index index) {
		execute(createIndexSql(index));
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		execute(dropIndexSql(tableName, indexName));
	}
}
