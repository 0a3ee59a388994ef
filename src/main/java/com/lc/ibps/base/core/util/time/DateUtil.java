/*
 * Parses date text through Hutool and can move the result to the end of its day.
 */
package com.lc.ibps.base.core.util.time;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Date;

/**
 * 日期解析工具类
 */
public class DateUtil {

	public static Date parseWithoutYear(String value, String format) {
		return parseWithoutYear(value, format, false);
	}

	/**
	 * 按格式解析日期，格式为空时自动识别。
	 * 
	 * @param isSame 为 true 时取当天的结束时间（区间两端相同时用作上限）
	 */
	public static Date parseWithoutYear(String value, String format, boolean isSame) {
		// A blank format lets Hutool guess the layout from the text; otherwise the text must match
		// the format.
		Date date = StringUtil.isBlank(format) ? cn.hutool.core.date.DateUtil.parse(value) : cn.hutool.core.date.DateUtil.parse(value, format);
		// With isSame, a value at midnight becomes 23:59:59.999 of the same day, so a range whose
		// two ends are equal still covers the whole day.
		return isSame ? cn.hutool.core.date.DateUtil.endOfDay(date) : date;
	}

	public static Date parse(String value, String format, Boolean isSame) {
		// A null isSame counts as false.
		return parseWithoutYear(value, format, Boolean.TRUE.equals(isSame));
	}
}
