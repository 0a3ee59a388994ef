package com.lc.ibps.base.framework.validation;

/**
 * 验证输入参数标记接口。
 */
public interface Validation {
}
