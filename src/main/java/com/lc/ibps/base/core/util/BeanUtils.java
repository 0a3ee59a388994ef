/*
 * Helpers that check for emptiness across strings, collections, maps and arrays, plus a property
 * copy that reverses Spring's argument order.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Bean 工具类
 */
public class BeanUtils {

	/**
	 * 是否为空：null、空白字符串、空集合、空 Map、空数组。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Whitespace-only text counts as empty, so "  " gives true.
			return StringUtils.isBlank((CharSequence) o);
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object, including the number 0 or Boolean false, counts as not empty.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 把 orig 的属性复制到 dest（注意参数顺序）。
	 */
	public static void copyProperties(Object dest, Object orig) {
		// Spring's own method takes the source first, so the arguments are swapped here;
		// properties are matched by name.
		org.springframework.beans.BeanUtils.copyProperties(orig, dest);
	}
}
