/*
 * Prints each message to stdout with the current UTC instant and a floating-server tag.
 */
package com.belrorix.licensing.floating.server;

import java.time.Instant;

final class FloatingServerLog {

    private FloatingServerLog() {
    }

    static void info(final String message) {
        System.out.println("[" + Instant.now().toString() + "] [floating-server] " + message);
    }
}
