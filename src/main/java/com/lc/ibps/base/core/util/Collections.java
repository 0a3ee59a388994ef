/*
 * A null-tolerant emptiness check; a null collection counts as empty.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * 集合工具类
 */
public class Collections {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
