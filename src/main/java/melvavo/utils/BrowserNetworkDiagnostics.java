package melvavo.utils;

import java.nio.file.Path;

import org.cef.handler.CefLoadHandler;

public final class BrowserNetworkDiagnostics {
    private BrowserNetworkDiagnostics() {
    }

    public static boolean shouldReport(boolean mainFrame, CefLoadHandler.ErrorCode code) {
        throw new UnsupportedOperationException("Embedded browser: issue 4");
    }

    public static void record(Path file, CefLoadHandler.ErrorCode code, String url) {
        throw new UnsupportedOperationException("Embedded browser: issue 4");
    }

    public static String diagnosticUrl(String url) {
        throw new UnsupportedOperationException("Embedded browser: issue 4");
    }
}
