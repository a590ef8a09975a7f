/*
 * Marks failures on the requesting side, such as CommonHttpClient's missing URL or failed POST;
 * every constructor hands its arguments unchanged to MessageException.
 */
package com.lanvivia.dex.exception;

import com.lanvivia.framework.core.exceptions.MessageException;

/**
 * 请求方异常
 */
public class DexRequestException extends MessageException {
	public DexRequestException() {
	}

	public DexRequestException(String message) {
		super(message);
	}

	public DexRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public DexRequestException(Throwable cause) {
		super(cause);
	}

	public DexRequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
