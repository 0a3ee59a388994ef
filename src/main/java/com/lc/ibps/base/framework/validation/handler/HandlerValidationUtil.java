/*
 * Creates and releases UniqueHandlerValidator instances. Callers create one with a map name and an
 * expiry, call validate with the key to claim it, do their work, and then pass the validator to
 * processAfterInvoke so the claim is released.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator;

import java.util.concurrent.TimeUnit;

/**
 * 处理器验证工具类。
 */
public class HandlerValidationUtil {

	/**
	 * 创建唯一处理验证器：同一个键同时只能由一个验证器占用。
	 * @param key 键
	 * @param value 占用的类别（如 create、upgrade）
	 * @param expire 占用超过此时长后可被其他验证器接管，为空时一直占用到释放
	 * @param unit 时长单位
	 * @return
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator(String key, String value, Long expire, TimeUnit unit) {
		// The bean is prototype-scoped, so each call gets its own validator and its own claim
		// state.
		UniqueHandlerValidator validator = (UniqueHandlerValidator) AppUtil.getBean("uniqueHandlerValidator");
		validator.setKey(key);
		validator.setValue(value);
		validator.setExpire(expire);
		validator.setUnit(unit);
		return validator;
	}

	/**
	 * 处理完成后释放验证器。
	 * @param validator 可为空
	 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		// A null validator is skipped, so callers can release in a finally block even when
		// creation failed.
		if (null != validator) {
			validator.processAfterInvoke();
		}
	}
}
