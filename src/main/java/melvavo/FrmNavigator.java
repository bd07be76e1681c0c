/*
 * Runs the main window of a desktop tool that finds devices on the local network, lists them on a
 * dashboard and opens their web pages in embedded browser tabs. The constructor builds the menus
 * and panels, restores the saved window size and starts a quick discovery scan. startScan runs a
 * DiscoverySession in a SwingWorker, and each changed partial or final device list goes through
 * displayDevices, which starts the reachability and demo checks. If no device is found or none
 * answers, diagnoseDiscovery builds help text; on Windows a background network inspection adds to
 * it. The worker fields, scanRunning and discoveryGeneration are shared by these steps, and stale
 * workers drop their output by comparing themselves with the current field or generation.
 */
package melvavo;

import de.velometrik.laf.VelometrikLaf;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import melvavo.dialogs.DlgAbout;
import melvavo.dialogs.DlgChangelog;
import melvavo.dialogs.DlgNetworkstatus;
import melvavo.dialogs.DlgWindowsNetworkBridge;
import melvavo.panels.BrowserFullscreen;
import melvavo.panels.BrowserTabs;
import melvavo.panels.DashboardPanel;
import melvavo.panels.PanJcefBrowser;
import melvavo.styles.LanguageMenu;
import melvavo.utils.BrowserDataManager;
import melvavo.utils.DeviceCompatibility;
import melvavo.utils.DeviceInfo;
import melvavo.utils.DeviceUrls;
import melvavo.utils.DiscoverySession;
import melvavo.utils.I18n;
import melvavo.utils.JcefRuntime;
import melvavo.utils.NetworkReachability;
import melvavo.utils.OfflineHelpPage;
import melvavo.utils.RestartManager;
import melvavo.utils.SSDPClient;
import melvavo.utils.WindowsDiscoveryDiagnostics;
import melvavo.utils.WindowsNetworkBridgeManager;
import melvavo.utils.WindowsNetworkBridgeStatus;

public class FrmNavigator extends JFrame {
    /**
     * Keys in the package-level preference node, not the "window" child node. ASKED records that
     * the question was answered once and ALLOWED holds the answer.
     */
    private static final String WINDOWS_NETWORK_PERMISSION_ASKED = "windowsNetworkPermissionAsked";
    private static final String WINDOWS_NETWORK_PERMISSION_ALLOWED = "windowsNetworkPermissionAllowed";

    /**
     * Set by startScan and cleared only in the scan worker's done block. While it is true a second
     * scan is refused and checkDemoAvailability does nothing.
     */
    private boolean scanRunning = false;
    /**
     * Keeps the last started discovery worker even after it finishes, so code that cancels it also
     * checks scanRunning.
     */
    private SwingWorker<SSDPClient.ScanResult, Integer> scanWorker;
    private SwingWorker<?, ?> diagnosticsWorker;
    /**
     * Raised by every startScan. Partial-result callbacks and the diagnostics worker capture the
     * value and discard their output once a newer scan has raised it.
     */
    private long discoveryGeneration;
    /**
     * True for NETWORK scans. It also decides whether reachability retries use discoveryDeadline
     * or their own 12 s limit.
     */
    private boolean extendedDiscovery;
    /**
     * Set when the bridge dialog changed the network while a scan was still running. The scan's
     * done block then queues a NETWORK scan and clears the flag.
     */
    private boolean pendingExtendedScan;
    /**
     * Final result of the latest finished scan. After a failure it is an empty result with -1
     * targets and one interface error. diagnoseDiscovery reads it.
     */
    private SSDPClient.ScanResult lastScan;
    /**
     * A System.nanoTime value 15 s or 60 s after the scan started, depending on the scan type.
     */
    private long discoveryDeadline;
    /**
     * Sorted fingerprints of the device list last shown for the current scan. startScan empties
     * it, so the first partial result of each scan is always drawn.
     */
    private List<String> shownDevices = List.of();
    /**
     * The current reachability worker; its process and done compare themselves with this field to
     * ignore work from a replaced worker.
     */
    private SwingWorker<Void, DeviceReachabilityUpdate> reachabilityWorker;
    private JCheckBoxMenuItem windowsNetworkPermissionMenuItem;
    private JCheckBoxMenuItem developerModeMenuItem;
    private Timer demoTimer;
    private SwingWorker<Void, DemoAvailabilityUpdate> demoWorker;
    private DashboardPanel dashboard;
    private BrowserTabs browserTabs;
    private BrowserFullscreen browserFullscreen;
    /**
     * Last size seen in the NORMAL state outside browser fullscreen. This is what gets saved, so a
     * maximized window reopens with its unmaximized size.
     */
    private Dimension normalWindowSize;
    private boolean windowMaximized;
    private JButton btnManual;
    private JButton btnScan;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu mnExtras;
    private javax.swing.JMenu mnFile;
    private javax.swing.JMenu mnHelp;
    private JLabel statusLabel;

    /**
     * One device's demo check result, carried from the demo worker's background thread to process
     * on the event thread.
     */
    private record DemoAvailabilityUpdate(DeviceInfo device, boolean available) {}

    /**
     * NETWORK means an extended 60 s discovery whose deadline also bounds reachability retries;
     * DISCOVERY means a quick 15 s search.
     */
    private enum ScanType {
        NETWORK, DISCOVERY
    }

    public FrmNavigator() {
        // Must run first: dashboard, browserFullscreen, mnExtras and the buttons it creates are
        // used by every later step and listener.
        initComponents();
        setMinimumSize(new Dimension(1000,680));
        // Restoring the size before centering makes setLocationRelativeTo center the restored
        // size.
        restoreWindowSize();
        setLocationRelativeTo(null);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Records the size only in the NORMAL state, outside fullscreen and while showing,
                // so maximized or fullscreen sizes never replace the stored normal size.
                if (!browserFullscreen.isActive()
                        && getExtendedState() == JFrame.NORMAL
                        && isShowing()) {
                    normalWindowSize = getSize();
                }
            }
        });
        addWindowStateListener(e -> {
            // Events that include ICONIFIED are ignored. A maximized window that is minimized
            // (MAXIMIZED_BOTH|ICONIFIED) keeps windowMaximized true, and restoring it to
            // MAXIMIZED_BOTH sets true again.
            if (!browserFullscreen.isActive()
                    && (e.getNewState() & JFrame.ICONIFIED) == 0) {
                windowMaximized = (e.getNewState() & JFrame.MAXIMIZED_BOTH) != 0;
            }
        });
        // The windowClosing listener below runs before the exit, so all cleanup there has to
        // finish synchronously.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // demoTimer is created by initializeDeveloperModeMenu, which the constructor
                // calls, so it is set before the window can be closed.
                demoTimer.stop();
                if (demoWorker != null) demoWorker.cancel(true);
                browserFullscreen.exit();
                saveWindowSize();
                browserTabs.disposePages();

                if (scanWorker != null) {
                    scanWorker.cancel(true);
                }

                if (reachabilityWorker != null) {
                    reachabilityWorker.cancel(true);
                }

                if (diagnosticsWorker != null) {
                    diagnosticsWorker.cancel(true);
                }
            }
        });

        // These steps append to or insert into mnExtras after initComponents has filled it. The
        // theme items and the developer-mode item go at the end, while the Windows items are
        // inserted at fixed positions 2 and 3, right after the network scan and network status
        // entries.
        initializeThemeMenu();
        initializeDeveloperModeMenu();
        if (Main.isWindows()) {
            initializeWindowsBridgeFeatures();
        }

        // The first scan is the quick DISCOVERY kind.
        startScan(ScanType.DISCOVERY);
    }

    /**
     * The checkbox starts from the "developerMode" value in the window node. The 5000 ms timer
     * repeats the demo check only while applyDeveloperMode keeps it running.
     */
    private void initializeDeveloperModeMenu() {
        developerModeMenuItem = new JCheckBoxMenuItem(I18n.text("Menu.developerMode"),
                windowPreferences().getBoolean("developerMode", false));
        demoTimer = new Timer(5000, e -> checkDemoAvailability());
        developerModeMenuItem.addActionListener(e -> {
            windowPreferences().putBoolean("developerMode", developerModeMenuItem.isSelected());
            applyDeveloperMode();
        });
        mnExtras.add(developerModeMenuItem);
        // Applies the stored state once at startup, so a saved true starts the timer and the first
        // check right away.
        applyDeveloperMode();
    }

    private void applyDeveloperMode() {
        // Any running demo check is cancelled and dropped so its results cannot land after the
        // mode changes; process also checks demoWorker != this.
        if (demoWorker != null) demoWorker.cancel(true);
        demoWorker = null;
        boolean enabled = developerModeMenuItem.isSelected();
        dashboard.setDeveloperMode(enabled);
        if (enabled) {
            demoTimer.start();
            checkDemoAvailability();
        } else {
            demoTimer.stop();
        }
    }

    private void checkDemoAvailability() {
        // Skipped while the mode is off, while a scan runs, or while the previous check is still
        // busy. With the timer firing every 5 s and a check that can take longer, this keeps
        // checks from overlapping.
        if (!developerModeMenuItem.isSelected() || scanRunning
                || demoWorker != null && !demoWorker.isDone()) return;
        // Works on a snapshot of the devices visible at this moment; later list changes need a new
        // check.
        List<DeviceInfo> devices = dashboard.visibleDevices();
        if (devices.isEmpty()) return;
        demoWorker = new SwingWorker<>() {
            @Override protected Void doInBackground() {
                // Devices are probed one after another, and each result is published on its own so
                // the dashboard updates as each device answers.
                for (DeviceInfo device : devices) {
                    if (isCancelled()) break;
                    publish(new DemoAvailabilityUpdate(device, NetworkReachability.checkDemo(device).isReachable()));
                }
                return null;
            }

            @Override protected void process(List<DemoAvailabilityUpdate> updates) {
                // Drops results from a cancelled or replaced worker, and results that arrive after
                // developer mode was switched off between publish and process.
                if (isCancelled() || demoWorker != this || !developerModeMenuItem.isSelected()) return;
                for (DemoAvailabilityUpdate update : updates) {
                    dashboard.updateDemoAvailability(update.device(), update.available());
                }
            }
        };
        demoWorker.execute();
    }

    private void openDemoInBrowser(DeviceInfo device) {
        if (!developerModeMenuItem.isSelected()) return;
        try {
            // The title comes from the first of title, host name and IP that is not blank, with a
            // fixed fallback name, plus a demo suffix.
            String title = firstNonBlank(device.getTitle(), device.getHostName(), device.getIp(), "Velobox")
                    + " – Demo";
            openUrlInTab(title, DeviceUrls.demo(device));
        } catch (IllegalArgumentException exception) {
            JOptionPane.showMessageDialog(this, I18n.text("Device.url.error.message"),
                    I18n.text("Common.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void initializeThemeMenu() {
        JCheckBoxMenuItem darkMode = new JCheckBoxMenuItem(I18n.text("Theme.darkMode"),
                VelometrikLaf.isDarkMode());
        darkMode.addActionListener(e -> {
            boolean requested = darkMode.isSelected();
            // If the look and feel refuses the change, the checkbox is set back to the real
            // current mode and nothing is saved.
            if (!VelometrikLaf.setDarkMode(requested)) {
                darkMode.setSelected(VelometrikLaf.isDarkMode());
                return;
            }
            // Stored in the shared "window" node and flushed at once. A failed flush is only
            // printed, and the theme change stays in effect.
            Preferences preferences = windowPreferences();
            preferences.putBoolean("darkMode", requested);
            try { preferences.flush(); }
            catch (BackingStoreException exception) {
                System.err.println("Could not save theme: " + exception.getMessage());
            }
        });
        mnExtras.addSeparator();
        mnExtras.add(darkMode);
    }

    private Preferences windowPreferences() {
        // One node for window size, maximized state, dark mode and developer mode; the Windows
        // permission keys live in its parent node.
        return Preferences.userNodeForPackage(FrmNavigator.class).node("window");
    }

    private void restoreWindowSize() {
        Preferences p = windowPreferences();
        Rectangle bounds = getGraphicsConfiguration().getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        // Usable screen area without taskbars. Math.max(1, …) keeps it positive even if the insets
        // cover the whole screen.
        int availableWidth = Math.max(1, bounds.width - insets.left - insets.right);
        int availableHeight = Math.max(1, bounds.height - insets.top - insets.bottom);
        // Stored sizes are clamped between a 640x400 floor and the usable area. Stored width 3000
        // on a 1920-wide screen without insets gives 1920; stored 500 gives 640; with nothing
        // stored, 1024x742 is used if it fits.
        normalWindowSize = new Dimension(
                Math.min(availableWidth, Math.max(640, p.getInt("width", 1024))),
                Math.min(availableHeight, Math.max(400, p.getInt("height", 742))));
        setSize(normalWindowSize);
        windowMaximized = p.getBoolean("maximized", false);
        // Maximizing after setSize leaves normalWindowSize holding the restored normal size for
        // later saves.
        if (windowMaximized) setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    private void saveWindowSize() {
        Preferences p = windowPreferences();
        // Refreshes the normal size only if the window is in that state now. Otherwise the last
        // size recorded by the resize listener is saved.
        if (!browserFullscreen.isActive() && getExtendedState() == JFrame.NORMAL) {
            normalWindowSize = getSize();
        }
        p.putInt("width", normalWindowSize.width);
        p.putInt("height", normalWindowSize.height);
        p.putBoolean("maximized", windowMaximized);
        // A failed flush is only printed, so closing goes on without the saved size.
        try { p.flush(); }
        catch (BackingStoreException e) {
            System.err.println("Could not save window size: " + e.getMessage());
        }
    }

    private void initializeWindowsBridgeFeatures() {
        ResourceBundle bundle = I18n.bundle();
        JMenuItem bridgeMenuItem = new JMenuItem(bundle.getString("Bridge.menu.text"));
        bridgeMenuItem.addActionListener(e -> openWindowsBridgeDialog());
        // Positions 2 and 3 place the bridge entry and the permission checkbox after the first two
        // Extras items.
        mnExtras.insert(bridgeMenuItem, 2);
        windowsNetworkPermissionMenuItem =
                new JCheckBoxMenuItem(bundle.getString("WindowsNetwork.permission.menu"));
        windowsNetworkPermissionMenuItem.setSelected(isWindowsNetworkAssistanceAllowed());
        windowsNetworkPermissionMenuItem.addActionListener(e -> changeWindowsNetworkPermissionFromMenu());
        mnExtras.insert(windowsNetworkPermissionMenuItem, 3);

        if (!wasWindowsNetworkPermissionAsked()) {
            // Deferred with invokeLater, so the modal question comes after the current event task,
            // including the constructor and its first scan start, has finished.
            SwingUtilities.invokeLater(this::askForWindowsNetworkPermission);
        }
    }

    private Preferences windowsNetworkPreferences() {
        // The package node itself, the parent of the "window" node used for layout settings.
        return Preferences.userNodeForPackage(FrmNavigator.class);
    }

    private boolean wasWindowsNetworkPermissionAsked() {
        return windowsNetworkPreferences().getBoolean(WINDOWS_NETWORK_PERMISSION_ASKED, false);
    }

    private boolean isWindowsNetworkAssistanceAllowed() {
        return windowsNetworkPreferences().getBoolean(WINDOWS_NETWORK_PERMISSION_ALLOWED, false);
    }

    private void saveWindowsNetworkPermission(boolean allowed) {
        Preferences preferences = windowsNetworkPreferences();
        // Any saved answer also marks the question as asked, so it is not repeated at the next
        // start. The checkbox is synced because this runs both from startup and from the menu.
        preferences.putBoolean(WINDOWS_NETWORK_PERMISSION_ASKED, true);
        preferences.putBoolean(WINDOWS_NETWORK_PERMISSION_ALLOWED, allowed);
        if (windowsNetworkPermissionMenuItem != null) {
            windowsNetworkPermissionMenuItem.setSelected(allowed);
        }
    }

    private void askForWindowsNetworkPermission() {
        if (!Main.isWindows()) return;

        ResourceBundle bundle = I18n.bundle();
        int answer = JOptionPane.showConfirmDialog(
                this,
                bundle.getString("WindowsNetwork.permission.message"),
                bundle.getString("WindowsNetwork.permission.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // Any answer except YES, including closing the dialog, is saved as false.
        boolean allowed = answer == JOptionPane.YES_OPTION;
        saveWindowsNetworkPermission(allowed);
    }

    private void changeWindowsNetworkPermissionFromMenu() {
        if (!Main.isWindows() || windowsNetworkPermissionMenuItem == null) return;

        // The checkbox has already flipped when this runs. Checking it asks again and a refusal
        // unchecks it through saveWindowsNetworkPermission; unchecking revokes without asking.
        if (windowsNetworkPermissionMenuItem.isSelected()) {
            askForWindowsNetworkPermission();
        } else {
            saveWindowsNetworkPermission(false);
        }
    }

    private void openWindowsBridgeDialog() {
        if (!Main.isWindows()) return;

        // Without permission it asks first and gives up if the answer is still no.
        if (!isWindowsNetworkAssistanceAllowed()) {
            askForWindowsNetworkPermission();
            if (!isWindowsNetworkAssistanceAllowed()) return;
        }

        // Background checks are cancelled before the modal dialog opens; setVisible blocks until
        // the dialog is closed.
        if (scanWorker != null && scanRunning) scanWorker.cancel(true);
        if (reachabilityWorker != null) reachabilityWorker.cancel(true);
        if (diagnosticsWorker != null) diagnosticsWorker.cancel(true);

        DlgWindowsNetworkBridge dialog = new DlgWindowsNetworkBridge(this, true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        if (dialog.hasNetworkChanged() || dialog.wasNetworkActionAttempted()) {
            // A cancelled scan keeps scanRunning true until its done block runs on the event
            // thread, so in that case the NETWORK scan is queued through pendingExtendedScan
            // instead of being refused by startScan.
            if (scanRunning) pendingExtendedScan = true;
            else startScan(ScanType.NETWORK);
        }
    }

    private void openUrlInTab(String title, String url) {
        // Browser fullscreen is left before the tab changes.
        browserFullscreen.exit();
        // BrowserTabs gets both a factory for a new browser panel, wired to the fullscreen
        // handler, and a callback that loads the URL into an existing page; which of them runs is
        // decided there.
        browserTabs.openPage(title, url, () -> {
            PanJcefBrowser browser = new PanJcefBrowser(url);
            browser.setFullscreenHandler(fullscreen -> browserFullscreen.request(browser, fullscreen));
            return browser;
        }, page -> ((PanJcefBrowser) page).loadUrl(url));
        revalidate();
        repaint();
    }

    private void checkSelectedDevice(DeviceInfo device) {
        // One-off probe for a single device chosen on the dashboard. It is not tracked in a field,
        // so it is neither cancelled nor checked for being stale.
        new SwingWorker<NetworkReachability.ReachabilityResult, Void>() {
            @Override protected NetworkReachability.ReachabilityResult doInBackground() {
                // A device with too old firmware is not probed. Its result carries the version
                // message, with the minimum version shown.
                if (DeviceCompatibility.check(device.getFirmwareVersion())
                        == DeviceCompatibility.Status.TOO_OLD) {
                    return new NetworkReachability.ReachabilityResult(true, false,
                            I18n.text("Device.version.tooOld", device.getFirmwareVersion(), DeviceCompatibility.MINIMUM_VERSION));
                }
                return NetworkReachability.checkVelobox(device);
            }
            @Override protected void done() {
                // A failed probe is only printed, and the dashboard keeps its previous state for
                // that device.
                try { dashboard.updateReachability(device, get()); }
                catch (Exception exception) { exception.printStackTrace(); }
            }
        }.execute();
    }

    private void checkDevicesReachabilityAsync(List<DeviceInfo> devices) {
        // Only one reachability run is current. Its replacement makes the old worker's process and
        // done return early.
        if (reachabilityWorker != null) {
            reachabilityWorker.cancel(true);
        }

        SwingWorker<Void, DeviceReachabilityUpdate> worker = new SwingWorker<Void, DeviceReachabilityUpdate>() {
            @Override
            protected Void doInBackground() {
                int count = devices.size();
                // Extended scans share the scan's deadline, up to 60 s after the scan started.
                // Otherwise each run gets 12 s from now.
                long deadline = extendedDiscovery
                        ? FrmNavigator.this.discoveryDeadline
                        : System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
                // One to four threads: 10 devices give 4, 2 devices give 2, and an empty list
                // gives 1, because a fixed pool of zero threads is rejected.
                ExecutorService executor =
                        Executors.newFixedThreadPool(Math.max(1, Math.min(4, count)));

                try {
                    List<Callable<Void>> tasks = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        // Copy of the loop counter so the lambda can capture it.
                        int index = i;

                        tasks.add(() -> {
                            DeviceInfo device = devices.get(index);
                            if (DeviceCompatibility.check(device.getFirmwareVersion())
                                    == DeviceCompatibility.Status.TOO_OLD) {
                                // Too-old firmware is reported once and never probed, as in
                                // checkSelectedDevice.
                                publish(new DeviceReachabilityUpdate(index, device,
                                        new NetworkReachability.ReachabilityResult(true, false,
                                                I18n.text("Device.version.tooOld",
                                                        device.getFirmwareVersion(), DeviceCompatibility.MINIMUM_VERSION))));
                                return null;
                            }
                            // Retry each second until the device answers or the deadline passes
                            while (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                                NetworkReachability.ReachabilityResult reachability =
                                        NetworkReachability.checkVelobox(device);

                                publish(new DeviceReachabilityUpdate(index, device,
                                        reachability));

                                if (reachability.isReachable()
                                        || System.nanoTime() >= deadline) {
                                    break;
                                }

                                Thread.sleep(1000);
                                // A second deadline check after sleeping avoids one more probe
                                // past the limit: with a 12 s deadline, a failed probe at 11.5 s
                                // sleeps until 12.5 s and then stops without probing again.
                                if (System.nanoTime() >= deadline) break;
                            }

                            return null;
                        });
                    }
                    // invokeAll waits for every device task. get rethrows a task's failure as
                    // ExecutionException, which is caught below and printed.
                    for (Future<Void> result : executor.invokeAll(tasks)) {
                        result.get();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Interrupts per-device loops that are still sleeping or probing, so they end
                    // once this worker is cancelled or fails.
                    executor.shutdownNow();
                }

                return null;
            }

            @Override
            protected void process(List<DeviceReachabilityUpdate> chunks) {
                // Chunks from a cancelled or replaced worker are discarded, so an older device
                // list cannot overwrite the current one.
                if (isCancelled() || reachabilityWorker != this) {
                    return;
                }

                for (DeviceReachabilityUpdate update : chunks) {
                    dashboard.updateReachability(update.device, update.reachability);
                }
            }

            @Override
            protected void done() {
                if (isCancelled() || reachabilityWorker != this) {
                    return;
                }

                // The count comes from the dashboard's state, not from this run's results.
                int reachableCount = dashboard.reachableCount();

                statusLabel.setText(
                        I18n.text("Discovery.foundReachable", devices.size(), reachableCount));
                // With no reachable device and no scan running, the unreachable help is shown.
                // During a scan this is left to the run started from the scan's final result.
                if (reachableCount == 0 && !scanRunning) {
                    diagnoseDiscovery(false);
                }
            }
        };

        reachabilityWorker = worker;
        worker.execute();
    }

    private void displayDevices(List<DeviceInfo> devices) {
        // The device list changes, so a running demo check is dropped and started again for the
        // new list; while a scan runs that new check is skipped.
        if (demoWorker != null) demoWorker.cancel(true);
        demoWorker = null;
        dashboard.setDevices(devices);
        checkDemoAvailability();
        // An empty list starts no reachability run.
        if (!devices.isEmpty()) {
            checkDevicesReachabilityAsync(devices);
        }
    }

    private void openInBrowser(DeviceInfo device) {
        String url;
        try {
            // The device's web URL is normalized with its IP. An invalid address is handled the
            // same way as a blank one.
            url = DeviceUrls.normalize(device.getWebUrl(), device.getIp());
        }catch (IllegalArgumentException invalidUrl) {
            url = null;
        }
        if (isBlank(url)) {
            JOptionPane.showMessageDialog(
                    this,
                    I18n.text("Device.url.error.message"),
                    I18n.text("Common.error"),
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        String title = firstNonBlank(
                device.getTitle(),
                device.getHostName(),
                device.getIp(),
                "Velobox"
        );
        openUrlInTab(title, url);
    }

    /**
     * Returns the first value that has non-whitespace content, trimmed, or null if all are blank.
     * For (" ", null, " box-1 ") it returns "box-1".
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }

        return null;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String escapeHtml(String text) {
        if (text == null) {
            return "";
        }

        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: "a<b&c" becomes "a&lt;b&amp;c".
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }


    /**
     * Opens the URL in the system browser. Any failure, including a malformed URI, is printed and
     * reported in an error dialog.
     */
    private void openWebsite(String url){
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    I18n.text("Browser.open.error.message"),
                    I18n.text("Common.error"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Sends a HEAD request and treats status 200 to 399 as reachable; 404, 500 or any IOException
     * give false. With 2 s connect and read limits it can block for about 4 s, so it is only
     * called from a background worker.
     */
    private boolean isUrlReachable(String url) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setRequestMethod("HEAD");

            int code = conn.getResponseCode();
            return code >= 200 && code < 400;

        } catch (IOException exception) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void showDiscoveryError(String text) {
        // Adds the try-again hint below the given text on the dashboard.
        dashboard.showMessage(text + "\n\n" + I18n.text("Discovery.tryAgain"));
    }

    private void startScan(ScanType scanType) {
        // A second scan is refused while one runs; the button cancels instead, and the pending
        // flag queues one instead.
        if (scanRunning) {
            statusLabel.setText(I18n.text("Discovery.alreadyRunning"));
            return;
        }

        // The generation is raised before any worker is started, so callbacks still queued from
        // the previous scan see the mismatch and return.
        discoveryGeneration++;
        extendedDiscovery = scanType == ScanType.NETWORK;
        shownDevices = List.of();
        // The same 15 s or 60 s span passed to the discovery session below, measured from here.
        discoveryDeadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(extendedDiscovery ? 60 : 15);
        if (demoWorker != null) demoWorker.cancel(true);
        demoWorker = null;
        scanRunning = true;
        dashboard.setScanRunning(true);
        if (diagnosticsWorker != null) {
            diagnosticsWorker.cancel(true);
        }

        if (reachabilityWorker != null) {
            reachabilityWorker.cancel(true);
        }

        // While the scan runs the scan button cancels it, so its tooltip changes to match.
        btnScan.setToolTipText(I18n.text("Common.cancel"));

        String searchText = I18n.text(
                extendedDiscovery
                        ? "Discovery.waitingNetwork"
                        : "Discovery.searchingSsdp"
        );
        statusLabel.setText(searchText);
        showDiscoverySpinner(searchText);
        // Local copies make the worker's callbacks use this scan's values even after later scans
        // change the fields.
        boolean extended = extendedDiscovery;
        long generation = discoveryGeneration;
        SwingWorker<SSDPClient.ScanResult, Integer> worker =
                new SwingWorker<SSDPClient.ScanResult, Integer>() {
                    @Override
                    protected SSDPClient.ScanResult doInBackground() throws Exception {
                        // The session gets the time limit, the extended flag, a cancellation
                        // check, a callback for attempt numbers and a callback for partial
                        // results. The partial-result callback is not on the event thread, so it
                        // hands its work to invokeLater.
                        return new DiscoverySession().find(
                                Duration.ofSeconds(extended ? 60 : 15),
                                extended,
                                this::isCancelled,
                                attempt -> publish(attempt),
                                result -> SwingUtilities.invokeLater(() -> {
                                    if (isCancelled()
                                            || generation != discoveryGeneration) {
                                        return;
                                    }
                                    // Only redraw when the set of discovered devices changed
                                    List<String> fingerprint = result.devices().stream()
                                            .map(device -> device.getIp() + "|"
                                                    + device.getWebUrl() + "|"
                                                    + device.getFirmwareVersion())
                                            .sorted().toList();
                                    if (!fingerprint.equals(shownDevices)) {
                                        shownDevices = fingerprint;
                                        displayDevices(result.devices());
                                    }
                                }));
                    }

                    @Override
                    protected void process(List<Integer> attempts) {
                        if (isCancelled()) return;
                        // Published attempts may be merged into one chunk; only the newest
                        // matters. For chunk [2, 3] attempt 3 is shown.
                        Integer attempt = attempts.get(attempts.size() - 1);
                        statusLabel.setText(I18n.text("Discovery.attempt", attempt));
                    }

                    @Override
                    protected void done() {
                        try {
                            // get throws CancellationException once the worker is cancelled, even
                            // if the background search is still ending.
                            lastScan = get();
                            // The final list is always shown, without the fingerprint check, so
                            // reachability is checked again for it.
                            displayDevices(lastScan.devices());

                            if (lastScan.devices().isEmpty()) {
                                diagnoseDiscovery(true);
                            } else {
                        statusLabel.setText(
                                        I18n.text("Discovery.found", lastScan.devices().size())
                                );
                            }

                        } catch (CancellationException e) {
                            statusLabel.setText(I18n.text("Discovery.interrupted"));
                            showDiscoveryError(I18n.text("Discovery.interrupted"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The replacement result has -1 targets, so the no-adapter hint (which
                            // needs 0) is not added. Its one interface error makes
                            // diagnoseDiscovery add the socket-error hint.
                            lastScan = new SSDPClient.ScanResult(List.of(), -1,
                                    List.of("inspection failed"));
                            diagnoseDiscovery(true);
                        } finally {
                            // scanRunning is cleared before checkDemoAvailability, which would
                            // otherwise skip.
                            scanRunning = false;
                            dashboard.scanCompleted();
                            checkDemoAvailability();
                            btnScan.setEnabled(true);
                            btnScan.setToolTipText(
                                    I18n.text("FrmNavigator.btnScan.toolTipText")
                            );
                            // The queued NETWORK scan starts in a later event task, after this
                            // done block has finished.
                            if (pendingExtendedScan) {
                                pendingExtendedScan = false;
                                SwingUtilities.invokeLater(() ->
                                        startScan(ScanType.NETWORK));
                            }
                        }
                    }
                };
        scanWorker = worker;
        worker.execute();
    }

    private void diagnoseDiscovery(boolean noDevices) {
        // Captured so the background diagnosis can tell whether a newer scan started before it
        // finished.
        long generation = discoveryGeneration;
        statusLabel.setText(I18n.text("Discovery.diagnosing"));
        // The help starts with the text for either no devices found or none reachable, followed by
        // the version hint.
        String general = I18n.text(noDevices
                ? "Discovery.help.noDevices" : "Discovery.help.unreachable")
                + "\n\n" + I18n.text("Discovery.help.version");
        // A scan with zero targets adds the no-adapter hint; interface errors add the socket-error
        // hint.
        if (lastScan != null && lastScan.targets() == 0) {
            general += "\n\n" + I18n.text("Discovery.help.noAdapter");
        }
        if (lastScan != null && !lastScan.interfaceErrors().isEmpty()) {
            general += "\n\n" + I18n.text("Discovery.help.socketError");
        }
        if (lastScan != null) {
            // Each found device with too-old firmware gets its own line with its title, its
            // version and the minimum version.
            for (DeviceInfo device : lastScan.devices()) {
                if (DeviceCompatibility.check(device.getFirmwareVersion())
                        == DeviceCompatibility.Status.TOO_OLD) {
                    general += "\n\n" + device.getTitle() + ": "
                            + I18n.text("Device.version.tooOld",
                                    device.getFirmwareVersion(), DeviceCompatibility.MINIMUM_VERSION);
                }
            }
        }
        String initial = general;
        // The basic help is shown at once; on Windows the background inspection then replaces it
        // with the longer text.
        showDiscoveryProblem(initial);
        if (!Main.isWindows()) {
            showDiscoveryProblem(initial + "\n\n" + I18n.text("Discovery.help.firewall"));
            statusLabel.setText(I18n.text("Discovery.problem.status"));
            return;
        }
        // Each check adds its own paragraph, so several hints can appear together. The firewall
        // hint always comes last.
        diagnosticsWorker = new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                WindowsNetworkBridgeManager bridgeManager = new WindowsNetworkBridgeManager();
                WindowsNetworkBridgeStatus network = bridgeManager.inspect();
                WindowsDiscoveryDiagnostics discovery = bridgeManager.inspectDiscovery();
                String message = initial;
                if (network.getState() == WindowsNetworkBridgeStatus.State.FOREIGN_BRIDGE) {
                    message += "\n\n" + I18n.text("Bridge.state.foreign");
                }
                if (network.getState() == WindowsNetworkBridgeStatus.State.BROKEN) {
                    message += "\n\n" + I18n.text("Discovery.help.bridge");
                }
                if (network.getState() == WindowsNetworkBridgeStatus.State.DIRECT_CONNECTION) {
                    message += "\n\n" + I18n.text("Discovery.help.direct");
                }
                if (network.getState() == WindowsNetworkBridgeStatus.State.INTERNET_SHARING) {
                    message += "\n\n" + I18n.text("Discovery.help.sharing");
                }
                // An inspection error or an unknown firewall state adds the hint that diagnostics
                // are incomplete.
                if (network.getState() == WindowsNetworkBridgeStatus.State.ERROR
                        || !discovery.firewallKnown()) {
                    message += "\n\n" + I18n.text("Discovery.help.diagnosticsUnknown");
                }
                if (!discovery.restrictedProfiles().isEmpty()) {
                    message += "\n\n" + I18n.text("Discovery.help.firewallRestricted",
                            String.join(", ", discovery.restrictedProfiles()));
                }
                if (!discovery.firewallProducts().isEmpty()) {
                    message += "\n\n" + I18n.text("Discovery.help.thirdParty",
                            String.join(", ", discovery.firewallProducts()));
                }
                if (discovery.vpnPresent()) {
                    message += "\n\n" + I18n.text("Discovery.help.vpn");
                }
                return message + "\n\n" + I18n.text("Discovery.help.firewall");
            }
            @Override protected void done() {
                // Results from a cancelled worker, or from one started before a newer scan, are
                // not shown.
                if (isCancelled() || generation != discoveryGeneration) return;
                try {
                    showDiscoveryProblem(get());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                statusLabel.setText(I18n.text("Discovery.problem.status"));
            }
        };
        diagnosticsWorker.execute();
    }

    private void showDiscoveryProblem(String message) {
        dashboard.showMessage(message);
    }

    private void initComponents() {
        setTitle("melvavo");
        btnScan = new JButton(I18n.text("Dashboard.scan"));
        btnScan.addActionListener(this::btnScanActionPerformed);
        btnManual = new JButton(I18n.text("Tab.manual"));
        btnManual.addActionListener(this :: btnManualActionPerformed);
        statusLabel = new JLabel(I18n.text("FrmNavigator.statusLabel.text"));
        // The dashboard gets the scan button and status label, plus callbacks for an extended
        // rescan, the bridge dialog (null outside Windows), opening a device, checking one device
        // and opening its demo.
        dashboard = new DashboardPanel(btnScan, statusLabel,
                () -> startScan(ScanType.NETWORK),
                Main.isWindows() ? this::openWindowsBridgeDialog : null,
                this::openInBrowser, this::checkSelectedDevice, this::openDemoInBrowser);
        // BrowserTabs gets the dashboard as well; the reload action later skips tab index 0.
        browserTabs = new BrowserTabs(dashboard);
        add(browserTabs, BorderLayout.CENTER);
        browserFullscreen = new BrowserFullscreen(this, browserTabs);
        menuBar = new javax.swing.JMenuBar();
        mnFile = new javax.swing.JMenu(I18n.text("FrmNavigator.mnFile.text"));
        mnExtras = new javax.swing.JMenu(I18n.text("FrmNavigator.mnExtras.text"));
        mnHelp = new javax.swing.JMenu(I18n.text("FrmNavigator.mnHelp.text"));
        addMenuItem(mnFile, I18n.text("FrmNavigator.mniExit.text"), this::mniExitActionPerformed);
        addMenuItem(mnExtras, I18n.text("FrmNavigator.mniNetworkScan.text"), this::mniNetworkScanActionPerformed);
        addMenuItem(mnExtras, I18n.text("NetworkStatus.title"), this::mniNetworkStatusActionPerformed);
        addMenuItem(mnExtras, I18n.text("Menu.diagnosticLogs"), e -> openDiagnosticLogs());
        mnExtras.addSeparator();
        addMenuItem(mnExtras, I18n.text("Menu.reload"), this::mniForceReloadActionPerformed);
        JMenuItem fullscreenItem = new JMenuItem(I18n.text("Menu.fullscreen"));
        fullscreenItem.setAccelerator(KeyStroke.getKeyStroke("F11"));
        fullscreenItem.addActionListener(e -> browserFullscreen.toggleSelected());
        // The fullscreen item starts disabled and is enabled only while the selected tab is an
        // embedded browser panel, updated on each tab change.
        fullscreenItem.setEnabled(false);
        browserTabs.addChangeListener(e ->
                fullscreenItem.setEnabled(browserTabs.getSelectedComponent() instanceof PanJcefBrowser));
        mnExtras.add(fullscreenItem);
        mnExtras.addSeparator();
        addMenuItem(mnExtras, I18n.text("FrmNavigator.mniBrowserCache.text"),
                this::mniBrowserCacheActionPerformed);
        addMenuItem(mnExtras, I18n.text("FrmNavigator.mniApplicationData.text"),
                this::mniApplicationDataActionPerformed);
        addMenuItem(mnHelp, I18n.text("Tab.manual"), this::btnManualActionPerformed);
        addMenuItem(mnHelp, I18n.text("Tab.faq"), this::btnWebsiteActionPerformed);
        addMenuItem(mnHelp, I18n.text("Menu.dealerPortal"), this::btnAccountSettingsActionPerformed);
        // A changelog that cannot be read shows an error dialog instead of an empty window.
        addMenuItem(mnHelp, I18n.text("Menu.changelog"), e -> {
            try {
                new DlgChangelog(this).setVisible(true);
            } catch (IOException exception) {
                JOptionPane.showMessageDialog(this, I18n.text("Changelog.error"),
                        I18n.text("Menu.changelog"), JOptionPane.ERROR_MESSAGE);
            }
        });
        addMenuItem(mnHelp, I18n.text("About.title"), this::mniAboutActionPerformed);

        // The language submenu goes last here; the theme and developer-mode items are added after
        // it by the constructor.
        mnExtras.add(new LanguageMenu(this));
        menuBar.add(mnFile);
        menuBar.add(mnExtras);
        menuBar.add(mnHelp);
        setJMenuBar(menuBar);
    }

    /**
     * Creates one menu item with the given text and action and appends it to the menu.
     */
    private void addMenuItem(javax.swing.JMenu menu, String text,
                             ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        menu.add(item);
    }

    private void openDiagnosticLogs() {
        try {
            Path logDir = JcefRuntime.getLogDir();
            // The log folder is created if it is missing before the file manager opens it. Any
            // failure shows its message in a dialog.
            Files.createDirectories(logDir);
            Desktop.getDesktop().open(logDir.toFile());
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(this,
                    I18n.text("File.openError", exception.getMessage()),
                    I18n.text("Browser.errorLog.label"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showDiscoverySpinner(String text) {
        dashboard.setScanRunning(true);
    }

    /**
     * The button is both start and cancel. Cancelling makes the scan's done block report an
     * interrupted search; otherwise a quick DISCOVERY scan starts.
     */
    private void btnScanActionPerformed(ActionEvent evt) {
        if (scanRunning && scanWorker != null) {
            scanWorker.cancel(true);
        } else {
            startScan(ScanType.DISCOVERY);
        }
    }

    /**
     * One probe result for one device, passed from a pool thread to process on the event thread.
     */
    private static final class DeviceReachabilityUpdate {
        private final int index;
        private final DeviceInfo device;
        private final NetworkReachability.ReachabilityResult reachability;

        private DeviceReachabilityUpdate(int index, DeviceInfo device,
                                         NetworkReachability.ReachabilityResult reachability) {
            this.index = index;
            this.device = device;
            this.reachability = reachability;
        }
    }

    private void btnWebsiteActionPerformed(ActionEvent evt) {
        // Opens the FAQ page in an embedded browser tab.
        openUrlInTab(I18n.text("Tab.faq"), "https://www.vendor.example/en/blogs/faq");
    }

    private void btnAccountSettingsActionPerformed(ActionEvent evt) {
        // Opens the dealer portal login page in an embedded browser tab.
        openUrlInTab(I18n.text("Tab.dealerAdmin"),
                "https://portal.vendor.example/production/login.tcl");
    }

    private void mniExitActionPerformed(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(this,
                I18n.text("Application.quit.message"),
                I18n.text("Application.quit.title"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // Sending WINDOW_CLOSING runs the same cleanup as closing the window, and
            // EXIT_ON_CLOSE then ends the program.
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
    }

    private void btnManualActionPerformed(ActionEvent actionEvent) {
        String url = "https://docs.vendor.example/";

        // The button stays disabled while the reachability check runs, so repeated clicks cannot
        // start more checks; done turns it back on.
        btnManual.setEnabled(false);

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return isUrlReachable(url);
            }

            @Override
            protected void done() {
                btnManual.setEnabled(true);
                try {
                    // If the online manual answers, it is opened. Otherwise the local offline help
                    // page is opened in its own tab.
                    if (get()) openUrlInTab(I18n.text("Tab.manual"), url);
                    else openUrlInTab(I18n.text("Tab.offlineDocs"), OfflineHelpPage.url());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

        worker.execute();
    }

    private void mniAboutActionPerformed(ActionEvent evt) {
        // Modal About dialog at a fixed, non-resizable size; setVisible blocks until it closes.
        DlgAbout dlg = new DlgAbout(this, true);
        dlg.setLocationRelativeTo(this);
        dlg.setSize(512, 530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }

    private void mniNetworkScanActionPerformed(ActionEvent evt) {
        startScan(ScanType.NETWORK);
    }

    private void mniNetworkStatusActionPerformed(ActionEvent evt) {
        // Modal network status dialog at a fixed, non-resizable size.
        DlgNetworkstatus dlg = new DlgNetworkstatus(this, true);

        dlg.setLocationRelativeTo(this);
        dlg.setSize(512,530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }

    private void mniBrowserCacheActionPerformed(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(
                this,
                I18n.text("BrowserCache.delete.confirm"),
                I18n.text("BrowserCache.delete.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        // The deletion is requested first and then the program restarts. An IOException from
        // either step shows its message, and no restart follows a failed request.
        try {
            BrowserDataManager.requestCacheDeletion();
            RestartManager.restartApplication();

        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18n.text("BrowserCache.delete.error", e.getMessage()),
                    I18n.text("Common.error"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void mniApplicationDataActionPerformed(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(
                this,
                I18n.text("ApplicationData.delete.confirm"),
                I18n.text("ApplicationData.delete.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (result != JOptionPane.OK_OPTION) return;

        try {
            // Same flow as the cache action, but asks for deletion of local storage data.
            BrowserDataManager.requestLocalStorageDeletion();
            RestartManager.restartApplication();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    I18n.text("ApplicationData.delete.error", e.getMessage()),
                    I18n.text("Common.error"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void mniForceReloadActionPerformed(ActionEvent evt) {
        // Starts at index 1, so the first tab is never reloaded; only tabs that hold an embedded
        // browser panel are force-reloaded.
        for (int i = 1; i < browserTabs.getTabCount(); i++) {
            if (browserTabs.getComponentAt(i) instanceof PanJcefBrowser browser) {
                browser.forceReload();
            }
        }
    }

}
