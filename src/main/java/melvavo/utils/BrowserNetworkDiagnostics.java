package melvavo.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.cef.handler.CefLoadHandler;

/** Which browser load errors count as network problems, and their log. */
public final class BrowserNetworkDiagnostics {
    private BrowserNetworkDiagnostics() {
    }

    /**
     * Only a failed main-frame load is reported. ERR_ABORTED is a cancelled navigation, as when a
     * download starts.
     */
    public static boolean shouldReport(boolean mainFrame, CefLoadHandler.ErrorCode code) {
        return mainFrame && code != CefLoadHandler.ErrorCode.ERR_ABORTED;
    }

    /** Appends one timestamped line; a failure to write is only printed. */
    public static void record(Path file, CefLoadHandler.ErrorCode code, String url) {
        String line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " "
                + code.name() + " " + diagnosticUrl(url) + System.lineSeparator();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            System.err.println("Browser network error not logged: " + exception.getMessage());
        }
    }

    /** The address without user information, query and fragment, which may carry secrets. */
    public static String diagnosticUrl(String url) {
        if (url == null || url.isBlank()) return "-";
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null) return uri.getScheme() == null ? url.trim() : uri.getScheme() + ":";
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
        } catch (URISyntaxException invalid) {
            return url.trim();
        }
    }
}
