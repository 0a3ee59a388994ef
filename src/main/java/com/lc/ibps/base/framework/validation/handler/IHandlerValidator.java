package com.lc.ibps.base.framework.validation.handler;

/**
 * 处理器验证器接口。
 *
 * @param <T> 验证类型
 */
public interface IHandlerValidator<T> {

	/**
	 * 验证键，有错误时不可继续处理。
	 * @param key
	 * @return
	 */
	HandlerValidationErrors validate(String key);

	/**
	 * 处理完成后调用，释放验证占用的资源。
	 */
	void processAfterInvoke();
}
