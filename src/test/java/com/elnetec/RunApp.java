/*
 * Runs LaunchHost through JUnitCore from a plain main method. It prints each failure's header and
 * stack trace to standard error, then exits with 0 on success and 1 on failure so a calling script
 * can check the status.
 */
package com.elnetec;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: launches a launcher screen under Robolectric outside the test suite
 * ({@code ./start.sh [chat|calling|activity class]}, see README). Output goes to -Dapp.out.
 */
public final class RunApp {
    private RunApp() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader());
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app run OK" : "app run FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
