/*
 * Mutable Column model with Lombok accessors. The constructor sets only the attribute code, field
 * name and comment, so every other property keeps its Java default (null, 0 or false) until a
 * setter runs.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

import lombok.Getter;
import lombok.Setter;

/**
 * 字段
 */
@Getter
@Setter
public class DefaultColumn implements Column {

	/**
	 * 属性名（Java/Map 的键）
	 */
	private String attrCode;
	/**
	 * 字段名
	 */
	private String name;
	private String comment;
	/**
	 * Lombok generates isSkip() for this boolean, which is the accessor that Column declares.
	 */
	private boolean skip;
	private String defaultValue;
	private String isNull;
	private String format;
	/**
	 * 字段类型：varchar、number、int、date、datetime、clob、blob
	 */
	private String columnType;
	/**
	 * If unset it stays 0, which the table meta classes render as, for example, varchar(0).
	 */
	private int charLen;
	private int intLen;
	private int decimalLen;
	private String tableName;
	private String isPk;
	private String isFk;
	private String isIndex;
	private String isPkChange;
	private String isIndexChange;
	private boolean updateNull;

	public DefaultColumn(String attrCode, String name, String comment) {
		this.attrCode = attrCode;
		this.name = name;
		this.comment = comment;
	}
}
