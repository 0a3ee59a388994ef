/*
 * Keeps the data source alias and the database type chosen for the current thread; setDataSource
 * sets both values and setDefaultDataSource clears both.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 当前线程的数据源别名与数据库类型
 */
public class DbContextHolder {

	private static final ThreadLocal<String> DS_ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	/**
	 * 当前线程的数据库类型，未设置时取配置db.dbType(默认mysql)
	 */
	public static String getDbType() {
		String dbType = DB_TYPE.get();
		return dbType == null ? AppUtil.getProperty("db.dbType", "mysql") : dbType;
	}

	public static void setDataSource(String dsAlias, String dbType) {
		// Both values are set together, so on one thread the alias and its type are replaced at
		// the same time.
		DS_ALIAS.set(dsAlias);
		DB_TYPE.set(dbType);
	}

	/**
	 * 切回默认数据源
	 */
	public static void setDefaultDataSource() {
		DS_ALIAS.remove();
		DB_TYPE.remove();
	}
}
