/*
 * Runs Oracle metadata queries and maps column types. Emptiness and existence are checked against
 * user_tables, or against all_tables filtered by owner when a tenant schema is set, and the
 * generic column types are translated into Oracle DDL types.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.model.Column;

public class OracleTableMeta extends BaseTableMeta {

	@Override
	public boolean isEmpty() {
		return jdbcTemplate.queryForObject("select count(*) from user_tables", Integer.class) == 0;
	}

	@Override
	public boolean isTableExist(String tableName) {
		String schema = getTenantSchema();
		if (StringUtil.isNotBlank(schema)) {
			// upper() on both bound values matches Oracle's upper-case storage of unquoted
			// identifiers, so the name sys_user finds SYS_USER.
			return jdbcTemplate.queryForObject("select count(*) from all_tables where owner = upper(?) and table_name = upper(?)", Integer.class, schema, tableName) > 0;
		}
		return jdbcTemplate.queryForObject("select count(*) from user_tables where table_name = upper(?)", Integer.class, tableName) > 0;
	}

	@Override
	public String getColumnType(Column column) {
		switch (column.getColumnType()) {
		case "varchar":
			return "VARCHAR2(" + column.getCharLen() + ")";
		case "number":
			return "NUMBER(" + (column.getIntLen() + column.getDecimalLen()) + "," + column.getDecimalLen() + ")";
		case "int":
			// int uses only intLen: intLen 10 gives NUMBER(10), while number with intLen 10 and
			// decimalLen 2 gives NUMBER(12,2).
			return "NUMBER(" + column.getIntLen() + ")";
		case "date":
			return "DATE";
		case "datetime":
			return "TIMESTAMP";
		case "clob":
			return "CLOB";
		case "blob":
			return "BLOB";
		default:
			throw new IllegalArgumentException("不支持的字段类型：" + column.getColumnType());
		}
	}
}
