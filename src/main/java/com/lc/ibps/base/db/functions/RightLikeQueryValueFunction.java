/*
 * Builds a prefix-match LIKE pattern. executeOfRealValue keeps the raw value, and execute appends
 * a percent sign, so 'abc' becomes 'abc%'; the map overloads return null.
 */
package com.lc.ibps.base.db.functions;

import java.util.Map;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：内置特殊查询参数值函数
 * </pre>
 */
public class RightLikeQueryValueFunction implements QueryValueFunction {
	
	@Override
	public Object executeOfRealValue(String paramValue,String datefmt) {
		return paramValue;
	}
	
	@Override
	public Object execute(String paramValue,String datefmt) {
		return paramValue + "%";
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
