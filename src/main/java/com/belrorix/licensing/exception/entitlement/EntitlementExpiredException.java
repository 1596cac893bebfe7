/*
 * Exception that carries the expiry instant and install file of a lapsed entitlement. Its message
 * formats the instant with the same ClientLicenseManager zone and formatter that EntitlementStatus
 * uses, so both show the same date.
 */
package com.belrorix.licensing.exception.entitlement;

import com.belrorix.licensing.ClientLicenseManager;

import java.io.File;
import java.time.Instant;
import java.time.ZonedDateTime;

/**
 * Thrown when an operation is attempted with an expired entitlement.
 */
public class EntitlementExpiredException extends EntitlementLoadException {

	private final Instant expirationDate;
	private final File installFile;

	public EntitlementExpiredException(Instant expirationDate, File installFile) {
		this.expirationDate = expirationDate;
		this.installFile = installFile;
	}

	@Override
	public String getMessage() {
		// Both fields must be non-null here; otherwise building the message throws
		// NullPointerException.
		ZonedDateTime expirationDate = getExpirationDate().atZone(ClientLicenseManager.ZONE_ID);
		String expirationDateString = ClientLicenseManager.DATE_FORMATTER.format(expirationDate);
		return String.format("%s license expired on %s. Please renew.", getInstallFile().getName(), expirationDateString);
	}

	public Instant getExpirationDate() {
		return expirationDate;
	}

	public File getInstallFile() {
		return installFile;
	}
}
