package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库类型工具
 */
public class DbUtil {

	/**
	 * 当前数据库类型
	 */
	public static String getCurDBtype() {
		return DbContextHolder.getDbType();
	}

	/**
	 * 按数据源别名取数据库类型
	 */
	public static String getDBtypeByAliases(String dsAlias) throws SQLException {
		if (DataSourceUtil.getDefaultDsAlias().equals(dsAlias)) {
			return getCurDBtype();
		}
		try (Connection connection = DataSourceUtil.getDataSourceByAlias(dsAlias).getConnection()) {
			String productName = connection.getMetaData().getDatabaseProductName().toLowerCase();
			if (productName.contains("mysql") || productName.contains("mariadb")) {
				return "mysql";
			}
			if (productName.contains("oracle")) {
				return "oracle";
			}
			if (productName.contains("postgres")) {
				return "postgres";
			}
			return productName;
		}
	}
}
