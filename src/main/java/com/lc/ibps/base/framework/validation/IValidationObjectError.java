package com.lc.ibps.base.framework.validation;

/**
 * 可取回所属验证的错误对象。
 *
 * @param <T> 验证类型
 */
public interface IValidationObjectError<T> {

	T getValidation();
}
