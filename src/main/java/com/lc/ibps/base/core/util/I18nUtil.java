/*
 * Looks up message texts in the messages resource bundle for the default locale and fills in any
 * arguments.
 */
package com.lc.ibps.base.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 国际化工具类，读取资源 messages。
 */
public class I18nUtil {

	private static final String BUNDLE_NAME = "messages";

	/**
	 * 取国际化消息，有参数时按 {@link MessageFormat} 填入；没有该消息时返回 code 本身。
	 */
	public static String getMessage(String code, Object... args) {
		String message;
		try {
			message = ResourceBundle.getBundle(BUNDLE_NAME).getString(code);
		} catch (MissingResourceException e) {
			// Falls back to the code itself, so a missing key shows the raw code instead of
			// failing.
			return code;
		}
		// Without arguments the text is returned unchanged, so MessageFormat does not process its
		// quotes and braces.
		if (args == null || args.length == 0) {
			return message;
		}
		return MessageFormat.format(message, args);
	}
}
