package melvavo.utils;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

/**
 * Starts melvavo again with the same Java command and ends the running one through its normal
 * window-closing path. The new process waits until the old one is gone, so it finds the
 * single-instance guard free.
 */
public final class RestartManager {
    static final String WAIT_FOR_PID = "--wait-for-pid=";

    private RestartManager() {
    }

    public static void restartApplication() throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // The jar's manifest Class-Path also applies when the jar is named with -cp.
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("melvavo.Main");
        command.add(WAIT_FOR_PID + ProcessHandle.current().pid());
        new ProcessBuilder(command).inheritIO().start();
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame window && window.isDisplayable()) {
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
        }
    }

    /** Waits up to 60 seconds for the process named by --wait-for-pid to end. */
    public static void waitForPreviousProcess(String[] args) {
        for (String arg : args) {
            if (!arg.startsWith(WAIT_FOR_PID)) continue;
            try {
                ProcessHandle.of(Long.parseLong(arg.substring(WAIT_FOR_PID.length())))
                        .ifPresent(previous -> {
                            try {
                                previous.onExit().get(60, TimeUnit.SECONDS);
                            } catch (Exception exception) {
                                System.err.println("Previous process still running: " + exception.getMessage());
                            }
                        });
            } catch (NumberFormatException ignored) {
                // A malformed process id is not waited for.
            }
        }
    }
}
