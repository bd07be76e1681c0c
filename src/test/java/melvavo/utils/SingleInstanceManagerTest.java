/*
 * Tests the single-instance guard across two JVMs: the test acquires the guard, then secondStart
 * launches main in a child JVM that prints its own acquire result. The child's output is compared
 * as text against the result names. It also checks that RestartManager waits only when given a
 * well-formed process id.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SingleInstanceManagerTest {

    /** A second start, as its own process. */
    public static void main(String[] args) throws Exception {
        System.out.println(SingleInstanceManager.acquire());
    }

    private static String secondStart() throws Exception {
        // Uses the same java binary, class path and user.home as the test, so the child sees the
        // same guard and data files as this JVM.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), SingleInstanceManagerTest.class.getName())
                .redirectErrorStream(true).start();
        // Fails instead of hanging if the child does not exit within 30 s. Stderr is merged into
        // the output, so a child exception shows up in the compared string.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // trim drops the line ending that println adds.
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    @Test
    void secondStartBringsTheFirstForwardAndTheGuardIsFreeAfterRelease() throws Exception {
        CountDownLatch activated = new CountDownLatch(1);
        assertEquals(SingleInstanceManager.AcquireResult.ACQUIRED, SingleInstanceManager.acquire());
        try {
            // Set after acquire and before the second start, so the child's activation request
            // finds a handler; the latch lets the test wait up to 5 s for it.
            SingleInstanceManager.setActivationHandler(activated::countDown);
            assertEquals("EXISTING_INSTANCE_ACTIVATED", secondStart());
            assertTrue(activated.await(5, TimeUnit.SECONDS));
        } finally {
            SingleInstanceManager.release();
        }
        // A fresh child acquires the guard, which shows release freed it.
        assertEquals("ACQUIRED", secondStart());
    }

    @Test
    void restartedProgramWaitsForThePreviousProcess() throws Exception {
        // Relies on an external sleep command on PATH to provide a short-lived process that is not
        // a child JVM.
        Process previous = new ProcessBuilder("sleep", "2").start();
        // The appended "x" makes the value after the prefix non-numeric, so the call returns
        // without waiting and the 2-second process is still alive.
        RestartManager.waitForPreviousProcess(new String[] {RestartManager.WAIT_FOR_PID + "x" + previous.pid()});
        assertTrue(previous.isAlive());
        // With a well-formed id the call blocks until that process ends.
        RestartManager.waitForPreviousProcess(new String[] {RestartManager.WAIT_FOR_PID + previous.pid()});
        assertFalse(previous.isAlive());
    }

    @Test
    void unreachableRunningInstanceIsReported() throws Exception {
        assertEquals(SingleInstanceManager.AcquireResult.ACQUIRED, SingleInstanceManager.acquire());
        try {
            // Points the port file at port 1, where no instance listens, so the child finds the
            // guard taken but cannot reach the holder.
            Files.writeString(JcefRuntime.dataDir().resolve("instance.port"), "1");
            assertEquals("EXISTING_INSTANCE_NOT_REACHABLE", secondStart());
        } finally {
            SingleInstanceManager.release();
        }
    }
}
