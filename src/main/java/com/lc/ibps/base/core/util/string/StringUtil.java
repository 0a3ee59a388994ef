/*
 * Thin wrappers over Commons Lang. The blank checks treat whitespace-only text as blank, while the
 * empty checks accept only null or zero length, so " " is blank but not empty.
 */
package com.lc.ibps.base.core.util.string;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	public static String join(List<String> list, String separator) {
		// A null list yields null, and null elements become empty text.
		return StringUtils.join(list, separator);
	}
}
