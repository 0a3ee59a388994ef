/*
 * Converts the parameter into one Double for both forms and ignores the date format; the map
 * overloads return null.
 */
package com.lc.ibps.base.db.functions;

import java.util.Map;

public class DoubleQueryValueFunction implements QueryValueFunction {

	@Override
	public Object executeOfRealValue(String paramValue,String datefmt) {
		// Invalid text throws NumberFormatException, and null throws NullPointerException.
		return new Double(paramValue);
	}
	
	@Override
	public Object execute(String paramValue,String datefmt) {
		return new Double(paramValue);
	}
	
	@Override
	public Object executeOfRealValue(String paramValue,Map<String, Object>param) {
		return null;
	}
	
	@Override
	public Object execute(String paramValue,Map<String, Object>param) {
		return null;
	}
}
