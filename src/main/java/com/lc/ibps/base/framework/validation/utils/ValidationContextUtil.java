package com.lc.ibps.base.framework.validation.utils;

import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

/**
 * 验证上下文工具类
 * 用于提供获取多对象验证对象的方法
 */
public class ValidationContextUtil {

	private static final ThreadLocal<MapUniquePropertyValidator> contextLocal = new InheritableThreadLocal<MapUniquePropertyValidator>();
	
	/**
	 * 设置上下文
	 */
	public static void setLocal(MapUniquePropertyValidator context){
		contextLocal.set(context);
	}
	
	/**
	 * 获取本地变量验证上下文
	 * @return 当前线程的验证对象
	 */
	public static MapUniquePropertyValidator getLocal(){
		return contextLocal.get();
	}
	
	/**
	 * 处理调用后的数据验证
	 */
	public static void processAfterInvoke(){
		MapUniquePropertyValidator validator = contextLocal.get();
		if(validator==null){
			return;
		}
		
		validator.processAfterInvoke();
		
		contextLocal.remove();
	}
	
}
