/*
 * Runtime exception that carries an integer state alongside its message; Lombok generates
 * getState() for the state field.
 */
package com.lc.ibps.base.core.exception;

import lombok.Getter;

/**
 * 基础异常，带状态码和消息。
 */
@Getter
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** 未指定状态码时的状态 */
	private static final int DEFAULT_STATE = 500;

	private final int state;

	public BaseException(Throwable cause) {
		super(cause);
		// A wrapped BaseException passes its own state on, and any other cause gets the default
		// 500.
		this.state = cause instanceof BaseException ? ((BaseException) cause).getState() : DEFAULT_STATE;
	}

	public BaseException(int state, String message, Object... args) {
		// The message is formatted only when arguments are given: (400, "bad %s", "x") gives "bad
		// x", while a message with no arguments is kept verbatim even if it contains %.
		super(args == null || args.length == 0 ? message : String.format(message, args));
		this.state = state;
	}

	public BaseException(int state, String message, Throwable cause) {
		super(message, cause);
		this.state = state;
	}
}
