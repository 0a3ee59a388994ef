/*
 * Splits a comma-separated parameter into a list of Short values for IN-style queries; the
 * map-based overloads return null.
 */
package com.lc.ibps.base.db.functions;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShortInQueryValueFunction implements QueryValueFunction {
	
	@Override
	public Object executeOfRealValue(String paramValue,String datefmt) {
		return toList(paramValue);
	}
	
	@Override
	public Object execute(String paramValue,String datefmt) {
		return toList(paramValue);
	}
	
	private List<Short> toList(String paramValue) {
		List<Short> result = new ArrayList<Short>();
		// Blank input yields an empty list.
		if(StringUtil.isBlank(paramValue)){
			return result;
		}
		String[] valueArray = paramValue.split(",");

		for (String value : valueArray) {
			try {
				// Short does not trim and accepts only -32768 to 32767, so '1,40000, 3' gives [1];
				// failing parts are dropped.
				result.add(new Short(value));
			} catch (Exception e) {
			}
		}
		return result;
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
