package com.lanvivia.framework.core.exceptions;

/**
 * 替身: 代替 lanvivia 框架(com.lanvivia.framework)中的 MessageException, 该框架不在任何仓库中提供。
 * 非受检异常, 只含 DexRequestException 与 DexResponseException 调用的构造函数。
 */
public class MessageException extends RuntimeException {
	public MessageException() {
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
