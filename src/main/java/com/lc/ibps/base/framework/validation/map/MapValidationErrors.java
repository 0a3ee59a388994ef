package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.framework.validation.ValidationErrors;

/**
 * Map 验证错误集合。
 */
public class MapValidationErrors extends ValidationErrors {
}
