package com.belrorix.licensing.util;

import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.OfflineValidationException;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

/**
 * Reads and writes signed license files: the offline license.bin and the .license-cache kept
 * after an online validation. Both share one format, UTF-8 text of two lines: the Base64 payload
 * JSON {"license":{...},"fingerprint":"...","expiresAt":"<ISO instant>"} and the Base64
 * SHA256withRSA signature over the payload bytes.
 *
 * <p>
 * Files are verified with the public key below. Its private key is not part of this repository;
 * signing reads a DER-encoded PKCS#8 private key from the file named by the system property
 * snap.licensing.signing.key. Callers choose every file location.
 * </p>
 */
public class LicenseCacheStorage {
    private static final String SIGNING_KEY_PROPERTY = "snap.licensing.signing.key";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * How long a cache file written by save stays valid.
     */
    private static final Duration CACHE_TTL = Duration.ofDays(30);
    /**
     * X.509-encoded RSA public key that every license file must be signed for.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxXw83GI3Zgrht4T2TIeiLTy+4FCF5mJMUCdt"
            + "uYYfn2IO/RwmatoLC2FmHGpeMV8HvCBRCLosXJenjWgyw4XhCS40+Efy2r5Br3fqTgvDj3A11GUj4uA5"
            + "bkdGhOgrg86alueQzLfOP2FZ6H4x8El+hK85xJsLScL/epHLFfmyhvhuqEX0xPrANMnflppIyL5Eg6tq"
            + "thqC0XoeZCnCJIyqWXYSJW6Buz00KT/eMvfZFqnfR2SE/Qk7rGxbuMIkJO6shN6/CUZrNZ7cKgR+MGTN"
            + "EGPnPlXLcyWe1pq655t7VdMmH7UhhIdw5BKHzaH7JERCity/pcX0+reqfruVIklt9QIDAQAB";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
            .create();

    public LicenseCacheStorage() {
    }

    /**
     * Reads a license file.
     *
     * @param file the license file.
     * @return the license, or null when the file is not in the format or its signature does not
     *     verify.
     * @throws IOException if the file is missing or unreadable.
     * @throws OfflineValidationException if the signed file belongs to another machine or has
     *     expired.
     */
    public License load(Path file) throws IOException, OfflineValidationException {
        String[] lines = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().split("\\r?\\n");
        if (lines.length != 2) {
            return null;
        }

        final Payload payload;
        try {
            byte[] payloadBytes = Base64.getDecoder().decode(lines[0].trim());
            byte[] signatureBytes = Base64.getDecoder().decode(lines[1].trim());

            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(readPublicKey());
            verifier.update(payloadBytes);
            if (!verifier.verify(signatureBytes)) {
                return null;
            }
            payload = GSON.fromJson(new String(payloadBytes, StandardCharsets.UTF_8), Payload.class);
        } catch (IllegalArgumentException | GeneralSecurityException | JsonParseException ex) {
            return null;
        }
        if (payload == null || payload.license == null || payload.expiresAt == null) {
            return null;
        }

        Optional<String> fingerprint = Fingerprinter.getMachineFingerprint();
        if (!fingerprint.isPresent() || !fingerprint.get().equals(payload.fingerprint)) {
            throw new OfflineValidationException("The license file was issued for another machine.");
        }
        if (!Instant.now().isBefore(payload.expiresAt)) {
            throw new OfflineValidationException("The license file expired at " + payload.expiresAt + ".");
        }
        return payload.license;
    }

    /**
     * Writes the license as a cache file for this machine, valid for 30 days.
     *
     * @throws IOException if the file cannot be written, the machine cannot be identified, or
     *     the signing key is not configured or unreadable.
     */
    public void save(Path file, License license) throws IOException {
        Optional<String> fingerprint = Fingerprinter.getMachineFingerprint();
        if (!fingerprint.isPresent()) {
            throw new IOException("Unable to identify this machine.");
        }
        byte[] contents = encode(license, fingerprint.get(), Instant.now().plus(CACHE_TTL));
        Files.write(file, contents);
    }

    /**
     * Returns the contents of an offline license file for the given machine.
     *
     * @param license the license to encode.
     * @param fingerprint the machine the file is bound to.
     * @param ttl how long the file stays valid from now.
     * @throws OnlineValidationException if the signing key is not configured or unreadable.
     */
    public static byte[] getEncodedLicenseContents(License license, String fingerprint, Duration ttl)
            throws OnlineValidationException {
        try {
            return encode(license, fingerprint, Instant.now().plus(ttl));
        } catch (IOException ex) {
            throw new OnlineValidationException("Unable to create the offline license file.", ex);
        }
    }

    private static byte[] encode(License license, String fingerprint, Instant expiresAt) throws IOException {
        Payload payload = new Payload();
        payload.license = license;
        payload.fingerprint = fingerprint;
        payload.expiresAt = expiresAt;
        byte[] payloadBytes = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);

        try {
            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(readSigningKey());
            signer.update(payloadBytes);
            String text = Base64.getEncoder().encodeToString(payloadBytes) + "\n"
                    + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
            return text.getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Unable to sign the license file.", ex);
        }
    }

    private static PrivateKey readSigningKey() throws IOException, GeneralSecurityException {
        String keyFile = System.getProperty(SIGNING_KEY_PROPERTY);
        if (keyFile == null || keyFile.trim().isEmpty()) {
            throw new IOException("No license signing key configured (system property " + SIGNING_KEY_PROPERTY + ").");
        }
        byte[] encoded = Files.readAllBytes(Paths.get(keyFile.trim()));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    private static PublicKey readPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    }

    /**
     * The signed content of a license file.
     */
    private static final class Payload {
        private License license;
        private String fingerprint;
        private Instant expiresAt;
    }
}
