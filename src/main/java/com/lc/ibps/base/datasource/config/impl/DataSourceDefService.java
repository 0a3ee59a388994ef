/*
 * Builds Hikari connection pools from data source definitions and caches them by alias in a
 * concurrent map. getDataSource then returns a pool created earlier.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.stereotype.Service;

/**
 * 数据源定义服务：按数据源定义建连接池，并按别名保存
 */
@Service("dataSourceDef")
public class DataSourceDefService implements IDataSourceDefService {

	private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		// computeIfAbsent builds a pool only for a new alias; a second definition with the same
		// alias returns the existing pool and its settings are ignored. A null alias throws
		// NullPointerException, since ConcurrentHashMap rejects null keys.
		return dataSources.computeIfAbsent(dataSourceVo.getAlias(), alias -> {
			HikariDataSource dataSource = DataSourceBuilder.create()
					.type(HikariDataSource.class)
					.driverClassName(dataSourceVo.getDriverClass())
					.url(dataSourceVo.getDriverUrl())
					.username(dataSourceVo.getUser())
					.password(dataSourceVo.getPassword())
					.build();
			// The connection test query comes from the validationQuery variable; when it is absent
			// the value is null and Hikari uses the driver's own validity check.
			dataSource.setConnectionTestQuery((String) dataSourceVo.getVariables().get("validationQuery"));
			return dataSource;
		});
	}

	/**
	 * 按别名取已创建的数据源
	 */
	public DataSource getDataSource(String alias) {
		// Returns null for an alias that was never created here.
		return dataSources.get(alias);
	}
}
