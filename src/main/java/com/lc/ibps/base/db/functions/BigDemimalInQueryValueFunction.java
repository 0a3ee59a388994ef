/*
 * Splits a comma-separated parameter into a list of BigDecimal values for IN-style queries; both
 * string-based methods share toList, and the map-based ones return null.
 */
package com.lc.ibps.base.db.functions;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：内置特殊查询参数值函数
 * </pre>
 */
public class BigDemimalInQueryValueFunction implements QueryValueFunction {
	/**
	 * 获取真实参数值
	 */
	@Override
	public Object executeOfRealValue(String paramValue,String datefmt) {
		return toList(paramValue);
	}
	
	/**
	 *参数值
	 */
	@Override
	public Object execute(String paramValue,String datefmt) {
		return toList(paramValue);
	}
	
	/**
	 * 将参数值转换成大数列表
	 */
	private List<BigDecimal> toList(String paramValue) {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		// Blank input yields an empty list, never null.
		if(StringUtil.isBlank(paramValue)){
			return result;
		}
		String[] valueArray = paramValue.split(",");

		for (String value : valueArray) {
			// Parts that fail to parse are dropped silently, and BigDecimal does not trim spaces,
			// so '1, 2,x' gives just [1].
			try {
				result.add(new BigDecimal(value));
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * 不支持
	 */
	@Override
	public Object executeOfRealValue(String paramValue, Map<String, Object> param) {
		return null;
	}
	
	/**
	 * 不支持
	 */
	@Override
	public Object execute(String paramValue, Map<String, Object> param) {
		return null;
	}
}
