package com.belrorix.licensing.exception.license;

/**
 * Abstract exception for all license validation errors.
 */
public abstract class LicenseValidationException extends Exception {

	public LicenseValidationException(String message) {
		super(message);
	}

	public LicenseValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseValidationException(Throwable cause) {
		super(cause);
	}

	/**
	 * @return The validation mode as a human-friendly string (i.e. Offline, Online)
	 */
	protected abstract String getValidationMode();

	/**
	 * @return Default failure message for validation exceptions
	 */
	public String getValidationFailedMessage() {
		Throwable cause = getCause();

		String failureMessage;

		if(cause != null && cause.getMessage() != null && !cause.getMessage().trim().isEmpty())
			failureMessage = cause.getMessage();
		else if(getMessage() != null && !getMessage().trim().isEmpty())
			failureMessage = getMessage();
		else
			failureMessage = "An unknown error occurred.";

		return String.format("%s license validation failed. Reason: %s", getValidationMode(), failureMessage);
	}
}
