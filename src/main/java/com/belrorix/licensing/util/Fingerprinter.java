package com.belrorix.licensing.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Computes the identifier of this machine for licensing. The floating server compares it exactly
 * with the machine id in its license, and offline license files are bound to it, so it must be
 * the same in every process and for every user on the machine.
 */
public final class Fingerprinter {
    private static final String MACHINE_ID_FILE = "/etc/machine-id";

    private Fingerprinter() {
    }

    /**
     * Lowercase hex SHA-256 of the sorted hardware addresses of the non-loopback network
     * interfaces. Without any, the trimmed content of /etc/machine-id is used.
     *
     * @return the fingerprint, or empty when neither source is available; never null.
     */
    public static Optional<String> getMachineFingerprint() {
        SortedSet<String> addresses = readHardwareAddresses();
        if (!addresses.isEmpty()) {
            return Optional.of(sha256Hex(String.join(",", addresses)));
        }

        try {
            String machineId = new String(Files.readAllBytes(Paths.get(MACHINE_ID_FILE)), StandardCharsets.UTF_8).trim();
            return machineId.isEmpty() ? Optional.<String>empty() : Optional.of(machineId);
        } catch (IOException | SecurityException ex) {
            return Optional.empty();
        }
    }

    /**
     * Sorted and without duplicates, so interface order and shared addresses do not change the
     * result.
     */
    private static SortedSet<String> readHardwareAddresses() {
        SortedSet<String> addresses = new TreeSet<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback()) {
                    continue;
                }
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress != null && hardwareAddress.length > 0) {
                    addresses.add(toHex(hardwareAddress));
                }
            }
        } catch (SocketException ex) {
            // No interface list on this machine; the machine-id file is tried instead.
        }
        return addresses;
    }

    private static String sha256Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(ex);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
