/*
 * Shows the state of a Windows network bridge and lets the user configure or remove it, doing all
 * slow work on SwingWorker threads. Construction builds the layout and starts an inspection whose
 * result is stored in currentStatus, rendered as text and used to enable or disable the buttons.
 * Configure and remove each ask for confirmation and then go through runAction, which blocks
 * closing, reports the ActionResult, then either disposes the dialog (once any action has
 * succeeded) or inspects again. Callers read hasNetworkChanged and wasNetworkActionAttempted after
 * the dialog closes.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import melvavo.Main;
import melvavo.utils.I18n;
import melvavo.utils.WindowsNetworkBridgeManager;
import melvavo.utils.WindowsNetworkBridgeManager.ActionResult;
import melvavo.utils.WindowsNetworkBridgeStatus;
import melvavo.utils.WindowsNetworkBridgeStatus.Adapter;
import melvavo.utils.WindowsNetworkBridgeStatus.State;

/**
 * Dialog for inspecting, configuring and removing the Windows network bridge
 * between the Ethernet adapter and the selected upstream adapter.
 */
public final class DlgWindowsNetworkBridge extends JDialog {

    /**
     * Loaded once for the class and shared by every label, button text and message in the dialog.
     */
    private static final ResourceBundle BUNDLE = I18n.bundle();

    private final WindowsNetworkBridgeManager manager;
    private final JTextArea statusText = new JTextArea();
    private final JLabel progressLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton configureButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton refreshButton = new JButton();
    private final JButton closeButton = new JButton();

    /**
     * Null until the first inspection finishes; while null, setBusy and updateButtons keep
     * configure and remove disabled.
     */
    private WindowsNetworkBridgeStatus currentStatus;
    /**
     * Set with |= so that once any action succeeds it stays true, even if a later action fails.
     */
    private boolean networkChanged;
    /**
     * Becomes true as soon as runAction starts, whether or not the action later succeeds.
     */
    private boolean networkActionAttempted;

    /**
     * Indicates whether a bridge action succeeded during this dialog session.
     *
     * @return true when a Windows bridge action changed the active setup
     */
    public boolean hasNetworkChanged() {
        return networkChanged;
    }

    /**
     * Indicates whether configure/remove was attempted during this dialog session.
     *
     * @return true when an action was started
     */
    public boolean wasNetworkActionAttempted() {
        return networkActionAttempted;
    }

    /**
     * @param owner parent window
     * @param modal whether the dialog is modal
     */
    public DlgWindowsNetworkBridge(Frame owner, boolean modal) {
        super(owner, BUNDLE.getString("Bridge.dialog.title"), modal);
        // The manager is created before the platform check, so on other systems construction fails
        // with IllegalStateException only after this line has run.
        this.manager = new WindowsNetworkBridgeManager();
        if (!Main.isWindows()) {
            throw new IllegalStateException("The Windows network bridge dialog may only be opened on Windows.");
        }
        // The layout is built before refreshStatus, whose setBusy call writes to the progress
        // label and buttons placed here.
        initComponents();
        // Starts an asynchronous inspection, so the dialog can become visible before any status
        // text is shown.
        refreshStatus();
    }

    private void initComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        statusText.setEditable(false);
        statusText.setLineWrap(true);
        statusText.setWrapStyleWord(true);
        statusText.setFont(statusText.getFont().deriveFont(13f));
        statusText.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JScrollPane scrollPane = new JScrollPane(statusText);
        scrollPane.setPreferredSize(new Dimension(620, 360));

        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);

        JPanel progressPanel = new JPanel(new BorderLayout(8, 4));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        progressPanel.add(progressLabel, BorderLayout.CENTER);
        progressPanel.add(progressBar, BorderLayout.SOUTH);

        configureButton.setText(BUNDLE.getString("Bridge.button.configure"));
        configureButton.addActionListener(event -> configureOrRepair());

        removeButton.setText(BUNDLE.getString("Bridge.button.remove"));
        removeButton.addActionListener(event -> removeBridge());

        refreshButton.setText(BUNDLE.getString("Bridge.button.refresh"));
        refreshButton.addActionListener(event -> refreshStatus());

        closeButton.setText(BUNDLE.getString("Bridge.button.close"));
        closeButton.addActionListener(event -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(configureButton);
        buttons.add(removeButton);
        buttons.add(refreshButton);
        buttons.add(closeButton);

        JPanel south = new JPanel(new BorderLayout());
        south.add(progressPanel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout(8, 8));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);

        pack();
        setMinimumSize(new Dimension(660, 470));
        setLocationRelativeTo(getOwner());
    }

    /**
     * Runs manager.inspect() off the event thread; done() runs back on the event thread, where it
     * stores the result and renders it.
     */
    private void refreshStatus() {
        setBusy(true, BUNDLE.getString("Bridge.progress.inspect"));
        new SwingWorker<WindowsNetworkBridgeStatus, Void>() {
            @Override
            protected WindowsNetworkBridgeStatus doInBackground() {
                return manager.inspect();
            }

            @Override
            protected void done() {
                try {
                    currentStatus = get();
                    statusText.setText(formatStatus(currentStatus));
                    statusText.setCaretPosition(0);
                    // Applies the button rules to the new status; the busy flag is still set here,
                    // and setBusy(false) in finally recomputes the same rules.
                    updateButtons();
                } catch (Exception ex) {
                    // A failed inspection becomes an error status, so the text area shows the
                    // message and canConfigure on that status decides the configure button.
                    currentStatus = WindowsNetworkBridgeStatus.error(ex.getMessage());
                    statusText.setText(formatStatus(currentStatus));
                } finally {
                    // Clears busy mode and re-enables refresh and close on both the success path
                    // and the failure path.
                    setBusy(false, " ");
                }
            }
        }.execute();
    }

    private void configureOrRepair() {
        // Guards direct calls; the button itself is also disabled for HEALTHY and FOREIGN_BRIDGE
        // states by canConfigureCurrentStatus.
        if (currentStatus == null || !currentStatus.canConfigure()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(
                this,
                I18n.text("Bridge.confirm.configure.message",
                        currentStatus.getUpstreamAdapter().name(),
                        currentStatus.getEthernetAdapter().name()) + "\n\n"
                        + BUNDLE.getString("Bridge.confirm.recovery.message"),
                BUNDLE.getString("Bridge.confirm.configure.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // The dialog uses OK_CANCEL_OPTION, and JOptionPane.OK_OPTION and YES_OPTION share the
        // value 0, so OK passes and Cancel or closing the box returns.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        runAction(
                BUNDLE.getString("Bridge.progress.configure"),
                () -> manager.configureInternetSharing(currentStatus)
        );
    }

    /**
     * Only reachable through the remove button, which is enabled only when currentStatus is
     * non-null, a bridge exists and the state is not FOREIGN_BRIDGE.
     */
    private void removeBridge() {
        int answer = JOptionPane.showConfirmDialog(
                this,
                BUNDLE.getString("Bridge.confirm.remove.message"),
                BUNDLE.getString("Bridge.confirm.remove.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        runAction(
                BUNDLE.getString("Bridge.progress.remove"),
                () -> manager.remove(currentStatus)
        );
    }

    /**
     * Shared path for configure and remove: it flags the attempt, blocks window closing, runs the
     * action in the background and reports the result in a message box.
     */
    private void runAction(String progress, ActionSupplier action) {
        networkActionAttempted = true;
        // Keeps the window from being closed while a network change is running; finally restores
        // DISPOSE_ON_CLOSE whatever the outcome.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setBusy(true, progress);
        new SwingWorker<ActionResult, Void>() {
            @Override
            protected ActionResult doInBackground() {
                // The lambda reads currentStatus at this point, on the worker thread, not when
                // runAction was called.
                return action.run();
            }

            @Override
            protected void done() {
                try {
                    ActionResult result = get();
                    networkChanged |= result.success();
                    String message = result.message();
                    if (result.success()) {
                        // Only a successful action adds the network-changed notice; the log path
                        // is appended separately whenever it is not blank.
                        message += "\n\n" + BUNDLE.getString("Discovery.networkChanged");
                    }
                    if (!result.logFile().isBlank()) {
                        message += "\n\n" + BUNDLE.getString("Bridge.log.label") + ":\n" + result.logFile();
                    }
                    // Title and icon: warning overrides success, so warning true gives the warning
                    // title and WARNING_MESSAGE; success without warning gives
                    // INFORMATION_MESSAGE; neither gives the failure title and ERROR_MESSAGE.
                    JOptionPane.showMessageDialog(
                            DlgWindowsNetworkBridge.this,
                            message,
                            result.warning()
                                    ? BUNDLE.getString("Bridge.result.warning.title")
                                    : (result.success()
                                    ? BUNDLE.getString("Bridge.result.success.title")
                                    : BUNDLE.getString("Bridge.result.failure.title")),
                            result.warning() ? JOptionPane.WARNING_MESSAGE
                                    : (result.success()
                                    ? JOptionPane.INFORMATION_MESSAGE
                                    : JOptionPane.ERROR_MESSAGE)
                    );
                } catch (Exception ex) {
                    // Reached when get() throws, for example when the action threw in the
                    // background; only a generic failure text is shown and networkChanged is left
                    // as it was.
                    JOptionPane.showMessageDialog(
                            DlgWindowsNetworkBridge.this,
                            BUNDLE.getString("Bridge.error.actionFailed"),
                            BUNDLE.getString("Bridge.result.failure.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                } finally {
                    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                    if (networkChanged) {
                        // The network setup changed, so the dialog closes instead of refreshing.
                        dispose();
                    } else {
                        // No successful change yet, so the dialog stays open and inspects again to
                        // show the current state.
                        refreshStatus();
                    }
                }
            }
        }.execute();
    }

    /**
     * While busy, every button is disabled; when not busy, refresh and close come back and
     * configure and remove follow the same status rules as updateButtons.
     */
    private void setBusy(boolean busy, String message) {
        progressLabel.setText(message);
        progressBar.setVisible(busy);
        configureButton.setEnabled(!busy && canConfigureCurrentStatus());
        removeButton.setEnabled(!busy && currentStatus != null
                && currentStatus.isBridgeExists()
                && currentStatus.getState() != State.FOREIGN_BRIDGE);
        refreshButton.setEnabled(!busy);
        closeButton.setEnabled(!busy);
    }

    /**
     * Touches only configure and remove; refresh and close stay as setBusy last left them.
     */
    private void updateButtons() {
        configureButton.setEnabled(canConfigureCurrentStatus());
        removeButton.setEnabled(currentStatus != null
                && currentStatus.isBridgeExists()
                && currentStatus.getState() != State.FOREIGN_BRIDGE);
    }

    /**
     * Configure needs the status to allow it, and is also refused for HEALTHY and FOREIGN_BRIDGE
     * even when canConfigure reports true.
     */
    private boolean canConfigureCurrentStatus() {
        return currentStatus != null
                && currentStatus.canConfigure()
                && currentStatus.getState() != State.HEALTHY
                && currentStatus.getState() != State.FOREIGN_BRIDGE;
    }

    /**
     * Builds plain text in a fixed order: heading, state, the three adapters, then optional
     * internet-sharing and error sections.
     */
    private String formatStatus(WindowsNetworkBridgeStatus status) {
        StringBuilder text = new StringBuilder();
        text.append(BUNDLE.getString("Bridge.status.heading")).append("\n");
        text.append("==============================\n\n");
        text.append(BUNDLE.getString("Bridge.status.state")).append(": ")
                .append(stateText(status.getState())).append("\n\n");

        appendAdapter(text, BUNDLE.getString("Bridge.status.upstream"), status.getUpstreamAdapter());
        appendAdapter(text, BUNDLE.getString("Bridge.status.ethernet"), status.getEthernetAdapter());
        appendAdapter(text, BUNDLE.getString("Bridge.status.bridge"), status.getBridgeAdapter());

        // The sharing line is written only when sharing is enabled, in the form source → target.
        if (status.isInternetSharingEnabled()) {
            text.append(BUNDLE.getString("Bridge.status.internetSharing")).append(":\n");
            text.append("  ").append(status.getInternetSharingSource())
                    .append(" → ").append(status.getInternetSharingTarget()).append("\n\n");
        }

        // The error line needs both the ERROR state and a non-null message; any other state with a
        // message prints nothing extra.
        if (status.getState() == State.ERROR && status.getErrorMessage() != null) {
            text.append("\n").append(BUNDLE.getString("Bridge.status.error"))
                    .append(": ").append(status.getErrorMessage()).append("\n");
        }
        return text.toString();
    }

    /**
     * A null adapter prints a single not-found line; otherwise it prints five detail lines
     * followed by a blank line.
     */
    private void appendAdapter(StringBuilder text, String label, Adapter adapter) {
        text.append(label).append(":\n");
        if (adapter == null) {
            text.append("  ").append(BUNDLE.getString("Bridge.status.notFound")).append("\n\n");
            return;
        }
        text.append("  ").append(adapter.name()).append("\n");
        text.append("  ").append(adapter.description()).append("\n");
        text.append("  Status: ").append(adapter.status()).append("\n");
        // An empty address list prints "-", and two entries print as "a, b".
        text.append("  IPv4: ")
                .append(adapter.ipv4Addresses().isEmpty()
                        ? "-" : String.join(", ", adapter.ipv4Addresses()))
                .append("\n");
        text.append("  ").append(BUNDLE.getString("Bridge.status.member")).append(": ")
                .append(adapter.bridgeMember()
                        ? BUNDLE.getString("Bridge.value.yes")
                        : BUNDLE.getString("Bridge.value.no"))
                .append("\n\n");
    }

    private String stateText(State state) {
        // This switch expression has no default branch, so adding a State constant stops
        // compilation until a case is added here.
        return switch (state) {
            case HEALTHY -> BUNDLE.getString("Bridge.state.healthy");
            case DIRECT_CONNECTION -> BUNDLE.getString("Bridge.state.direct");
            case READY -> BUNDLE.getString("Bridge.state.ready");
            case BROKEN -> BUNDLE.getString("Bridge.state.broken");
            case FOREIGN_BRIDGE -> BUNDLE.getString("Bridge.state.foreign");
            case INTERNET_SHARING -> BUNDLE.getString("Bridge.state.internetSharing");
            case NO_UPSTREAM -> BUNDLE.getString("Bridge.state.noUpstream");
            case NO_ETHERNET -> BUNDLE.getString("Bridge.state.noEthernet");
            case ERROR -> BUNDLE.getString("Bridge.state.error");
        };
    }

    @FunctionalInterface
    private interface ActionSupplier {
        ActionResult run();
    }
}
