/*
 * Maps each comparison operator to its SQL keyword text. Several constants share one keyword; for
 * example, LIKE, LEFT_LIKE and RIGHT_LIKE all give "like". So op() alone cannot tell these
 * constants apart.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询比较操作符。
 */
public enum QueryOP {
	EQUAL("="),
	NOT_EQUAL("!="),
	LESS("<"),
	LESS_EQUAL("<="),
	GREAT(">"),
	GREAT_EQUAL(">="),
	LIKE("like"),
	LEFT_LIKE("like"),
	RIGHT_LIKE("like"),
	NOTLIKE("not like"),
	NOT_LEFT_LIKE("not like"),
	NOT_RIGHT_LIKE("not like"),
	IS_NULL("is null"),
	NOTNULL("is not null"),
	IS_EMPTY("= ''"),
	NOTEMPTY("!= ''"),
	IN("in"),
	NOTIN("not in"),
	INSTEAD_IN("in"),
	INSTEAD_NOTIN("not in"),
	BETWEEN("between"),
	NOTBETWEEN("not between");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
