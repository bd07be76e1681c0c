package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.cef.handler.CefLoadHandler.ErrorCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvavo.panels.BrowserTabs;
import melvavo.panels.DisposableView;

/** The rules the embedded browser rests on; Chromium itself is not started. */
class BrowserRulesTest {

    @Test
    void onlyMainFrameErrorsOtherThanAbortsAreReported() {
        assertTrue(BrowserNetworkDiagnostics.shouldReport(true, ErrorCode.ERR_NAME_NOT_RESOLVED));
        assertFalse(BrowserNetworkDiagnostics.shouldReport(true, ErrorCode.ERR_ABORTED));
        assertFalse(BrowserNetworkDiagnostics.shouldReport(false, ErrorCode.ERR_CONNECTION_REFUSED));
    }

    @Test
    void errorsAreLoggedWithTheShownAddress(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("logs/network.log");
        BrowserNetworkDiagnostics.record(log, ErrorCode.ERR_CONNECTION_REFUSED, "http://admin:secret@10.1.2.3:8080/setup?token=42#top");
        BrowserNetworkDiagnostics.record(log, ErrorCode.ERR_TIMED_OUT, "https://portal.vendor.example/login.tcl");
        List<String> lines = Files.readAllLines(log);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\S+ ERR_CONNECTION_REFUSED http://10.1.2.3:8080/setup"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" ERR_TIMED_OUT https://portal.vendor.example/login.tcl"), lines.get(1));
        assertEquals("-", BrowserNetworkDiagnostics.diagnosticUrl(null));
        assertEquals("data:", BrowserNetworkDiagnostics.diagnosticUrl("data:text/html;base64,PGgxPg=="));
    }

    @Test
    void deletionRemovesExactlyWhatWasRequested() throws Exception {
        Path browser = JcefRuntime.browserDataDir();
        List<String> cache = List.of("Default/Cache/Cache_Data/f_1", "Default/Code Cache/js/index", "Default/GPUCache/data_0",
                "GrShaderCache/data_1", "ShaderCache/data_1");
        List<String> siteData = List.of("Default/Local Storage/leveldb/LOG", "Default/Session Storage/LOG",
                "Default/IndexedDB/http_10.1.2.3_0.indexeddb.leveldb/LOG", "Default/Cookies", "Default/Cookies-journal");
        List<String> kept = List.of("Default/Preferences", "Default/History", "Local State");
        for (String file : concat(cache, siteData, kept)) {
            Files.createDirectories(browser.resolve(file).getParent());
            Files.writeString(browser.resolve(file), "x");
        }

        BrowserDataManager.deleteRequestedData();
        assertTrue(concat(cache, siteData, kept).stream().allMatch(file -> Files.exists(browser.resolve(file))));

        BrowserDataManager.requestCacheDeletion();
        BrowserDataManager.deleteRequestedData();
        assertTrue(cache.stream().noneMatch(file -> Files.exists(browser.resolve(file))));
        assertFalse(Files.exists(browser.resolve("Default/Cache")));
        assertTrue(concat(siteData, kept).stream().allMatch(file -> Files.exists(browser.resolve(file))));

        BrowserDataManager.requestLocalStorageDeletion();
        BrowserDataManager.deleteRequestedData();
        assertTrue(siteData.stream().noneMatch(file -> Files.exists(browser.resolve(file))));
        assertTrue(kept.stream().allMatch(file -> Files.exists(browser.resolve(file))));

        // The requests were cleared: the next start deletes nothing.
        Files.createDirectories(browser.resolve("Default/Cache"));
        BrowserDataManager.deleteRequestedData();
        assertTrue(Files.exists(browser.resolve("Default/Cache")));
    }

    @SafeVarargs
    private static List<String> concat(List<String>... lists) {
        return java.util.Arrays.stream(lists).flatMap(List::stream).toList();
    }

    static final class Page extends JPanel implements DisposableView {
        boolean disposed;

        @Override
        public void disposeView() {
            disposed = true;
        }
    }

    @Test
    void anOpenPageIsReloadedInItsTabAndClosingTheTabDisposesIt() {
        BrowserTabs tabs = new BrowserTabs(new JPanel());
        List<JComponent> reloaded = new ArrayList<>();
        tabs.openPage("Velobox7", "http://10.0.0.7/", Page::new, reloaded::add);
        tabs.openPage("Smartcube8", "http://10.0.0.8/", Page::new, reloaded::add);
        tabs.openPage("Velobox7", "http://10.0.0.7/", () -> { throw new AssertionError("second tab"); }, reloaded::add);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedIndex());
        Page page = (Page) tabs.getComponentAt(1);
        assertEquals(List.of(page), reloaded);

        ((JButton) ((JComponent) tabs.getTabComponentAt(1)).getComponent(1)).doClick();
        assertEquals(2, tabs.getTabCount());
        assertEquals("Smartcube8", tabs.getTitleAt(1));
        assertTrue(page.disposed);
    }

    @Test
    void offlineHelpPageIsBundledInALoadableForm() {
        String url = OfflineHelpPage.url();
        assertTrue(url.startsWith("data:text/html;charset=utf-8;base64,"));
        String page = new String(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)), StandardCharsets.UTF_8);
        assertTrue(page.contains("<h1>melvavo") && page.contains("not found"), page);
    }
}
