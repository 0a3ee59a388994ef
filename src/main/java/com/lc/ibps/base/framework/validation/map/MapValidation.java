package com.lc.ibps.base.framework.validation.map;

/**
 * Map 验证输入参数标记接口。
 */
public interface MapValidation {
}
