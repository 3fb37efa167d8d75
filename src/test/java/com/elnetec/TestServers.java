/*
 * Lets the tests share the local REST backend and a polling helper: start starts the backend only
 * while its port is still free, and waitFor pumps the main looper while other threads finish their
 * work.
 */
package com.elnetec;

import com.elnetec.stub.BackendServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Starts the in-memory replacement of the chat app's REST backend (stubs/) on the port that
 * assets/config.properties names, once per JVM. The XMPP server (prosody) is started outside
 * the JVM by stubs/prosody/start.sh.
 */
public final class TestServers {
    public static final int BACKEND_PORT = 8089;

    private TestServers() {
    }

    public static synchronized void start() throws IOException {
        // Binding and then closing a socket on the port shows whether it is free; if the bind
        // fails, something already listens there (such as the backend from an earlier call in this
        // JVM), and start returns without a second server.
        try (ServerSocket probe = new ServerSocket(BACKEND_PORT)) {
            probe.setReuseAddress(true);
        } catch (IOException inUse) {
            return;
        }
        BackendServer.start(BACKEND_PORT);
    }

    /**
     * Runs the main looper until the condition holds (background tasks and server answers
     * arrive on other threads), for at most ten seconds; returns whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not Robolectric's fake clock, because the awaited
        // answers come from real threads.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs everything posted to the main looper, such as callbacks that
            // deliver server answers, and only then tests the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // With 50 ms between checks there are at most about 200 passes in the ten seconds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers can still see it, and the wait
                // reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check after the deadline, without idling the looper again.
        return condition.getAsBoolean();
    }
}
