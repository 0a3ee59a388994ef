/*
 * Copies every entry of a map into the current thread's logging MDC.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志工具类
 */
public class LogUtil {

	/**
	 * 把上下文放入日志 MDC。
	 */
	public static void setMDC(Map<String, String> context) {
		context.forEach(MDC::put);
	}
}
