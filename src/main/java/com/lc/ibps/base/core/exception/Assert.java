package com.lc.ibps.base.core.exception;

/**
 * 断言工具类
 */
public class Assert {

	/**
	 * 对象为 null 时抛出 {@link BaseException}。
	 */
	public static void notNull(Object object, String message, int state, Object... args) {
		if (object == null) {
			throw new BaseException(state, message, args);
		}
	}
}
