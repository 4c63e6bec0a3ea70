package com.meldelia.bharatiya_janata_party_election_tool;

import com.meldelia.stubs.server.ReplacementServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Runs a test under Robolectric with the replacement server started once, in-process, on a free
 * port of 127.0.0.1, and FbbApi pointed at it before any app class is loaded.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static ReplacementServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startServerOnce();
    }

    /**
     * Synchronized and null-checked because a runner is built per test class, while the server and
     * the property are set once per JVM. Port 0 picks a free port.
     */
    private static synchronized void startServerOnce() {
        if (server == null) {
            try {
                server = ReplacementServer.start(0, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set after the start, as only then is the port known.
            System.setProperty("fbb.server.root", "http://127.0.0.1:" + server.getPort());
        }
    }
}
