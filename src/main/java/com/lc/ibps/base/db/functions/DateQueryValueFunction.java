/*
 * Converts a parameter into one date. The string overloads call DateUtil.parseWithoutYear with the
 * given format, and the map overloads read the format and a same flag from the map and call
 * DateUtil.parse.
 */
package com.lc.ibps.base.db.functions;

import com.lc.ibps.base.core.util.time.DateUtil;

import java.util.Map;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：内置特殊查询参数值函数
 * </pre>
 */
public class DateQueryValueFunction implements QueryValueFunction {

	@Override
	public Object executeOfRealValue(String paramValue,String datefmt) {
		return DateUtil.parseWithoutYear(paramValue, datefmt);
	}
	
	@Override
	public Object execute(String paramValue,String datefmt) {
		return DateUtil.parseWithoutYear(paramValue, datefmt);
	}
	
	@Override
	public Object executeOfRealValue(String paramValue,Map<String, Object>param) {
		// The map must be non-null, and datefmt and isSame must be a String and a Boolean, or the
		// casts throw.
		String datefmt = (String) param.get("datefmt");
		Boolean isSame = (Boolean) param.get("isSame");
		return DateUtil.parse(paramValue, datefmt,isSame);
	}
	
	@Override
	public Object execute(String paramValue,Map<String, Object>param) {
		String datefmt = (String) param.get("datefmt");
		Boolean isSame = (Boolean) param.get("isSame");
		return DateUtil.parse(paramValue, datefmt,isSame);
	}
}
