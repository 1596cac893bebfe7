/*
 * Contract for the three calls made to a floating-license server found through
 * FloatingServerLocator: activate, heartbeat and release. Each is keyed by entitlement and
 * hardware identifiers and may throw IOException.
 */
package com.belrorix.licensing.floating.client;

import com.belrorix.licensing.floating.protocol.ActivationResponse;
import com.belrorix.licensing.floating.protocol.HeartbeatResponse;
import com.belrorix.licensing.floating.protocol.ReleaseResponse;

import java.io.IOException;

public interface FloatingLicenseClient {

	ActivationResponse activate(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException;

	HeartbeatResponse heartbeat(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException;

	ReleaseResponse release(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException;
}
