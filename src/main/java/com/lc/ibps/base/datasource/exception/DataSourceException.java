/*
 * Unchecked exception for data source failures, with or without a cause.
 */
package com.lc.ibps.base.datasource.exception;

/**
 * 数据源异常
 */
public class DataSourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
