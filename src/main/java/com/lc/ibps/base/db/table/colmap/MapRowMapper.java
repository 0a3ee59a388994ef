/*
 * Maps one result row to an insertion-ordered map keyed by lower-cased column name, for use with
 * JdbcTemplate queries.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * 将一行转为Map，键为小写的列名
 */
@SuppressWarnings("rawtypes")
public class MapRowMapper implements RowMapper<Map> {

	@Override
	public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// lookupColumnName prefers the column label, so an alias such as AS UserName becomes
			// the key username; a later column with the same name overwrites the earlier value.
			row.put(JdbcUtils.lookupColumnName(metaData, i).toLowerCase(), JdbcUtils.getResultSetValue(rs, i));
		}
		return row;
	}
}
