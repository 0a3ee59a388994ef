package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

/**
 * 索引操作：执行子类生成的SQL
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	@Override
	public void createIndex(Index index) {
		jdbcTemplate.execute(createIndexSql(index));
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		jdbcTemplate.execute(dropIndexSql(tableName, indexName));
	}
}
