package melvavo.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Deletes Chromium's cache or the sites' stored data. The request is recorded while the program
 * runs and carried out at the next start, before Chromium holds the files.
 */
public final class BrowserDataManager {
    static final List<String> CACHE = List.of("Cache", "Code Cache", "GPUCache", "GrShaderCache", "ShaderCache",
            "DawnGraphiteCache", "DawnWebGPUCache", "GraphiteDawnCache");
    static final List<String> SITE_DATA = List.of("Local Storage", "Session Storage", "IndexedDB",
            "Cookies", "Cookies-journal");

    private BrowserDataManager() {
    }

    public static void requestCacheDeletion() throws IOException {
        request("delete-browser-cache");
    }

    public static void requestLocalStorageDeletion() throws IOException {
        request("delete-site-data");
    }

    /** Runs at start, before Chromium: deletes what was requested, then clears the request. */
    public static void deleteRequestedData() throws IOException {
        deleteIfRequested("delete-browser-cache", CACHE);
        deleteIfRequested("delete-site-data", SITE_DATA);
    }

    private static void request(String name) throws IOException {
        Files.createDirectories(JcefRuntime.dataDir());
        Files.writeString(JcefRuntime.dataDir().resolve(name), "requested");
    }

    private static void deleteIfRequested(String name, List<String> entries) throws IOException {
        Path request = JcefRuntime.dataDir().resolve(name);
        if (!Files.exists(request)) return;
        Path browser = JcefRuntime.browserDataDir();
        if (Files.isDirectory(browser)) {
            // The entries lie in the cache folder itself or in a profile folder below it.
            List<Path> matches;
            try (Stream<Path> found = Files.walk(browser, 2)) {
                matches = found.filter(path -> entries.contains(path.getFileName().toString())).toList();
            }
            for (Path match : matches) deleteTree(match);
        }
        Files.delete(request);
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> tree = Files.walk(root)) {
            for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
