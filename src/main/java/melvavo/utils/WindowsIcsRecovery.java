/*
 * Runs the sharing recovery sequence: configure sharing if it is not set up yet, probe for the
 * device, and if it is not found, restart the Ethernet side once and probe again. The actions and
 * the probe are passed in, so the sequence itself makes no system calls.
 */
package melvavo.utils;

import java.time.Duration;

/**
 * Sequenziert die zwei zulässigen ICS-Maßnahmen: erstmalige Konfiguration oder einmaliger Ethernet-
 * Restart, wenn das Gerät danach nicht erreichbar ist.
 */
final class WindowsIcsRecovery {
    @FunctionalInterface
    interface Action {
        WindowsNetworkBridgeManager.ActionResult run(String operation);
    }

    @FunctionalInterface
    interface Probe {
        boolean find(Duration timeout);
    }

    /**
     * A failed action result is returned unchanged. Setup's log file is kept unless the restart
     * reports a non-blank one.
     */
    static WindowsNetworkBridgeManager.ActionResult recover(
        boolean configured,
        Action action,
        Probe probe) {
        String logFile = "";
        if (!configured) {
            var setup = action.run("ConfigureIcs");
            if (!setup.success()) {
                return setup;
            }
            logFile = setup.logFile();
        }
        if (probe.find(Duration.ofSeconds(20))) {
            return new WindowsNetworkBridgeManager.ActionResult(
                true,
                I18n.text("Bridge.sharing.deviceReachable"),
                logFile);
        }
        // An interrupt during the first probe stops here, before the restart runs.
        if (Thread.currentThread().isInterrupted()) {
            return WindowsNetworkBridgeManager.ActionResult.failure(I18n.text("Bridge.error.actionFailed"));
        }
        var restart = action.run("RestartIcsEthernet");
        if (!restart.success()) {
            return restart;
        }
        if (!restart.logFile().isBlank()) {
            logFile = restart.logFile();
        }
        // After the restart the result is success either way. Reachability only chooses the
        // message and is passed as !reachable in the last argument.
        boolean reachable = probe.find(Duration.ofSeconds(30));
        return new WindowsNetworkBridgeManager.ActionResult(
            true,
            I18n.text(reachable ? "Bridge.sharing.deviceReachable" : "Bridge.sharing.deviceUnverified"),
            logFile,
            !reachable);
    }
}
