package melvavo.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.handler.CefLifeSpanHandlerAdapter;

import me.friwi.jcefmaven.CefAppBuilder;

/**
 * The embedded Chromium (JCEF through jcefmaven). Its natives come from the classpath and are
 * unpacked into the program's data folder, where Chromium also keeps its cache and logs.
 */
public final class JcefRuntime {
    private static CompletableFuture<CefApp> app;

    private JcefRuntime() {
    }

    /** The program's data folder. */
    static Path dataDir() {
        return Path.of(System.getProperty("user.home"), ".melvavo");
    }

    /** Chromium's cache and profile: the sites' stored data and the browser cache. */
    static Path browserDataDir() {
        return dataDir().resolve("browser");
    }

    /** Prepares Chromium in the background; a failure reaches onFailure. */
    public static void preloadAsync(Consumer<Throwable> onFailure) {
        start().whenComplete((ready, failure) -> {
            if (failure != null) {
                failure.printStackTrace();
                onFailure.accept(failure);
            }
        });
    }

    /** Waits until Chromium is ready and returns a new client; its owner disposes it. */
    public static CefClient createClient() throws Exception {
        CefClient client = start().get().createClient();
        // Without a life span handler Chromium hangs when it shuts down.
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
        });
        return client;
    }

    public static synchronized void shutdown() {
        if (app != null && app.isDone() && !app.isCompletedExceptionally()) {
            app.join().dispose();
        }
    }

    public static Path getLogDir() {
        return dataDir().resolve("logs");
    }

    /** Chromium's own log. */
    public static Path getLogFile() {
        return getLogDir().resolve("chromium.log");
    }

    public static Path getBrowserNetworkErrorFile() {
        return getLogDir().resolve("browser-network-errors.log");
    }

    private static synchronized CompletableFuture<CefApp> start() {
        if (app == null) {
            app = new CompletableFuture<>();
            Thread thread = new Thread(() -> {
                try {
                    app.complete(build());
                } catch (Throwable failure) {
                    app.completeExceptionally(failure);
                }
            }, "chromium-startup");
            thread.setDaemon(true);
            thread.start();
        }
        return app;
    }

    private static CefApp build() throws Exception {
        Files.createDirectories(getLogDir());
        CefAppBuilder builder = new CefAppBuilder();
        builder.setInstallDir(dataDir().resolve("jcef").toFile());
        CefSettings settings = builder.getCefSettings();
        settings.windowless_rendering_enabled = false;
        settings.root_cache_path = browserDataDir().toString();
        settings.cache_path = browserDataDir().toString();
        settings.log_file = getLogFile().toString();
        return builder.build();
    }
}
