/*
 * Formats a Date with a pattern by handing it to Hutool's DateUtil.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Date;

/**
 * 日期格式化工具类
 */
public class DateFormatUtil {

	public static String format(Date date, String pattern) {
		return cn.hutool.core.date.DateUtil.format(date, pattern);
	}
}
