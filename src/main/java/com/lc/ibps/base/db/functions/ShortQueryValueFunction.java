/*
 * Parses the parameter text into a Short for both date-format overloads, ignoring the format; both
 * map-based overloads return null.
 */
package com.lc.ibps.base.db.functions;

import java.util.Map;

/**
 * short的值。
 *
 */
public class ShortQueryValueFunction implements QueryValueFunction {
	/**
	 * 获取实际的值。
	 */
	@Override
	public Object executeOfRealValue(String paramValue, String datefmt) {
		// "123" gives 123; text that is not numeric or lies outside -32768..32767 throws
		// NumberFormatException.
		return new Short(paramValue);
	}

	@Override
	public Object execute(final String paramValue, final String datefmt) {
		return new Short(paramValue);
	}

	@Override
	public Object executeOfRealValue(String paramValue, Map<String, Object> param) {
		return null;
	}

	@Override
	public Object execute(String paramValue, Map<String, Object> param) {
		return null;
	}
}
