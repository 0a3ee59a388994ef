/*
 * Base class for pluggable exception analysers: each one names the exception class it handles and
 * turns an Exception or a Throwable into a message, or into a pair of state code and message.
 */
package com.lc.ibps.base.core.exception.spi;

import org.springframework.data.util.Pair;

/**
 * spi 异常解析服务：把指定异常类的异常解析成提示信息。
 */
public abstract class AbstractSpiExceptionService {

	/**
	 * 解析的异常类名称
	 */
	public abstract String getClassName();

	public abstract String doAnalysis(Exception exception);

	public abstract String doAnalysis(Throwable throwable);

	/**
	 * 返回状态码和异常信息
	 */
	public abstract Pair<Integer, String> doAnalysisWithState(Exception exception);

	public abstract Pair<Integer, String> doAnalysisWithState(Throwable throwable);
}
