package com.lc.ibps.base.db.functions;

import java.util.Map;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：内置特殊查询参数值函数
 * </pre>
 */
public interface QueryValueFunction {
	/**
	 * 获取真实参数值
	 */
	public Object executeOfRealValue(String paramValue,String datefmt);
	
	/**
	 * 获取参数值
	 */
	public Object execute(String paramValue,String datefmt);
	
	/**
	 * 获取真实参数值
	 */
	public Object executeOfRealValue(String paramValue,Map<String, Object>param);
	
	/**
	 * 获取参数值
	 */
	public Object execute(String paramValue,Map<String, Object>param);
}
