/*
 * Exception that holds the entitlement identifier and install file the license did not allow. Only
 * the file name appears in the message, and the identifier is available through getEntitlementID.
 */
package com.belrorix.licensing.exception.entitlement;

import java.io.File;

/**
 * Thrown when there is insufficient entitlement for an operation.
 */
public class InsufficientEntitlementException extends EntitlementLoadException {

	private final String entitlementId;
	private final File installFile;

	public InsufficientEntitlementException(String entitlementId, File installFile) {
		this.entitlementId = entitlementId;
		this.installFile = installFile;
	}

	@Override
	public String getMessage() {
		return String.format("Loading of file %s is not permitted by the software license.", getInstallFile().getName());
	}

	public String getEntitlementID() {
		return entitlementId;
	}

	public File getInstallFile() {
		return installFile;
	}
}
