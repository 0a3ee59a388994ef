/*
 * Resolves a data source by alias: the reserved default alias maps to the application's DataSource
 * bean, and any other alias maps to a pool held by DataSourceDefService.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.impl.DataSourceDefService;

import javax.sql.DataSource;

/**
 * 数据源工具
 */
public class DataSourceUtil {

	private static final String DEFAULT_DS_ALIAS = "dataSourceDefault";

	/**
	 * 默认数据源别名
	 */
	public static String getDefaultDsAlias() {
		return DEFAULT_DS_ALIAS;
	}

	/**
	 * 按别名取数据源：默认别名为应用的数据源，否则为dataSourceDef创建的数据源，没有时返回null
	 */
	public static DataSource getDataSourceByAlias(String alias) {
		if (DEFAULT_DS_ALIAS.equals(alias)) {
			// Returns null when there is no context or the type lookup fails, because AppUtil
			// swallows lookup errors.
			return AppUtil.getBean(DataSource.class);
		}
		DataSourceDefService dataSourceDefService = AppUtil.getBean(DataSourceDefService.class);
		return dataSourceDefService == null ? null : dataSourceDefService.getDataSource(alias);
	}
}
