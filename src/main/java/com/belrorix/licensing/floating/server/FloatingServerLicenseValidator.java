/*
 * Checks a License against the floating-server rules and returns its max activations and TCP port
 * as FloatingLicenseTerms. The checks run in a fixed order, and the first one that fails throws
 * FloatingLicenseValidationException with its own message. performOnlineMonitorCheck uses it on
 * each re-fetched license.
 */
package com.belrorix.licensing.floating.server;

import com.belrorix.licensing.ClientLicenseManager;
import com.belrorix.licensing.data.License;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

public final class FloatingServerLicenseValidator {
    private static final String KEY_LICENSE_TYPE = "licenseType";
    private static final String KEY_SERVER_MACHINE_ID = "floatingServerMachineId";
    private static final String KEY_MAX_ACTIVATIONS = "maxActivations";
    private static final String KEY_LICENSED_TCP_PORT = "licensedTcpPort";
    private static final String KEY_VALID_UNTIL = "validUntil";

    private FloatingServerLicenseValidator() {
    }

    /**
     * Check order: license present, metadata present, type equal to "floating" ignoring case,
     * fingerprint and machine ID both non-blank and equal, positive max activations, port in
     * 1-65535, non-empty entitlements, then validUntil parseable and not yet passed.
     */
    public static FloatingLicenseTerms validateAndExtract(
            final License license,
            final String computedMachineFingerprint,
            final Clock clock) {
        if (license == null) {
            throw new FloatingLicenseValidationException("Floating server license must be provided.");
        }
        final Map<String, Object> metadata = license.getMetadata();
        if (metadata == null) {
            throw new FloatingLicenseValidationException("License metadata is missing.");
        }

        final String licenseType = asString(metadata.get(KEY_LICENSE_TYPE));
        if (!"floating".equalsIgnoreCase(licenseType)) {
            throw new FloatingLicenseValidationException("License is not marked as a floating license.");
        }

        if (isBlank(computedMachineFingerprint)) {
            throw new FloatingLicenseValidationException("Computed floating server machine ID is missing.");
        }

        final String licensedMachineId = asString(metadata.get(KEY_SERVER_MACHINE_ID));
        if (isBlank(licensedMachineId)) {
            throw new FloatingLicenseValidationException("Floating server machine ID in license is missing.");
        }
        // The comparison is case-sensitive. The licensed ID was trimmed by asString, but the
        // computed fingerprint is used as given.
        if (!computedMachineFingerprint.equals(licensedMachineId)) {
            throw new FloatingLicenseValidationException("Floating server machine ID does not match this server.");
        }

        final int maxActivations = parsePositiveInt(metadata.get(KEY_MAX_ACTIVATIONS), "License maxActivations must be greater than zero.");
        // parsePositiveInt guarantees only a value of at least 1, so the upper port bound is
        // checked separately below.
        final int licensedTcpPort = parsePositiveInt(metadata.get(KEY_LICENSED_TCP_PORT), "License TCP port must be in range 1-65535.");
        if (licensedTcpPort > 65535) {
            throw new FloatingLicenseValidationException("License TCP port must be in range 1-65535.");
        }

        if (license.getEntitlements() == null || license.getEntitlements().isEmpty()) {
            throw new FloatingLicenseValidationException("License entitlement set must not be empty.");
        }

        final Instant validUntil = parseInstant(metadata.get(KEY_VALID_UNTIL));
        if (validUntil == null) {
            throw new FloatingLicenseValidationException("License validity metadata is missing.");
        }

        // Expiry is strict: at exactly validUntil the license still passes, and it fails one
        // instant later.
        final Instant now = clock == null ? Instant.now() : clock.instant();
        if (now.isAfter(validUntil)) {
            throw new FloatingLicenseValidationException("Floating server license is expired.");
        }

        return new FloatingLicenseTerms(maxActivations, licensedTcpPort);
    }

    /**
     * Number values are truncated by intValue, so 3.9 becomes 3 and 0.5 becomes 0, which is
     * rejected. Other values are trimmed and parsed as decimal, so " 12" gives 12. Unparseable,
     * null and non-positive values all throw with the caller's message.
     */
    private static int parsePositiveInt(final Object value, final String validationError) {
        if (value == null) {
            throw new FloatingLicenseValidationException(validationError);
        }

        final int parsed;
        if (value instanceof Number) {
            parsed = ((Number) value).intValue();
        } else {
            try {
                parsed = Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException ex) {
                throw new FloatingLicenseValidationException(validationError);
            }
        }

        if (parsed <= 0) {
            throw new FloatingLicenseValidationException(validationError);
        }

        return parsed;
    }

    /**
     * Tries the formats in order. A Number above 9,999,999,999 is taken as epoch milliseconds and
     * a smaller one as epoch seconds, so 20,000,000,000 is read as 20,000,000 seconds. A string is
     * tried as an ISO instant, then as an integer epoch with the same threshold, then in the
     * license date format. Anything else returns null, which the caller reports as missing.
     */
    private static Instant parseInstant(final Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Number) {
            final long epochValue = ((Number) value).longValue();
            if (epochValue > 9_999_999_999L) {
                return Instant.ofEpochMilli(epochValue);
            }
            return Instant.ofEpochSecond(epochValue);
        }

        final String rawValue = value.toString().trim();
        if (rawValue.isEmpty()) {
            return null;
        }

        try {
            return Instant.parse(rawValue);
        } catch (Exception ignored) {
            // Not an instant string.
        }

        try {
            final long epochValue = Long.parseLong(rawValue);
            if (epochValue > 9_999_999_999L) {
                return Instant.ofEpochMilli(epochValue);
            }
            return Instant.ofEpochSecond(epochValue);
        } catch (NumberFormatException ignored) {
            // Not an epoch value.
        }

        try {
            final LocalDate date = LocalDate.parse(rawValue, ClientLicenseManager.DATE_FORMATTER);
            // A date-only value means the end of that day, 23:59:59 UTC, so the license stays
            // valid for the whole of its last day.
            return ZonedDateTime.of(date.atTime(23, 59, 59), ZoneOffset.UTC).toInstant();
        } catch (Exception ignored) {
            // Not in the license date format.
        }

        return null;
    }

    /**
     * Trims, so surrounding whitespace in metadata does not affect later comparisons.
     */
    private static String asString(final Object value) {
        return value == null ? null : value.toString().trim();
    }

    private static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The constructor is private, so values exist only after validateAndExtract has passed:
     * maxActivations is at least 1 and the port is in 1-65535.
     */
    public static final class FloatingLicenseTerms {
        private final int maxActivations;
        private final int licensedTcpPort;

        private FloatingLicenseTerms(final int maxActivations, final int licensedTcpPort) {
            this.maxActivations = maxActivations;
            this.licensedTcpPort = licensedTcpPort;
        }

        public int getMaxActivations() {
            return maxActivations;
        }

        public int getLicensedTcpPort() {
            return licensedTcpPort;
        }
    }
}
