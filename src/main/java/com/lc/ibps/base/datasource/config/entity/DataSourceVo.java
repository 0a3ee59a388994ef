/*
 * Holds one data source definition: connection settings plus a map of extra settings.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 数据源定义
 */
@Getter
@Setter
public class DataSourceVo {

	/**
	 * 别名
	 */
	private String alias;
	/**
	 * 数据库类型(mysql、oracle…)
	 */
	private String dbType;
	private String driverClass;
	private String driverUrl;
	private String user;
	private String password;
	/**
	 * 是否默认数据源
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean isDefault;
	/**
	 * 其他参数，如validationQuery
	 */
	private Map<String, Object> variables = new HashMap<>();

	/**
	 * Lombok accessors are switched off for isDefault so the names here follow the property name;
	 * Lombok would otherwise generate isDefault() and setDefault().
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
