package com.elnetec;

import com.elnetec.stub.BackendServer;

import java.io.IOException;
import java.net.ServerSocket;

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
        try (ServerSocket probe = new ServerSocket(BACKEND_PORT)) {
            probe.setReuseAddress(true);
        } catch (IOException inUse) {
            return;
        }
        BackendServer.start(BACKEND_PORT);
    }
}
