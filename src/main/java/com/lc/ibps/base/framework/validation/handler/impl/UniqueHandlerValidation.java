package com.lc.ibps.base.framework.validation.handler.impl;

/**
 * 唯一处理验证类型。
 */
public class UniqueHandlerValidation {
}
