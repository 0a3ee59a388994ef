/*
 * Two ways to join query conditions; value() gives the constant name, for example "OR".
 */
package com.lc.ibps.api.base.query;

/**
 * 条件之间的关系。
 */
public enum FieldRelation {
	AND, OR;

	public String value() {
		return name();
	}
}
