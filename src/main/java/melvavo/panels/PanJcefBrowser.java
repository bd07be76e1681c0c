/*
 * Embeds a JCEF browser in a Swing panel. The CEF client is created on a background SwingWorker
 * while a loading label is shown. Once it is ready, fullscreen, download and file dialog handlers
 * are installed, the browser is created, and its UI goes into a CardLayout that can switch to an
 * "error" card when a load fails. Fullscreen requests arrive from key events, from the page's
 * native fullscreen change, and from an injected script that calls a message router; each of these
 * hands the new state to requestFullscreen. After disposeView the disposed flag makes late
 * callbacks and a still-running worker do nothing.
 */
package melvavo.panels;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.callback.CefFileDialogCallback;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefDownloadHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;

import melvavo.utils.BrowserNetworkDiagnostics;
import melvavo.utils.I18n;
import melvavo.utils.JcefRuntime;

public class PanJcefBrowser extends JPanel implements DisposableView {

    /**
     * Preferences key that holds the folder the user last saved a download into; getDownloadDir
     * reads it and saveDownloadDir writes it.
     */
    private static final String PREF_LAST_DOWNLOAD_DIR = "lastDownloadDir";
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(PanJcefBrowser.class);

    private CefClient client;
    private CefBrowser browser;
    private Component browserUi;
    private BrowserImageMenu imageMenu;
    private BrowserErrorPage networkErrorPanel;
    /**
     * Holds two cards: "browser" for the CEF UI component and "error" for a BrowserErrorPage,
     * which exists only while a network error is shown.
     */
    private final JPanel browserContent = new JPanel(new CardLayout());
    /**
     * URL of the load that produced the current error card, or null; forceReload loads it directly
     * instead of reloading the current page.
     */
    private String failedNetworkUrl;
    /**
     * Set once by disposeView; checked by the SwingWorker and by queued Swing tasks so they do not
     * touch a torn-down panel.
     */
    private boolean disposed;
    /**
     * Latest URL asked for; the worker reads it only when the client is ready, so a loadUrl call
     * made before the browser exists still decides the first page.
     */
    private String pendingUrl;
    /**
     * Read inside CEF handler callbacks as well as on the Swing thread, hence volatile.
     */
    private volatile boolean hostFullscreen;
    /**
     * Starts as a no-op so fullscreen requests that arrive before a handler is set are simply
     * dropped.
     */
    private Consumer<Boolean> fullscreenHandler = enabled -> { };
    private final FullscreenKeys fullscreenKeys = new FullscreenKeys();
    private CefMessageRouter fullscreenRouter;
    /**
     * True only while fullscreen was entered through the page's own Fullscreen API, so a native
     * exit is forwarded only when a native enter came before it.
     */
    private boolean nativeFullscreen;

    public void setFullscreenHandler(Consumer<Boolean> handler) {
        fullscreenHandler = handler;
    }

    /**
     * Stores the host state and mirrors it into the page global that the injected script checks
     * before handling Escape. When leaving fullscreen it also ends any fullscreen element the page
     * itself still holds. Both scripts do nothing until the browser exists.
     */
    public void setHostFullscreen(boolean enabled) {
        hostFullscreen = enabled;
        if (browser != null) browser.executeJavaScript("window.__veloboxHostFullscreen=" + enabled + ";", browser.getURL(), 0);
        if (!enabled && browser != null) browser.executeJavaScript("if(document.fullscreenElement) document.exitFullscreen().catch(function(){});", browser.getURL(), 0);
    }

    /**
     * Runs later on the Swing thread: it raises the window, then focuses the error card if one is
     * shown, otherwise the browser component and the native browser.
     */
    public void focusBrowser() {
        SwingUtilities.invokeLater(() -> {
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window != null) { window.toFront(); window.requestFocus(); }
            if (networkErrorPanel != null) { networkErrorPanel.requestFocusInWindow(); return; }
            if (browserUi != null) browserUi.requestFocusInWindow();
            if (browser != null) browser.setFocus(true);
        });
    }

    /**
     * Every fullscreen path ends here; the handler runs on the Swing thread and is skipped once
     * the view is disposed.
     */
    private void requestFullscreen(boolean enabled) {
        SwingUtilities.invokeLater(() -> { if (!disposed) fullscreenHandler.accept(enabled); });
    }

    /**
     * Must run after client is assigned and before the browser is created, as initBrowser does, so
     * the handlers and the router are in place for the first page.
     */
    private void installFullscreenHandlers() {
        client.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
            public boolean onKeyEvent(CefBrowser ignored, CefKeyboardHandler.CefKeyEvent event) {
                // Both key callbacks delegate to FullscreenKeys with the current host state; the
                // returned boolean tells CEF whether the event was consumed.
                return fullscreenKeys.handle(event.type, event.windows_key_code, hostFullscreen, PanJcefBrowser.this::requestFullscreen);
            }

            public boolean onPreKeyEvent(CefBrowser ignored, CefKeyboardHandler.CefKeyEvent event, org.cef.misc.BoolRef keep) {
                return fullscreenKeys.handle(event.type, event.windows_key_code, hostFullscreen, PanJcefBrowser.this::requestFullscreen);
            }
        });
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            // Enter is always forwarded. Exit is forwarded only if the native path entered, so an
            // exit unrelated to a native enter does not switch the host window.
            public void onFullscreenModeChange(CefBrowser ignored, boolean enabled) {
                if (enabled) {
                    nativeFullscreen = true;
                    requestFullscreen(true);
                }
                else if (nativeFullscreen) {
                    nativeFullscreen = false;
                    requestFullscreen(false);
                }
            }
        });
        // The two names become the JavaScript functions window.veloboxFullscreenQuery and its
        // cancel counterpart; FULLSCREEN_SCRIPT calls the query function.
        fullscreenRouter = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig("veloboxFullscreenQuery", "veloboxFullscreenCancel"));
        fullscreenRouter.addHandler(new org.cef.handler.CefMessageRouterHandlerAdapter() {
            public boolean onQuery(CefBrowser ignored, org.cef.browser.CefFrame frame, long id, String request, boolean persistent, CefQueryCallback callback) {
                // Returning false for any other request lets other router handlers receive it.
                if (!"toggle".equals(request) && !"exit".equals(request)) return false;
                // "toggle" inverts the current host state, so with hostFullscreen false it
                // requests true; "exit" always requests false. The query succeeds with an empty
                // result.
                requestFullscreen("toggle".equals(request) ? !hostFullscreen : false);
                callback.success("");
                return true;
            }
        }, true);
        client.addMessageRouter(fullscreenRouter);
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            public void onLoadStart(CefBrowser ignored, org.cef.browser.CefFrame frame, org.cef.network.CefRequest.TransitionType type) {
                // A new main-frame load while the error card is visible puts that card into its
                // loading state, for example after a retry.
                if (frame.isMain()) SwingUtilities.invokeLater(() -> { if (!disposed && networkErrorPanel != null) networkErrorPanel.setLoading(); });
            }
            public void onLoadError(CefBrowser ignored, org.cef.browser.CefFrame frame, ErrorCode code, String message, String url) {
                // BrowserNetworkDiagnostics decides, from the frame kind and the error code, which
                // failures are worth recording and showing.
                if (!BrowserNetworkDiagnostics.shouldReport(frame.isMain(), code)) return;
                BrowserNetworkDiagnostics.record(JcefRuntime.getBrowserNetworkErrorFile(), code, url);
                SwingUtilities.invokeLater(() -> { if (!disposed) showNetworkError(code, url); });
            }
            public void onLoadEnd(CefBrowser ignored, org.cef.browser.CefFrame frame, int status) {
                // Any HTTP status from 200 to 599 counts as a page that arrived, so a 404 page
                // also removes the error card. Status 0 or any value outside that range leaves it
                // in place.
                if (frame.isMain() && status >= 200 && status < 600) SwingUtilities.invokeLater(PanJcefBrowser.this::clearNetworkError);
                // Injected into every frame after each load, together with the current host state.
                // The script's own guard flag makes a second injection into the same document do
                // nothing.
                frame.executeJavaScript("window.__veloboxHostFullscreen=" + hostFullscreen + ";" + FULLSCREEN_SCRIPT, frame.getURL(), 0);
            }
        });
    }

    // Routes F11 and Escape from the page to the host window's fullscreen handling.
    private static final String FULLSCREEN_SCRIPT = """
        (() => {
            if (window.__veloboxFullscreenKeys) return;
            window.__veloboxFullscreenKeys = true;
            window.addEventListener('keydown', event => {
                if (event.key !== 'F11' && event.key !== 'Escape') return;
                if (event.key === 'Escape' && !window.__veloboxHostFullscreen) return;
                event.preventDefault(); event.stopImmediatePropagation();
                if (event.repeat) return;
                window.veloboxFullscreenQuery({request: event.key === 'F11' ? 'toggle' : 'exit'});
            }, true);
        })();
        """;

    /**
     * Returns right after starting initialization; the browser replaces the loading label later,
     * on the Swing thread.
     */
    public PanJcefBrowser(String startUrl) {
        setLayout(new BorderLayout());
        initBrowser(startUrl);
    }

    /**
     * Called on the Swing thread after a successful load. Resetting failedNetworkUrl returns
     * forceReload to a cache-bypassing reload.
     */
    private void clearNetworkError() {
        if (disposed || networkErrorPanel == null) return;
        browserContent.remove(networkErrorPanel);
        networkErrorPanel = null;
        failedNetworkUrl = null;
        ((CardLayout) browserContent.getLayout()).show(browserContent, "browser");
        revalidate();
        repaint();
    }

    /**
     * Any earlier error panel is removed first so only one "error" card exists. The three actions
     * retry the failed URL, open it externally, and open the network diagnostics file.
     */
    private void showNetworkError(CefLoadHandler.ErrorCode code, String url) {
        if (networkErrorPanel != null) browserContent.remove(networkErrorPanel);
        failedNetworkUrl = url;
        networkErrorPanel = new BrowserErrorPage(code, url, () -> { if (browser != null) browser.loadURL(url); },
            () -> openInExternalBrowser(url), () -> openFile(JcefRuntime.getBrowserNetworkErrorFile().toString()));
        browserContent.add(networkErrorPanel, "error");
        ((CardLayout) browserContent.getLayout()).show(browserContent, "error");
        networkErrorPanel.requestFocusInWindow();
        revalidate();
        repaint();
    }

    /**
     * Only the client is created off the Swing thread; everything that touches components happens
     * in done().
     */
    private void initBrowser(String startUrl) {
        pendingUrl = startUrl;

        add(new JLabel(I18n.text("Browser.loading"), SwingConstants.CENTER), BorderLayout.CENTER);

        new SwingWorker<CefClient, Void>() {

            @Override
            protected CefClient doInBackground() throws Exception {
                return JcefRuntime.createClient();
            }

            @Override
            protected void done() {
                try {
                    CefClient initializedClient = get();

                    // The view was disposed while the client was being created, so the new client
                    // is released at once and never attached.
                    if (disposed) {
                        initializedClient.dispose();
                        return;
                    }

                    // Order matters: client must be set before the install methods, which all call
                    // client, and the handlers must exist before createBrowser.
                    client = initializedClient;
                    installFullscreenHandlers();
                    installDownloadHandler();
                    installFileDialogHandler();
                    imageMenu = new BrowserImageMenu(PanJcefBrowser.this, client);

                    // pendingUrl is read here rather than captured earlier, so the most recent
                    // loadUrl call wins.
                    browser = client.createBrowser(pendingUrl, false, false);
                    browserUi = browser.getUIComponent();

                    // Drops the loading label before the card panel takes the center position.
                    removeAll();
                    browserContent.add(browserUi, "browser");
                    add(browserContent, BorderLayout.CENTER);

                } catch (Exception e) {
                    // Undoes any partial setup, for example when createBrowser throws after the
                    // image menu was created.
                    if (imageMenu != null) {
                        imageMenu.close();
                        imageMenu = null;
                    }

                    if (client != null) {
                        client.dispose();
                        client = null;
                    }

                    // Nothing is shown if the view was disposed while initialization failed.
                    if (disposed) return;

                    e.printStackTrace();

                    removeAll();
                    showBrowserError(pendingUrl);
                }

                revalidate();
                repaint();
            }
        }.execute();
    }

    /**
     * Shown instead of the browser when initialization fails; the user can open the start URL
     * externally or read the runtime log.
     */
    private void showBrowserError(String startUrl) {
        JPanel errorPanel = new JPanel();
        errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));

        // Builds an HTML label: newlines in the translated text become line breaks, and the log
        // path is escaped because it is placed inside HTML.
        JLabel message = new JLabel(
            "<html><center>" + I18n.text("Browser.initializationError.message").replace("\n", "<br>") +
                "<br><br>" + I18n.text("Browser.errorLog.label") + ":<br>" + escapeHtml(JcefRuntime.getLogFile().toString()) + "</center></html>",
            SwingConstants.CENTER
        );
        message.setAlignmentX(Component.CENTER_ALIGNMENT);

        JButton externalBrowserButton = new JButton(I18n.text("Browser.openExternal.button"));
        externalBrowserButton.addActionListener(_ -> openInExternalBrowser(startUrl));

        JButton logButton = new JButton(I18n.text("Browser.openLog.button"));
        logButton.addActionListener(_ -> openFile(JcefRuntime.getLogFile().toString()));

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(externalBrowserButton);
        buttonPanel.add(logButton);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        errorPanel.add(Box.createVerticalGlue());
        errorPanel.add(message);
        errorPanel.add(Box.createVerticalStrut(18));
        errorPanel.add(buttonPanel);
        errorPanel.add(Box.createVerticalGlue());

        add(errorPanel, BorderLayout.CENTER);
    }

    /**
     * Throwing into its own catch lets an unsupported desktop, a malformed URI and a failing
     * browse call share one error dialog.
     */
    private void openInExternalBrowser(String url) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException(I18n.text("Browser.unsupported"));
            }

            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();

            JOptionPane.showMessageDialog(
                this,
                I18n.text("Browser.openExternal.error.message") + ":\n" + e.getMessage(),
                I18n.text("Browser.openExternal.error.title"),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Does nothing before the browser exists. While an error card is shown it reloads the failed
     * URL and shows the loading state; otherwise it reloads the current page without the cache.
     */
    public void forceReload() {
        if (browser == null) {
            return;
        }

        if (failedNetworkUrl != null) {
            if (networkErrorPanel != null) networkErrorPanel.setLoading();
            browser.loadURL(failedNetworkUrl);
        } else {
            browser.reloadIgnoreCache();
        }
    }

    /**
     * CEF starts a download only after callback.Continue is called. Here that happens later, on
     * the Swing thread, once the user picks a target; if the user cancels, Continue is never
     * called.
     */
    private void installDownloadHandler() {
        client.addDownloadHandler(new CefDownloadHandlerAdapter() {

            @Override
            public boolean onBeforeDownload(
                CefBrowser browser,
                CefDownloadItem downloadItem,
                String suggestedName,
                CefBeforeDownloadCallback callback
            ) {
                try {
                    String filename = suggestedName;

                    // A null or blank name from CEF falls back to "download" before it is cleaned.
                    if (filename == null || filename.isBlank()) {
                        filename = "download";
                    }

                    filename = sanitizeFilename(filename);

                    Path downloadDir = getDownloadDir();
                    // Creating the folder beforehand lets the chooser open inside it even when it
                    // is the default Downloads folder and does not exist yet.
                    Files.createDirectories(downloadDir);

                    String finalFilename = filename;

                    SwingUtilities.invokeLater(() -> {
                        try {
                            JFileChooser chooser = new JFileChooser(downloadDir.toFile());
                            chooser.setDialogTitle(I18n.text("File.saveAs"));
                            chooser.setSelectedFile(downloadDir.resolve(finalFilename).toFile());

                            int result = chooser.showSaveDialog(PanJcefBrowser.this);

                            if (result != JFileChooser.APPROVE_OPTION) {
                                System.out.println("Download vom Benutzer abgebrochen");
                                return;
                            }

                            File selectedFile = chooser.getSelectedFile();

                            if (selectedFile == null) {
                                System.out.println("Download abgebrochen: keine Datei gewählt");
                                return;
                            }

                            // Normalizing the chosen path gives the overwrite check, the stored
                            // folder and the path passed to CEF the same absolute form.
                            Path targetFile = selectedFile.toPath().toAbsolutePath().normalize();
                            Path parentDir = targetFile.getParent();

                            if (parentDir != null) {
                                Files.createDirectories(parentDir);
                            }

                            if (Files.exists(targetFile)) {
                                int overwrite = JOptionPane.showConfirmDialog(
                                    PanJcefBrowser.this,
                                    I18n.text("File.overwrite.message", targetFile),
                                    I18n.text("File.overwrite.title"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE
                                );

                                if (overwrite != JOptionPane.YES_OPTION) {
                                    System.out.println("Download abgebrochen: Datei nicht überschrieben");
                                    return;
                                }
                            }

                            // The folder is remembered only after the user has confirmed, so a
                            // cancelled save leaves the stored folder unchanged.
                            if (parentDir != null) {
                                saveDownloadDir(parentDir);
                            }

                            // The false argument means CEF shows no save dialog of its own, since
                            // the Swing chooser already asked.
                            callback.Continue(targetFile.toAbsolutePath().toString(), false);
                            System.out.println("Download gestartet: " + targetFile.toAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();

                            JOptionPane.showMessageDialog(
                                PanJcefBrowser.this,
                                I18n.text("Download.startError", e.getMessage()),
                                I18n.text("Download.error.title"),
                                JOptionPane.ERROR_MESSAGE
                            );
                        }
                    });

                    // True tells CEF that this handler takes care of the download; Continue
                    // follows asynchronously.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();

                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        PanJcefBrowser.this,
                        I18n.text("Download.startError", e.getMessage()),
                        I18n.text("Download.error.title"),
                        JOptionPane.ERROR_MESSAGE
                    ));

                    // Reached only if preparing the name or folder fails; the error is shown later
                    // on the Swing thread.
                    return false;
                }
            }

            @Override
            public void onDownloadUpdated(
                CefBrowser browser,
                CefDownloadItem downloadItem,
                CefDownloadItemCallback callback
            ) {
                // This callback can fire several times per download; only the completed state
                // offers to open the file.
                if (downloadItem.isComplete()) {
                    String fullPath = downloadItem.getFullPath();

                    System.out.println("Download fertig: " + fullPath);

                    SwingUtilities.invokeLater(() -> {
                        int result = JOptionPane.showConfirmDialog(
                            PanJcefBrowser.this,
                            I18n.text("Download.finished.message", fullPath),
                            I18n.text("Download.finished.title"),
                            JOptionPane.YES_NO_OPTION
                        );

                        if (result == JOptionPane.YES_OPTION) {
                            openFile(fullPath);
                        }
                    });
                }

                if (downloadItem.isCanceled()) {
                    System.out.println("Download abgebrochen");
                }
            }
        });
    }

    /**
     * Replaces CEF's file dialog with a JFileChooser. On each path through the queued task the
     * callback gets exactly one Continue or Cancel.
     */
    private void installFileDialogHandler() {
        client.addDialogHandler(new CefDialogHandler() {
            @Override
            public boolean onFileDialog(
                CefBrowser browser,
                FileDialogMode mode,
                String title,
                String defaultFilePath,
                Vector<String> acceptFilters,
                Vector<String> acceptExtensions,
                Vector<String> acceptDescriptions,
                CefFileDialogCallback callback
            ) {
                SwingUtilities.invokeLater(() -> {
                    try {
                        JFileChooser chooser = createUploadFileChooser(
                            mode,
                            title,
                            defaultFilePath,
                            mergeAcceptFilters(acceptFilters, acceptExtensions)
                        );

                        int result;

                        // Save mode gets a save dialog; open, open-multiple and folder modes use
                        // an open dialog.
                        if (mode == FileDialogMode.FILE_DIALOG_SAVE) {
                            result = chooser.showSaveDialog(PanJcefBrowser.this);
                        } else {
                            result = chooser.showOpenDialog(PanJcefBrowser.this);
                        }

                        if (result != JFileChooser.APPROVE_OPTION) {
                            callback.Cancel();
                            return;
                        }

                        Vector<String> selectedFiles = new Vector<>();

                        // Only multi-select mode reads getSelectedFiles; the other modes take the
                        // single selected file, and null entries are skipped.
                        if (mode == FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE) {
                            File[] files = chooser.getSelectedFiles();

                            if (files != null) {
                                for (File file : files) {
                                    if (file != null) {
                                        selectedFiles.add(file.getAbsolutePath());
                                    }
                                }
                            }
                        } else {
                            File file = chooser.getSelectedFile();

                            if (file != null) {
                                selectedFiles.add(file.getAbsolutePath());
                            }
                        }

                        // An approved dialog with nothing selected is reported to CEF as a cancel.
                        if (selectedFiles.isEmpty()) {
                            callback.Cancel();
                            return;
                        }

                        callback.Continue(selectedFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.Cancel();

                        JOptionPane.showMessageDialog(
                            PanJcefBrowser.this,
                            I18n.text("File.dialogError", e.getMessage()),
                            I18n.text("File.select"),
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                });

                // Returning true claims the dialog at once, before the user has chosen anything.
                return true;
            }
        });
    }

    /**
     * Filters come before extensions and null lists are skipped; duplicates are not removed here.
     */
    private Vector<String> mergeAcceptFilters(Vector<String> acceptFilters, Vector<String> acceptExtensions) {
        Vector<String> mergedFilters = new Vector<>();

        if (acceptFilters != null) mergedFilters.addAll(acceptFilters);

        if (acceptExtensions != null) mergedFilters.addAll(acceptExtensions);

        return mergedFilters;
    }

    /**
     * Chooses the start folder: an existing directory is opened as-is; any other path with a
     * parent opens that parent with the path preselected, even if it does not exist; otherwise the
     * upload folder is used.
     */
    private JFileChooser createUploadFileChooser(
        CefDialogHandler.FileDialogMode mode,
        String title,
        String defaultFilePath,
        Vector<String> acceptFilters
    ) {
        File initialFile = determineInitialUploadFile(defaultFilePath);
        JFileChooser chooser;

        if (initialFile != null && initialFile.isDirectory()) {
            chooser = new JFileChooser(initialFile);
        } else if (initialFile != null && initialFile.getParentFile() != null) {
            chooser = new JFileChooser(initialFile.getParentFile());
            chooser.setSelectedFile(initialFile);
        } else {
            chooser = new JFileChooser(getUploadDir().toFile());
        }

        chooser.setDialogTitle(title != null && !title.isBlank() ? title : I18n.text("File.select"));
        // A folder upload returns a folder; every other mode returns only files.
        chooser.setFileSelectionMode(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_FOLDER
            ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        // Multiple selection is enabled only in open-multiple mode.
        chooser.setMultiSelectionEnabled(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE);
        installUploadFileFilters(chooser, acceptFilters);

        return chooser;
    }

    /**
     * Returns null for a blank path or one the file system cannot parse, which sends the chooser
     * to the upload folder.
     */
    private File determineInitialUploadFile(String defaultFilePath) {
        if (defaultFilePath == null || defaultFilePath.isBlank()) return null;

        try {
            return Paths.get(defaultFilePath).toFile();
        } catch (Exception _) {
            return null;
        }
    }

    /**
     * Uses the download folder only if it exists as a directory, otherwise the home folder, or "."
     * if that property is missing.
     */
    private Path getUploadDir() {
        Path downloadDir = getDownloadDir();

        if (Files.isDirectory(downloadDir)) {
            return downloadDir;
        }

        return Paths.get(System.getProperty("user.home", "."));
    }

    private void installUploadFileFilters(JFileChooser chooser, Vector<String> acceptFilters) {
        if (acceptFilters == null || acceptFilters.isEmpty()) {
            return;
        }

        for (String acceptFilter : acceptFilters) {
            List<String> extensions = extractExtensions(acceptFilter);

            if (extensions.isEmpty()) {
                continue;
            }

            // For extensions png and jpg the description is "*.png, *.jpg".
            String description = String.join(", ", extensions.stream()
                .map(extension -> "*." + extension)
                .toList());

            chooser.addChoosableFileFilter(new FileNameExtensionFilter(description, extensions.toArray(String[]::new)));
        }
    }

    /**
     * Splits on ";" or ",", keeps only trimmed tokens that begin with a dot, and drops the dot.
     * For example " .png, image/png ,.png" gives just ["png"].
     */
    private List<String> extractExtensions(String acceptFilter) {
        if (acceptFilter == null || acceptFilter.isBlank()) {
            return List.of();
        }

        return Arrays.stream(acceptFilter.split("[;,]"))
            .map(String::trim)
            .filter(value -> value.startsWith("."))
            .map(value -> value.substring(1))
            .filter(value -> !value.isBlank())
            .distinct()
            .toList();
    }

    /**
     * The stored folder is used only while it is still a directory; a missing, unreadable or
     * malformed stored value falls back to Downloads under the user's home folder, which may not
     * exist.
     */
    private Path getDownloadDir() {
        String home = System.getProperty("user.home", ".");
        Path defaultDir = Paths.get(home, "Downloads");

        // An empty default means no folder has been stored yet.
        String savedDir = PREFERENCES.get(PREF_LAST_DOWNLOAD_DIR, "");

        if (!savedDir.isBlank()) {
            try {
                Path path = Paths.get(savedDir).toAbsolutePath().normalize();

                if (!Files.isDirectory(path)) {
                    return defaultDir;
                }

                return path;
            } catch (Exception e) {
                System.err.println("Gespeicherter Downloadpfad ist ungültig: " + savedDir);
                return defaultDir;
            }
        }

        return defaultDir;
    }

    /**
     * flush writes the preference immediately; any failure is only logged, and the download still
     * goes ahead.
     */
    private void saveDownloadDir(Path directory) {
        if (directory == null) return;

        try {
            PREFERENCES.put(PREF_LAST_DOWNLOAD_DIR, directory.toAbsolutePath().normalize().toString());
            PREFERENCES.flush();
        } catch (Exception e) {
            System.err.println("Downloadpfad konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /**
     * Replaces characters reserved in Windows file names, then trims the result. For example
     * "a/b:c?.txt" becomes "a_b_c_.txt", and a name that is blank after trimming becomes
     * "download".
     */
    private String sanitizeFilename(String filename) {
        String safe = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

        if (safe.isBlank()) {
            return "download";
        }

        return safe;
    }

    /**
     * Silently ignores a blank path, warns if the file is missing, and otherwise asks the desktop
     * to open it; any exception ends in an error dialog.
     */
    private void openFile(String fullPath) {
        try {
            if (fullPath == null || fullPath.isBlank()) return;

            File file = new File(fullPath);

            if (!file.exists()) {
                JOptionPane.showMessageDialog(
                    this,
                    I18n.text("File.notFound", fullPath),
                    I18n.text("File.open"),
                    JOptionPane.WARNING_MESSAGE
                );
                return;
            }

            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file);
            } else {
                JOptionPane.showMessageDialog(
                    this,
                    I18n.text("File.autoOpenUnsupported", fullPath),
                    I18n.text("File.saved"),
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();

            JOptionPane.showMessageDialog(
                this,
                I18n.text("File.openError", e.getMessage()),
                I18n.text("File.open"),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Before the browser exists, only pendingUrl is updated, and initBrowser loads it once the
     * browser is created.
     */
    public void loadUrl(String url) {
        pendingUrl = url;

        if (browser != null) {
            browser.loadURL(url);
        }
    }

    /**
     * disposed is set first so queued Swing tasks and a still-running worker stop touching the
     * panel. Then the image menu, the browser component, the browser (force-closed), the client
     * and the router are released in turn.
     */
    @Override
    public void disposeView() {
        disposed = true;

        if (imageMenu != null) {
            imageMenu.close();
            imageMenu = null;
        }

        if (browserUi != null) {
            browserContent.remove(browserUi);
        }

        if (browser != null) {
            browser.close(true);
            browser = null;
        }

        if (client != null) {
            client.dispose();
            client = null;
        }

        browserUi = null;
        if (fullscreenRouter != null) { fullscreenRouter.dispose(); fullscreenRouter = null; }
    }

    private String escapeHtml(String value) {
        if (value == null) return "";

        // "&" is replaced first so the entities added for "<" and ">" are not escaped again.
        // Example: "a<b&c" becomes "a&lt;b&amp;c".
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }
}
