package melvavo.utils;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.cef.CefClient;

public final class JcefRuntime {
    private JcefRuntime() {
    }

    /** The program's data folder. */
    static Path dataDir() {
        return Path.of(System.getProperty("user.home"), ".melvavo");
    }

    public static void preloadAsync(Consumer<Throwable> onFailure) {
    }

    public static CefClient createClient() {
        throw new UnsupportedOperationException("Embedded browser: issue 4");
    }

    public static void shutdown() {
    }

    public static Path getLogDir() {
        return dataDir().resolve("logs");
    }

    public static Path getLogFile() {
        return getLogDir().resolve("chromium.log");
    }

    public static Path getBrowserNetworkErrorFile() {
        return getLogDir().resolve("browser-network-errors.log");
    }
}
