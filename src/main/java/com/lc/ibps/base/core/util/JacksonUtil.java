/*
 * Serialises objects to JSON with one shared ObjectMapper and wraps Jackson's checked failures in
 * BaseException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON 工具类
 */
public class JacksonUtil {

	/**
	 * A configured ObjectMapper is thread-safe, so one instance serves all callers.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}
}
