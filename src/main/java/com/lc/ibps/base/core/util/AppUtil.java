/*
 * Gives static code access to the Spring context. Spring injects the context into the appUtil
 * bean, which stores it in a static field that every static getter reads. Before that injection,
 * every getter answers as if nothing were configured: bean lookups return null and property
 * lookups return the given default.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文的静态访问入口。
 */
@Component("appUtil")
public class AppUtil implements ApplicationContextAware {

	/**
	 * Shared by all instances and static methods; it stays null until Spring has created this
	 * bean, so code that runs earlier gets empty results.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * 按类型取 bean，没有上下文或没有该 bean 时返回 null。
	 */
	public static <T> T getBean(Class<T> type) {
		if (context == null) {
			return null;
		}
		try {
			// Any BeansException, including one caused by more than one matching bean, becomes
			// null, so callers cannot tell a missing bean from an ambiguous one.
			return context.getBean(type);
		} catch (BeansException e) {
			return null;
		}
	}

	/**
	 * 按名称取 bean，没有上下文或没有该 bean 时返回 null。
	 */
	public static Object getBean(String name) {
		if (context == null) {
			return null;
		}
		try {
			return context.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}

	public static String getProperty(String key) {
		return getProperty(key, (String) null);
	}

	public static String getProperty(String key, String defaultValue) {
		return getProperty(key, String.class, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		// Spring converts the raw property text to the requested type and returns the default when
		// the key is absent.
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}

	/**
	 * 应用名称（spring.application.name）。
	 */
	public static String getApplicationName() {
		return getProperty("spring.application.name");
	}
}
