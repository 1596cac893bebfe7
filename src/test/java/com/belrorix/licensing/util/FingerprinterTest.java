/*
 * Checks that the machine fingerprint is present, not blank, and equal on two calls in the same
 * JVM; an empty Optional falls back to blank text and fails.
 */
package com.belrorix.licensing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class FingerprinterTest {

    @Test
    void machineFingerprintIsTheSameTextOnEveryCall() {
        Optional<String> first = Fingerprinter.getMachineFingerprint();
        assertFalse(first.orElse("").trim().isEmpty());
        assertEquals(first, Fingerprinter.getMachineFingerprint());
    }
}
