/*
 * Splits an array into consecutive chunks of page size.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分页工具类。
 */
public class PageUtils {

	/**
	 * 把数组按每页大小分成多页。
	 * @param pageSize 每页大小
	 * @param datas 数据
	 * @return
	 */
	public static <T> List<T[]> getAllPageDatas(int pageSize, T[] datas) {
		List<T[]> pages = new ArrayList<>();
		for (int from = 0; from < datas.length; from += pageSize) {
			// The last page holds the remainder: 5 items with pageSize 2 give pages of 2, 2 and 1,
			// and an empty array gives an empty list. pageSize must be positive, or from never
			// advances.
			pages.add(Arrays.copyOfRange(datas, from, Math.min(from + pageSize, datas.length)));
		}
		return pages;
	}
}
