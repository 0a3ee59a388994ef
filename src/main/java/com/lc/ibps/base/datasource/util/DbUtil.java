/*
 * Reports a database type, either from DbContextHolder or by asking a named data source for its
 * JDBC metadata. It also escapes string literals according to the current type.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.exception.DataSourceException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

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
		// The default alias skips opening a connection and answers from DbContextHolder instead.
		if (DataSourceUtil.getDefaultDsAlias().equals(dsAlias)) {
			return getCurDBtype();
		}
		DataSource dataSource = DataSourceUtil.getDataSourceByAlias(dsAlias);
		if (null == dataSource) {
			throw new DataSourceException(dsAlias + " " + "此数据源无效，请检查配置");
		}
		// Try-with-resources returns the borrowed connection even when the metadata lookup throws.
		try (Connection connection = dataSource.getConnection()) {
			String productName = connection.getMetaData().getDatabaseProductName().toLowerCase();
			// MariaDB reports its own product name but is treated as "mysql" here.
			if (productName.contains("mysql") || productName.contains("mariadb")) {
				return "mysql";
			}
			if (productName.contains("oracle")) {
				return "oracle";
			}
			if (productName.contains("postgres")) {
				return "postgres";
			}
			// Any other product comes back as its lowercased product name, for example "h2".
			return productName;
		}
	}

	/**
	 * SQL字符串常量的内容：单引号加倍；MySQL 中反斜杠是转义符，也加倍
	 */
	public static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		String quoted = value.replace("'", "''");
		// Escaping follows the current type, not any alias. For "mysql", O'a\b becomes O''a\\b;
		// for other types only the quote is doubled.
		return "mysql".equals(getCurDBtype()) ? quoted.replace("\\", "\\\\") : quoted;
	}
}
