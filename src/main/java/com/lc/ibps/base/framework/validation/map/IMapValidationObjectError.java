package com.lc.ibps.base.framework.validation.map;

/**
 * 可取回所属 Map 验证的错误对象。
 *
 * @param <T> 验证类型
 */
public interface IMapValidationObjectError<T> {

	T getValidation();
}
