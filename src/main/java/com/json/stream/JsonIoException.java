package com.json.stream;

import java.io.IOException;

/**
 * Signals an I/O problem while reading or writing a JSON document.
 *
 */
public final class JsonIoException extends IOException {
	private static final long VERSION = 1L;
	/**
	 * Being an IOException, this can be thrown from any method that declares IOException.
	 */
	public JsonIoException(final String message) {
		super(message);
	}
	public JsonIoException(final String message, final Throwable cause) {
		super(message, cause);
	}
	public JsonIoException(final Throwable cause) {
		super(cause);
	}
}
