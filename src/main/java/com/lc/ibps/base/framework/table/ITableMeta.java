package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * 表元数据
 */
public interface ITableMeta {

	/**
	 * 当前库是否没有表
	 */
	boolean isEmpty();

	/**
	 * 字段的数据库类型，如 varchar(64)
	 */
	String getColumnType(Column column);

	/**
	 * 表是否存在
	 */
	boolean isTableExist(String tableName);
}
