/*
 * Records whether an entitlement tied to an install file expires and when, and turns that into a
 * day count and a user-facing message. getExpirationInfoMessage builds on getDaysUntilExpiration
 * and getExpirationDate, and both read the instant in ClientLicenseManager.ZONE_ID, so the printed
 * date and the day count refer to the same calendar day.
 */
package com.belrorix.licensing.data;

import com.belrorix.licensing.ClientLicenseManager;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.OptionalLong;

public class EntitlementStatus {

	private String entitlementId;
	private File installFile;
	private boolean expires;
	private Instant expiration;

	/**
	 * Non-expiring status: expiration stays null, so the day-count and message methods return
	 * empty.
	 */
	public EntitlementStatus(String entitlementId, File installFile) {
		this.entitlementId = entitlementId;
		this.installFile = installFile;
		this.expires = false;
	}

	public EntitlementStatus(String entitlementId, File installFile, Instant expiration) {
		this.entitlementId = entitlementId;
		this.installFile = installFile;
		this.expires = true;
		this.expiration = expiration;
	}

	/**
	 * Throws NullPointerException if no expiration instant is set, so check getExpires or
	 * getExpiration first.
	 */
	public String getExpirationDate() {
		ZonedDateTime expirationDate = getExpiration().atZone(ClientLicenseManager.ZONE_ID);
		return ClientLicenseManager.DATE_FORMATTER.format(expirationDate);
	}

	public Instant getExpiration() {
		return expiration;
	}

	public void setExpiration(Instant expiration) {
		this.expiration = expiration;
	}

	public boolean getExpires() {
		return expires;
	}

	public void setExpires(boolean expires) {
		this.expires = expires;
	}

	/**
	 * Counts calendar days rather than elapsed hours, so the time of day is ignored. An expiry at
	 * 00:30 tomorrow gives 1 even at 23:59 today, and past dates give negative counts.
	 */
	public OptionalLong getDaysUntilExpiration() {
		if(!expires || expiration == null)
			return OptionalLong.empty();

		LocalDate currentDate = LocalDate.now(ClientLicenseManager.ZONE_ID);
		LocalDate expirationDate = expiration.atZone(ClientLicenseManager.ZONE_ID).toLocalDate();

		long daysUntilExpiration = ChronoUnit.DAYS.between(currentDate, expirationDate);
		return OptionalLong.of(daysUntilExpiration);
	}

	/**
	 * The wording depends on the sign of the day count: a positive count shows the days remaining,
	 * zero says today, and a negative count shows its absolute value, so -3 becomes "(3 days
	 * ago)".
	 */
	public Optional<String> getExpirationInfoMessage(String certificatePrefix) {
		if(!expires || expiration == null)
			return Optional.empty();

		long daysUntilExpiration = getDaysUntilExpiration().orElse(0);
		String expirationDate = getExpirationDate();

		if(daysUntilExpiration > 0) {
			return Optional.of(String.format("%s licensing expires on %s (%d days remaining)", certificatePrefix, expirationDate, daysUntilExpiration));
		}
		else if(daysUntilExpiration == 0) {
			return Optional.of(String.format("%s licensing expires today (%s)", certificatePrefix, expirationDate));
		}
		else {
			return Optional.of(String.format("%s licensing expired on %s (%d days ago)", certificatePrefix, expirationDate, Math.abs(daysUntilExpiration)));
		}
	}
}
