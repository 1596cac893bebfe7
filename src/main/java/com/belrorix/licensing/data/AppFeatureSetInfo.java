/*
 * Immutable holder that pairs an install file with its entitlement identifier, version string and
 * PibBlock; the constructor stores each argument as given, without null checks, and each getter
 * returns the stored reference.
 */
package com.belrorix.licensing.data;

import com.lanlaza.xdr.PibBlock;

import java.io.File;

public final class AppFeatureSetInfo {

	private final File file;

	private final String entitlementId;

	private final String versionNumber;

	private final PibBlock pibBlock;

	public AppFeatureSetInfo(File file, PibBlock pibBlock, String entitlementId, String versionNumber) {
		this.file = file;
		this.pibBlock = pibBlock;
		this.entitlementId = entitlementId;
		this.versionNumber = versionNumber;
	}

	public String getEntitlementID() {
		return entitlementId;
	}

	public File getFile() {
		return file;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public PibBlock getPibBlock() {
		return this.pibBlock;
	}
}
