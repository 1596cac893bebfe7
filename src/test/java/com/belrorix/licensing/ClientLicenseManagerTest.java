/*
 * Checks how constructing ClientLicenseManager over a temporary directory picks a licence source
 * and reports its failure, with the files written into that directory choosing the source. The
 * precedence seen here is server.flt, then license.bin, then key.txt with its .license-cache. The
 * online key goes to the URL in the snap.licensing.server.url system property. Separate tests
 * cover FloatingServerLocator's file formats and the per-entitlement expiry rule of
 * allowsEntitlementAccess.
 */
package com.belrorix.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorix.licensing.data.License;
import com.belrorix.licensing.exception.license.OfflineValidationException;
import com.belrorix.licensing.exception.license.OnlineValidationException;
import com.belrorix.licensing.floating.client.FloatingServerLocator;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicensingServerStandIn;

/**
 * An application's licence check, {@code new ClientLicenseManager(dir)}, for each licence source,
 * and the file and date rules it rests on.
 */
class ClientLicenseManagerTest {

    @TempDir
    Path dir;

    @Test
    void offlineFileIsRefusedWhenHandMade() throws Exception {
        write("license.bin", "not a signed licence\n");
        // license.bin is taken before key.txt, so no online call is made.
        write("key.txt", "TEST-KEY");

        OfflineValidationException ex = assertThrows(OfflineValidationException.class, () -> new ClientLicenseManager(dir.toString()));
        // The expected reason is the one for a file that cannot be loaded at all, not for a failed
        // signature.
        assertEquals("Offline license validation failed. Reason: Unable to load the offline license file. Please obtain a new file to continue.",
                ex.getValidationFailedMessage());
    }

    @Test
    void keyIsRefusedByTheLicensingServerAndTheCacheDoesNotStandIn() throws Exception {
        write("key.txt", "TEST-KEY\n");
        // A cache of two lines that form no validly signed licence. The expected exception is the
        // server's refusal, so an unverifiable cache does not replace the online answer.
        write(".license-cache", "bm90IGEgbGljZW5jZQ==\nbm90IGEgc2lnbmF0dXJl\n");
        HttpServer standIn = LicensingServerStandIn.start(0);
        // Points the manager at a local HTTP server on a free port. The finally block clears the
        // property and stops the server, so later tests see neither.
        System.setProperty("snap.licensing.server.url", "http://localhost:" + standIn.getAddress().getPort() + "/");
        try {
            OnlineValidationException ex = assertThrows(OnlineValidationException.class, () -> new ClientLicenseManager(dir.toString()));
            assertEquals("Online license validation failed. Reason: License refused by the licensing server stand-in.",
                    ex.getValidationFailedMessage());
        } finally {
            System.clearProperty("snap.licensing.server.url");
            standIn.stop(0);
        }
    }

    @Test
    void floatingServerThatIsNotRunningIsReported() throws Exception {
        int port;
        // A port is taken from the system and released at once, so nothing is expected to listen
        // on it when the manager connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write("server.flt", "127.0.0.1:" + port + "\n");
        // server.flt is taken before the other sources.
        write("license.bin", "not a signed licence\n");

        OnlineValidationException ex = assertThrows(OnlineValidationException.class, () -> new ClientLicenseManager(dir.toString()));
        assertEquals("Unable to connect to floating server URL http://127.0.0.1:" + port
                + ". Make sure it is up, running, and accessible from this machine.", ex.getMessage());
    }

    @Test
    void locatorFileForms() throws Exception {
        assertEquals("http://flt.local:7070", locate("# floating server\nhost=flt.local\nport=7070\n"));
        assertEquals("http://flt.local:7070", locate("PORT = 7070\r\nAddress = flt.local\r\n"));
        assertEquals("http://flt.local:7070", locate("server=flt.local\n# port=1\nport=7070"));
        assertEquals("http://flt.local:7070", locate("\n  flt.local:7070  \n"));
        assertEquals("http://flt.local:7070", locate("flt.local\n7070\n"));
        // Rejected forms: a host with no port, a port above 65535 (70000), and a file holding only
        // a comment.
        assertThrows(IllegalArgumentException.class, () -> locate("host=flt.local\n"));
        assertThrows(IllegalArgumentException.class, () -> locate("flt.local:70000\n"));
        assertThrows(IllegalArgumentException.class, () -> locate("# nothing\n"));
    }

    @Test
    void entitlementEndsAtTheStartOfItsExpiryDateUtc() {
        // The dates are taken in UTC, so the "today" and "tomorrow" cases match the rule under
        // test whatever the local time zone is.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // OPEN has no expiry entry and stays allowed. The other entitlements' dates are M/D/YY
        // text under the metadata key <entitlement>ExpireDate.
        License license = new Gson().fromJson("{\"key\":\"TEST\",\"entitlements\":[\"OPEN\",\"NEXT\",\"TODAY\",\"PAST\"],"
                + "\"metadata\":{\"NEXTExpireDate\":\"" + mdyy(today.plusDays(1)) + "\",\"TODAYExpireDate\":\"" + mdyy(today)
                + "\",\"PASTExpireDate\":\"1/2/20\"}}", License.class);

        assertTrue(ClientLicenseManager.allowsEntitlementAccess(license, "OPEN"));
        assertTrue(ClientLicenseManager.allowsEntitlementAccess(license, "NEXT"));
        // An entitlement expiring today is already refused: access ends at 00:00 UTC of the expiry
        // date, so only tomorrow's date still allows it.
        assertFalse(ClientLicenseManager.allowsEntitlementAccess(license, "TODAY"));
        assertFalse(ClientLicenseManager.allowsEntitlementAccess(license, "PAST"));
        // An entitlement missing from the licence's list is refused even though no expiry applies.
        assertFalse(ClientLicenseManager.allowsEntitlementAccess(license, "UNLISTED"));
    }

    private static String mdyy(LocalDate date) {
        // Month and day get no leading zero, and the year is year % 100 padded to two digits, so a
        // year ending in 05 gives 05.
        return date.getMonthValue() + "/" + date.getDayOfMonth() + "/" + String.format("%02d", date.getYear() % 100);
    }

    private String locate(String content) throws Exception {
        // Writes the content as server.flt, replacing any earlier one, and returns the base URL
        // the locator derives from it.
        return FloatingServerLocator.fromFile(write("server.flt", content)).getBaseUrl();
    }

    private Path write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }
}
