/*
 * Runs MySQL metadata queries and maps column types. Table counts come from
 * information_schema.tables, limited either to the tenant schema supplied by the base class or to
 * the connection's current database, and the generic column types are translated into MySQL DDL
 * types.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Column;

public class MySQLTableMeta extends BaseTableMeta {

	/**
	 * Counts the tables of the connection's current database(). isTableExist appends a name filter
	 * to this string, so the string ends right after database() and the appended text starts with
	 * a space.
	 */
	private static final String SQL_COUNT_TABLE = "select count(*) from information_schema.tables where table_schema = database()";

	@Override
	public boolean isEmpty() {
		return jdbcTemplate.queryForObject(SQL_COUNT_TABLE, Integer.class) == 0;
	}

	@Override
	public boolean isTableExist(String tableName) {
		String schema = getTenantSchema();
		if (StringUtil.isNotBlank(schema)) {
			// A non-blank tenant schema takes the place of database(), so the check looks in the
			// tenant's schema and not in the connection's database.
			return jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = ? and table_name = ?", Integer.class, schema, tableName) > 0;
		}
		return jdbcTemplate.queryForObject(SQL_COUNT_TABLE + " and table_name = ?", Integer.class, tableName) > 0;
	}

	@Override
	public String getColumnType(Column column) {
		switch (column.getColumnType()) {
		case "varchar":
			return "varchar(" + column.getCharLen() + ")";
		case "number":
			// Precision is the total number of digits: intLen 10 and decimalLen 2 give
			// decimal(12,2).
			return "decimal(" + (column.getIntLen() + column.getDecimalLen()) + "," + column.getDecimalLen() + ")";
		case "int":
			return "int";
		case "date":
			return "date";
		case "datetime":
			return "datetime";
		case "clob":
			return "longtext";
		case "blob":
			return "longblob";
		default:
			throw new IllegalArgumentException("不支持的字段类型：" + column.getColumnType());
		}
	}
}
