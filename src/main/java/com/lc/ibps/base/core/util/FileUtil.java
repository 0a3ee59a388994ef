/*
 * Reads the whole text of a classpath file or an input stream into a String.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 读取类路径下的文件内容（UTF-8），文件不存在时抛出异常。
	 */
	public static String readByClassPath(String path) throws IOException {
		// The stream opened here is always closed, because readFile is called with closeStream set
		// to true.
		return readFile(new ClassPathResource(path).getInputStream(), "UTF-8", true);
	}

	/**
	 * 读取流的内容。
	 * 
	 * @param closeStream 读完后是否关闭流
	 */
	public static String readFile(InputStream is, String charset, boolean closeStream) throws IOException {
		try {
			return IOUtils.toString(is, charset);
		} finally {
			// With closeStream false, the caller keeps ownership of the stream and must close it.
			if (closeStream) {
				is.close();
			}
		}
	}
}
