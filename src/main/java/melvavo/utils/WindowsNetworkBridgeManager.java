package melvavo.utils;

public final class WindowsNetworkBridgeManager {
    public record ActionResult(boolean success, String message, String logFile, boolean warning) {
        public ActionResult(boolean success, String message, String logFile) {
            this(success, message, logFile, false);
        }

        public static ActionResult failure(String message) {
            return new ActionResult(false, message, "");
        }
    }

    public WindowsNetworkBridgeStatus inspect() {
        throw new UnsupportedOperationException("Windows network help: issue 6");
    }

    public WindowsDiscoveryDiagnostics inspectDiscovery() {
        throw new UnsupportedOperationException("Windows network help: issue 6");
    }

    public ActionResult configureInternetSharing(WindowsNetworkBridgeStatus status) {
        throw new UnsupportedOperationException("Windows network help: issue 6");
    }

    public ActionResult remove(WindowsNetworkBridgeStatus status) {
        throw new UnsupportedOperationException("Windows network help: issue 6");
    }
}
