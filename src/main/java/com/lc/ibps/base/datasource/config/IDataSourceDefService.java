package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

/**
 * 数据源定义服务
 */
public interface IDataSourceDefService {

	/**
	 * 根据数据源定义创建数据源，并按别名登记
	 */
	DataSource createDataSource(DataSourceVo dataSourceVo);
}
