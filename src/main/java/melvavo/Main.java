/*
 * Starts the desktop application: it loads translations and the look and feel, lets only one
 * instance run, then builds and shows the FrmNavigator window on the Swing event thread. If
 * another instance takes over, or the guard fails, or a running instance cannot be reached,
 * startup stops before any window is built, and the last two cases show a dialog. A shutdown hook
 * stops the embedded browser runtime and releases the guard. setupLookAndFeel is public and is
 * also used by standalone dialog launchers, while the isXxx helpers classify the operating system
 * from os.name.
 */
package melvavo;

import de.velometrik.laf.VelometrikApplication;
import de.velometrik.laf.VelometrikDarkLaf;
import de.velometrik.laf.VelometrikLaf;

import java.awt.Image;
import java.awt.Taskbar;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import melvavo.utils.BrowserDataManager;
import melvavo.utils.I18n;
import melvavo.utils.JcefRuntime;
import melvavo.utils.RestartManager;
import melvavo.utils.SingleInstanceManager;
import melvavo.utils.UpdateManager;

public class Main {

    /**
     * Read once and lowercased. An absent property becomes an empty string, so every isXxx check
     * below then returns false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static void main(String[] args) {
        // Translations come first because every dialog below, including the error dialogs, takes
        // its text from I18n, and the look and feel is set before any Swing component is created.
        I18n.initialize();
        setupLookAndFeel();
        RestartManager.waitForPreviousProcess(args);

        final SingleInstanceManager.AcquireResult instanceResult;
        try {
            instanceResult = SingleInstanceManager.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    null,
                    I18n.text("Main.singleInstance.guardError.message")
                            + "\n\n" + e.getMessage(),
                    I18n.text("Main.singleInstance.guardError.title"),
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Another instance was reached and asked to come forward, so this process ends quietly
        // without a window.
        if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_ACTIVATED) {
            return;
        }
        if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE) {
            JOptionPane.showMessageDialog(
                    null,
                    I18n.text("Main.singleInstance.running.message"),
                    I18n.text("Main.singleInstance.running.title"),
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // A failure here is only printed, and startup continues.
        try {
            BrowserDataManager.deleteRequestedData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered only after the guard was acquired, so the hook never releases a guard this
        // process does not hold.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            JcefRuntime.shutdown();
            SingleInstanceManager.release();
        }, "application-shutdown"));

        SwingUtilities.invokeLater(() -> {
            Image appIcon = loadAppIcon();

            FrmNavigator frm = new FrmNavigator();
            VelometrikApplication.install(frm);

            if (appIcon != null) {
                frm.setIconImage(appIcon);
                setTaskbarIcon(appIcon);
            }

            frm.setLocationRelativeTo(null);
            frm.setVisible(true);
            // Installed only once the frame is visible. The handler posts its work with
            // invokeLater so that frame changes run on the event thread whichever thread calls it.
            SingleInstanceManager.setActivationHandler(() ->
                    SwingUtilities.invokeLater(() -> {
                int state = frm.getExtendedState();
                // Clears only the ICONIFIED bit and keeps the rest. For example, a minimised
                // maximised window has state ICONIFIED | MAXIMIZED_BOTH = 1 | 6 = 7, which becomes
                // 6, so it reopens maximised.
                if ((state & java.awt.Frame.ICONIFIED) != 0) {
                    frm.setExtendedState(state & ~java.awt.Frame.ICONIFIED);
                }
                frm.setVisible(true);
                frm.toFront();
                frm.requestFocus();
            }));
            UpdateManager.checkForUpdatesAsync(frm);
            // The callback runs only if preloading the Chromium runtime fails. The message is
            // posted to the event thread and names the log file to inspect.
            JcefRuntime.preloadAsync(e -> SwingUtilities.invokeLater(() ->
                    JOptionPane.showMessageDialog(
                            frm,
                            I18n.text("Main.chromiumError.message") + "\n\n"
                                    + I18n.text("Browser.errorLog.label") + ":\n"
                                    + JcefRuntime.getLogFile(),
                            I18n.text("Main.chromiumError.title"),
                            JOptionPane.ERROR_MESSAGE
                    )
            ));
        });
    }

    /**
     * Picks the dark or light theme from the darkMode flag in the window node of FrmNavigator's
     * package preferences, and defaults to light. A false return from setup is turned into an
     * exception so that both kinds of failure fall back to the cross-platform look and feel. The
     * icon button size is set only when the custom theme is installed.
     */
    public static void setupLookAndFeel() {
        try {
            boolean dark = Preferences.userNodeForPackage(FrmNavigator.class)
                    .node("window").getBoolean("darkMode", false);
            boolean installed = dark
                    ? VelometrikDarkLaf.setup()
                    : VelometrikLaf.setup();
            if (!installed) {
                throw new IllegalStateException("VelometrikLAF could not be installed");
            }
            UIManager.put("Velometrik.iconButton.size", 38);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the resource is absent, after logging the path to standard error, so
     * callers must check for null.
     */
    private static Image loadAppIcon() {
        String resourcePath = "/melvavo/images/velometrik.png";
        URL iconUrl = Main.class.getResource(resourcePath);

        if (iconUrl == null) {
            System.err.println("Icon nicht gefunden: " + resourcePath);
            return null;
        }

        return new ImageIcon(iconUrl).getImage();
    }

    private static void setTaskbarIcon(Image appIcon) {
        try {
            // The taskbar API is unavailable on some platforms, so the support check and the
            // caught exceptions make this a best-effort step.
            if (Taskbar.isTaskbarSupported()) {
                Taskbar.getTaskbar().setIconImage(appIcon);
            }
        } catch (UnsupportedOperationException | SecurityException ignored) {
        }
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isUnix() {
        return OS.contains("nix")
                || OS.contains("nux")
                || OS.contains("aix");
    }

    public static boolean isSolaris() {
        return OS.contains("sunos");
    }
}
