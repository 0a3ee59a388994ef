/*
 * Builds strings that depend on the database type: the connection check query and the classpath
 * directories of the create and upgrade scripts.
 */
package com.lc.ibps.base.datasource.constants;

/**
 * 数据库相关常量
 */
public class DbConstant {

	/**
	 * 校验连接的SQL，oracle需要FROM DUAL
	 */
	public static String getValidationQuerySQL(String dbType, String defaultValidationQuery) {
		// The match ignores case, so ORACLE also gets the DUAL query; any other type returns the
		// caller's default.
		if ("oracle".equalsIgnoreCase(dbType)) {
			return "SELECT 'x' FROM DUAL";
		}
		return defaultValidationQuery;
	}

	/**
	 * 自动建表脚本目录
	 */
	public static String getDirAutoDDLSQL(String dbType) {
		// The type is inserted as given, so mysql gives sql/create/mysql/ddl, and the case of the
		// type decides the directory name.
		return "sql/create/" + dbType + "/ddl";
	}

	/**
	 * 自动初始化数据脚本目录
	 */
	public static String getDirAutoDMLSQL(String dbType) {
		return "sql/create/" + dbType + "/dml";
	}

	/**
	 * 升级表结构脚本目录
	 */
	public static String getDirAutoUpgradeDDLSQL(String dbType) {
		return "sql/upgrade/" + dbType + "/ddl";
	}

	/**
	 * 升级数据脚本目录
	 */
	public static String getDirAutoUpgradeDMLSQL(String dbType) {
		return "sql/upgrade/" + dbType + "/dml";
	}
}
