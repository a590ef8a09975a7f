/*
 * Marks failures on the responding side; it mirrors DexRequestException, and each constructor
 * hands its message, cause and stack-trace flags unchanged to MessageException.
 */
package com.lanvivia.dex.exception;

import com.lanvivia.framework.core.exceptions.MessageException;

/**
 * 响应方异常
 */
public class DexResponseException extends MessageException {
	public DexResponseException() {
	}

	public DexResponseException(String message) {
		super(message);
	}

	public DexResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DexResponseException(Throwable cause) {
		super(cause);
	}

	public DexResponseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
