/*
 * Spring resource backed by the UTF-8 bytes of a string, encoded once at construction.
 */
package com.lc.ibps.base.resource;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;

/**
 * 字符串内容的资源(UTF-8)
 */
public class StringResource extends ByteArrayResource {

	public StringResource(String content) {
		super(content.getBytes(StandardCharsets.UTF_8));
	}
}
