package com.belrorix.licensing.exception.license;

/**
 * Thrown when an attempt to validate the license offline fails.
 */
public final class OfflineValidationException extends LicenseValidationException {

	public OfflineValidationException(String message) {
		super(message);
	}

	public OfflineValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public OfflineValidationException(Throwable cause) {
		super(cause);
	}

	@Override
	protected String getValidationMode() {
		return "Offline";
	}
}
