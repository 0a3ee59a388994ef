package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.ValidationErrors;

/**
 * 处理器验证错误集合。
 */
public class HandlerValidationErrors extends ValidationErrors {
}
