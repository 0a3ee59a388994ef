/*
 * Read-only view of a column definition used for DDL. The table meta classes turn getColumnType
 * and the length getters into database types, for example number with intLen 10 and decimalLen 2
 * becomes decimal(12,2).
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 字段。标志位（getIsPk 等）取值 Y/N。
 */
public interface Column {

	/**
	 * 属性名（Java/Map 的键）
	 */
	String getAttrCode();

	/**
	 * 字段名
	 */
	String getName();

	boolean isSkip();

	String getComment();

	String getDefaultValue();

	String getIsNull();

	String getFormat();

	/**
	 * 字段类型：varchar、number、int、date、datetime、clob、blob
	 */
	String getColumnType();

	/**
	 * 字符长度（varchar）
	 */
	int getCharLen();

	/**
	 * 整数位数（number、int）
	 */
	int getIntLen();

	/**
	 * 小数位数（number）
	 */
	int getDecimalLen();

	String getTableName();

	String getIsPk();

	String getIsFk();

	String getIsIndex();

	String getIsPkChange();

	String getIsIndexChange();

	boolean isUpdateNull();
}
