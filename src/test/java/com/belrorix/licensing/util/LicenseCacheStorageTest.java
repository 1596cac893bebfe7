package com.belrorix.licensing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence files are accepted only when signed for the embedded public key, whose private key the
 * repository does not hold; the licence used here has long expired.
 */
class LicenseCacheStorageTest {
    private static final String SIGNING_KEY = "snap.licensing.signing.key";
    private static final License EXPIRED = new Gson().fromJson(
            "{\"key\":\"TEST\",\"entitlements\":[\"E1\"],\"metadata\":{\"E1ExpireDate\":\"1/2/20\"}}", License.class);

    @TempDir
    Path dir;

    @Test
    void fileSignedWithAnyOtherKeyIsRefused() throws Exception {
        // A throwaway key signs a file in the right format; the embedded key must not accept it.
        Path keyFile = Files.write(dir.resolve("throwaway.pk8"),
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        Path cache = dir.resolve(".license-cache");
        System.setProperty(SIGNING_KEY, keyFile.toString());
        try {
            new LicenseCacheStorage().save(cache, EXPIRED);
        } finally {
            System.clearProperty(SIGNING_KEY);
        }
        assertEquals(2, Files.readAllLines(cache).size());
        assertNull(new LicenseCacheStorage().load(cache));
    }

    @Test
    void nothingIsSignedOrReadWithoutItsFile() {
        assertThrows(IOException.class, () -> new LicenseCacheStorage().save(dir.resolve(".license-cache"), EXPIRED));
        assertThrows(OnlineValidationException.class,
                () -> LicenseCacheStorage.getEncodedLicenseContents(EXPIRED, "another-machine", Duration.ofDays(1)));
        assertFalse(Files.exists(dir.resolve(".license-cache")));
        assertThrows(IOException.class, () -> new LicenseCacheStorage().load(dir.resolve("license.bin")));
    }
}
