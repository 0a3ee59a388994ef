/*
 * Finds implementations of a service type through Java's ServiceLoader, using the thread context
 * class loader.
 */
package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * spi 服务加载工具类
 */
public class SpiServiceUtil {

	public static <T> ServiceLoader<T> loadAll(Class<T> type) {
		return ServiceLoader.load(type);
	}
}
