package com.belrorix.licensing.exception.entitlement;

import java.io.File;

/**
 * Thrown when the installation file is not permitted to be loaded because it has been deemed to be corrupted.
 */
public class CorruptedInstallFileException extends EntitlementLoadException {

	private final File installFile;

	public CorruptedInstallFileException(File installFile) {
		this.installFile = installFile;
	}

	public File getInstallFile() {
		return installFile;
	}

	@Override
	public String getMessage() {
		return String.format("Loading of file %s is not permitted as it appears to be corrupted. Please reinstall", this.installFile.getName());
	}
}
