/*
 * Keeps a per-thread map of named values; each thread lazily gets its own empty HashMap on first
 * access.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程上下文属性
 */
public class ThreadContextUtil {

	private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String key) {
		// Returns null for a key never added on this thread, even if another thread has set it.
		return PROPERTIES.get().get(key);
	}

	public static void addProperty(String key, Object value) {
		PROPERTIES.get().put(key, value);
	}
}
