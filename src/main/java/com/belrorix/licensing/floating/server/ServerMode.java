/*
 * Two server phases, WARMUP and ACTIVE, reported through StatusSnapshot.
 */
package com.belrorix.licensing.floating.server;

public enum ServerMode {
    WARMUP,
    ACTIVE
}
