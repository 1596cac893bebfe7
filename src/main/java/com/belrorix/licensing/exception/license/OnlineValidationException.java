package com.belrorix.licensing.exception.license;

/**
 * Thrown when an attempt to validate the license online fails.
 */
public final class OnlineValidationException extends LicenseValidationException {

	public OnlineValidationException(String message) {
		super(message);
	}

	public OnlineValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public OnlineValidationException(Throwable cause) {
		super(cause);
	}

	@Override
	protected String getValidationMode() {
		return "Online";
	}
}
