/*
 * Turns a 'start,end' parameter into a list of two dates for range queries, parsing each part with
 * DateUtil.parseWithoutYear and the given format; the map-based overloads return null.
 */
package com.lc.ibps.base.db.functions;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：内置特殊查询参数值函数
 * </pre>
 */
public class DateBetweenQueryValueFunction implements QueryValueFunction {
	@Override
	public Object executeOfRealValue(String paramValue, String datefmt) {
		return toList(paramValue,datefmt);
	}
	
	@Override
	public Object execute(String paramValue, String datefmt) {
		return toList(paramValue,datefmt);
	}
	
	private List<Date> toList(String paramValue,String datefmt) {
		List<Date> result = new ArrayList<Date>();
		// Blank input yields an empty list.
		if(StringUtil.isBlank(paramValue)){
			return result;
		}
		String[] valueArray = paramValue.split(",");

			// Any exception stops parsing and returns what was collected; a value with no comma
			// keeps its first date, then valueArray[1] throws.
			try {
				String value1 = valueArray[0];
				result.add(DateUtil.parseWithoutYear(value1, datefmt, false));
				String value2 = valueArray[1];
				// When both parts are the same non-blank text, the second date is parsed again
				// from that text with the flag true instead of false.
				if(StringUtil.isNotBlank(value1)&&value1.equals(value2)){
					result.add(DateUtil.parseWithoutYear(value1, datefmt, true));
				}
				else{
					result.add(DateUtil.parseWithoutYear(value2, datefmt, false));
				}
			} catch (Exception e) {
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
