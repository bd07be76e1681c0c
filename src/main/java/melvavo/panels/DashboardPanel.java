/*
 * Builds and updates a Swing dashboard with three parts: a grid of selectable device circles, four
 * counter cards, and a detail card with actions for the selected device. Callers push state in.
 * setDevices replaces the device list, setScanRunning and scanCompleted bracket a discovery run,
 * updateReachability and updateDemoAvailability apply per-device results, and showMessage reveals
 * the recovery notice. Each push updates maps keyed by device IP and then rebuilds the affected
 * areas through updateMetrics, renderDevices and renderDetails. User actions leave through the
 * open, check, openDemo, retry and networkHelp callbacks supplied at construction.
 */
package melvavo.panels;

import de.velometrik.laf.VelometrikIcons;
import de.velometrik.laf.VelometrikLaf;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import melvavo.styles.DashboardBranding;
import melvavo.utils.DeviceInfo;
import melvavo.utils.I18n;
import melvavo.utils.NetworkReachability;

/** Main dashboard for discovered Velobox devices. */
public final class DashboardPanel extends JPanel {
    /** Velometrik green used for active state and primary actions. */
    private static final Color GREEN = new Color(0x5CBC40);
    /** Offline-state color. */
    private static final Color RED = new Color(0xC84B4B);
    /** Current discovery result set. */
    private final List<DeviceInfo> devices = new ArrayList<>();
    /** Most recent reachability result for each device IP. */
    private final Map<String, NetworkReachability.ReachabilityResult> results = new HashMap<>();
    /** Time each device IP was last discovered. */
    private final Map<String, LocalDateTime> lastSeen = new HashMap<>();
    /** Opens the selected device. */
    private final Consumer<DeviceInfo> open;
    /** Runs a check for a single device. */
    private final Consumer<DeviceInfo> check;
    /** Opens the demo for the selected device. */
    private final Consumer<DeviceInfo> openDemo;
    /** Optional demo availability by device IP. */
    private final Map<String, Boolean> demoAvailability = new HashMap<>();
    /** Enables developer-only dashboard features. */
    private boolean developerMode;
    /** Aggregate counters and contextual metadata. */
    private final JLabel found = label("0", 28, true), reachable = label("0", 28, true),
        offline = label("0", 28, true), lastScan = label(I18n.text("Dashboard.noScan"), 18, true),
        heading = label(I18n.text("Dashboard.found.title"), 22, true),
        hint = label(I18n.text("Dashboard.initialHint"), 13, false),
        scanning = label("", 13, false);
    /** Responsive device cards. */
    private final JPanel grid = new JPanel();
    /** Detail card for the selected device. */
    private final Card detail = new Card();
    /** User-facing scan notice with direct recovery actions. */
    private final JTextArea notice = new JTextArea();
    /** Notice container with recovery actions, shown on demand. */
    private final JPanel noticePanel = new JPanel(new BorderLayout(0, 8));
    /** Scan-toolbar action. */
    private final JButton scan;
    /** Current detail selection. */
    private String selectedIp;
    /** True while discovery is active. */
    private boolean busy;
    /**
     * Convenience constructor that delegates with a demo callback that does nothing.
     */
    public DashboardPanel(final JButton scan, final JLabel status, final Runnable retry,
                          final Runnable networkHelp, final Consumer<DeviceInfo> open,
                          final Consumer<DeviceInfo> check) {
        this(scan, status, retry, networkHelp, open, check, device -> { });
    }

    /**
     * Assembles the header (branding, four metric cards, scan button), the body (device list card
     * with the hidden notice, plus the detail card) and the status line, placed north, center and
     * south. The scan button and status label come from the caller and are only restyled and
     * placed here. The last two calls render the empty list and empty detail, so the panel shows
     * placeholder text before any discovery.
     */
    public DashboardPanel(final JButton scan, final JLabel status, final Runnable retry,
                          final Runnable networkHelp, final Consumer<DeviceInfo> open,
                          final Consumer<DeviceInfo> check, final Consumer<DeviceInfo> openDemo) {
        super(new BorderLayout(0, 20));
        this.scan = scan;
        this.open = open;
        this.check = check;
        this.openDemo = openDemo;
        setBorder(BorderFactory.createEmptyBorder(22, 24, 16, 24));
        final JPanel top = vertical(18);
        final JPanel header = new JPanel(new BorderLayout(24, 0));
        header.setOpaque(false);
        header.add(DashboardBranding.logo(), BorderLayout.WEST);
        final JPanel titles = vertical(4);
        titles.add(DashboardBranding.title());
        titles.add(label(I18n.text("Dashboard.subtitle"), 13, false));
        header.add(titles, BorderLayout.CENTER);
        top.add(header);
        final JPanel metrics = new JPanel(new GridLayout(1, 4, 14, 0));
        metrics.setOpaque(false);
        metrics.add(metric(I18n.text("Dashboard.total"), found, "devices"));
        metrics.add(metric(I18n.text("Dashboard.reachable"), reachable, "check_circle"));
        metrics.add(metric(I18n.text("Dashboard.offline"), offline, "wifi_off"));
        metrics.add(metric(I18n.text("Dashboard.lastScan"), lastScan, "schedule"));
        // Fixed preferred width keeps the metric cards from stretching.
        metrics.setPreferredSize(new Dimension(882, metrics.getPreferredSize().height));
        // Placing the metrics in the WEST slot of a BorderLayout row lets them keep their
        // preferred width instead of filling the row.
        final JPanel metricRow = new JPanel(new BorderLayout());
        metricRow.setOpaque(false);
        metricRow.add(metrics, BorderLayout.WEST);
        top.add(metricRow);
        final JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        // These initial texts are later toggled between scan and cancel by setScanRunning.
        scan.setText(I18n.text("Dashboard.scan"));
        scan.setIcon(VelometrikIcons.whiteIcon("refresh", 18));
        scan.setMargin(new Insets(8, 16, 8, 16));
        actions.add(scan);
        top.add(actions);
        final HeaderArtwork artwork = new HeaderArtwork();
        artwork.add(top, BorderLayout.CENTER);
        add(artwork, BorderLayout.NORTH);
        final JPanel body = new JPanel(new BorderLayout(20, 0));
        body.setOpaque(false);
        final Card devicesCard = new Card();
        devicesCard.setLayout(new BorderLayout(0, 16));
        final JPanel intro = vertical(5);
        intro.add(heading);
        intro.add(hint);
        intro.add(scanning);
        devicesCard.add(intro, BorderLayout.NORTH);
        grid.setOpaque(false);
        // Revalidating on every resize makes DeviceGridLayout recompute its column count from the
        // new width.
        grid.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent event) {
                grid.revalidate();
            }
        });
        final JScrollPane deviceScroll = transparentScroll(grid);
        // Scrolls 24 pixels per wheel or arrow step.
        deviceScroll.getVerticalScrollBar().setUnitIncrement(24);
        devicesCard.add(deviceScroll, BorderLayout.CENTER);
        notice.setEditable(false);
        notice.setLineWrap(true);
        notice.setWrapStyleWord(true);
        notice.setOpaque(false);
        notice.setFont(notice.getFont().deriveFont(13f));
        final JScrollPane noticeScroll = transparentScroll(notice);
        // The notice keeps a preferred height of 140; longer messages scroll inside it.
        noticeScroll.setPreferredSize(new Dimension(200, 140));
        noticePanel.setOpaque(false);
        noticePanel.add(noticeScroll, BorderLayout.CENTER);
        final JPanel recovery = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        recovery.setOpaque(false);
        recovery.add(action(I18n.text("Dashboard.retry"), "refresh", retry));
        // The network-help action is optional; with a null callback only the retry action appears.
        if (networkHelp != null) {
            recovery.add(action(I18n.text("Dashboard.networkHelp"), "settings_ethernet", networkHelp));
        }
        noticePanel.add(recovery, BorderLayout.SOUTH);
        // Stays hidden until showMessage; setDevices and the start of a scan hide it again.
        noticePanel.setVisible(false);
        devicesCard.add(noticePanel, BorderLayout.SOUTH);
        body.add(devicesCard, BorderLayout.CENTER);
        detail.setLayout(new BorderLayout());
        // The detail card keeps a preferred width of 430 in the EAST slot, and the device list
        // takes the remaining width.
        detail.setPreferredSize(new Dimension(430, 400));
        body.add(detail, BorderLayout.EAST);
        add(body, BorderLayout.CENTER);
        status.setBorder(BorderFactory.createEmptyBorder(6, 2, 0, 2));
        status.setOpaque(false);
        add(status, BorderLayout.SOUTH);
        renderDevices();
        renderDetails();
    }

    /**
     * Replaces the device list with a new discovery result by copying the argument's elements into
     * the field. Every listed IP gets the same last-seen time. The selection is kept if its IP is
     * still listed; otherwise it moves to the first device, or to null when the list is empty.
     */
    public void setDevices(final List<DeviceInfo> discovered) {
        // A new discovery invalidates the previous developer-mode demo capability cache.
        demoAvailability.clear();
        devices.clear(); devices.addAll(discovered);
        final Set<String> ips = new HashSet<>();
        final LocalDateTime now = LocalDateTime.now();
        for (DeviceInfo device : devices) {
            ips.add(device.getIp()); lastSeen.put(device.getIp(), now);
        }
        // Drops results for vanished IPs: with results for A and B and a new list of B and C, only
        // B keeps its result, and C shows as checking.
        results.keySet().retainAll(ips);
        // HashSet.contains(null) is false here, so a missing selection also falls through to the
        // first device.
        if (!ips.contains(selectedIp)) {
            selectedIp = devices.isEmpty() ? null : devices.getFirst().getIp();
        }
        noticePanel.setVisible(false);
        updateMetrics(); renderDevices(); renderDetails();
    }

    /**
     * Matching uses object identity (==), not the IP, so a result for a device object from an
     * earlier setDevices call is ignored even if a current device has the same IP. An accepted
     * result replaces any earlier one for that IP and refreshes the counters, the list and the
     * detail card.
     */
    public void updateReachability(final DeviceInfo device, final NetworkReachability.ReachabilityResult result) {
        if (devices.stream().noneMatch(current -> current == device)) {
            return;
        }
        results.put(device.getIp(), result); updateMetrics(); renderDevices(); renderDetails();
    }

    /**
     * Toggling the mode forgets all demo availability, so the demo button stays disabled until
     * updateDemoAvailability reports again. The detail card is rebuilt to add or remove that
     * button.
     */
    public void setDeveloperMode(final boolean enabled) {
        developerMode = enabled;
        demoAvailability.clear();
        renderDetails();
    }

    /** Applies an async availability result only to a still-visible device. */
    public void updateDemoAvailability(final DeviceInfo device, final boolean available) {
        // Results are ignored while developer mode is off, or when the device object is not in the
        // current list (identity match, as in updateReachability).
        if (!developerMode || devices.stream().noneMatch(current -> current == device)) {
            return;
        }
        // put returns the prior value, which is null on the first report, so the detail card is
        // rebuilt only on a real change for the selected IP. A first true compares null with true
        // and re-renders; a repeated true does not.
        final Boolean previous = demoAvailability.put(device.getIp(), available);
        if (!Objects.equals(previous, available) && Objects.equals(selectedIp, device.getIp())) {
            renderDetails();
        }
    }

    /**
     * Switches the scan button between its scan and cancel label and icon, and sets or clears the
     * scanning hint. The busy flag also chooses between the searching and empty texts in
     * renderDevices.
     */
    public void setScanRunning(final boolean running) {
        // Only starting a scan clears results. Both starting and stopping re-render the device
        // list, whose empty-state text depends on the running state.
        busy = running;
        scan.setText(running ? I18n.text("Dashboard.cancel") : I18n.text("Dashboard.scan"));
        scan.setIcon(VelometrikIcons.whiteIcon(running ? "hourglass_empty" : "refresh", 18));
        scanning.setText(running ? I18n.text("Dashboard.scanning") : ""); if (running) {
            // A rescan clears stale results so no demo is enabled
            // until the new discovery set has been probed again.
            demoAvailability.clear();
            // With no results, every device shows as checking and the reachable and offline
            // counters drop to zero until new results arrive.
            results.clear();
            noticePanel.setVisible(false);
            updateMetrics(); renderDevices(); renderDetails();
        } else {
            renderDevices();
        }
    }

    /**
     * Stamps the completion time into the last-scan metric before leaving the running state.
     * Stopping keeps the results, so the counters stay as the scan left them.
     */
    public void scanCompleted() {
        lastScan.setText(I18n.timestamp(LocalDateTime.now(), false)); setScanRunning(false);
    }

    public void showMessage(final String message) {
        notice.setText(message);
        // Moving the caret to 0 starts the scrolled notice at its first line.
        notice.setCaretPosition(0);
        // Showing the panel changes the devices card's layout, hence the revalidate.
        noticePanel.setVisible(true); revalidate(); repaint();
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the panel's list through it.
     */
    public List<DeviceInfo> visibleDevices() {
        return List.copyOf(devices);
    }

    /**
     * Returns the current device with the selected IP, or null when nothing is selected or the IP
     * is not listed.
     */
    public DeviceInfo selectedDevice() {
        return devices.stream().filter(device -> Objects.equals(device.getIp(), selectedIp)).findFirst().orElse(null);
    }

    /**
     * IPs not in the current list are ignored, so this method only ever selects a listed device.
     * Circles are updated in place rather than rebuilt, so selecting on hover or focus does not
     * recreate the grid.
     */
    public void selectDevice(final String ip) {
        if (devices.stream().anyMatch(device -> Objects.equals(device.getIp(), ip))) {
            selectedIp = ip;
            updateCircleSelection(grid);
            renderDetails();
        }
    }

    /**
     * Walks the component tree recursively because the circles sit inside a nested panel of the
     * grid. Each circle is matched through the deviceIp client property set in deviceCard.
     */
    private void updateCircleSelection(final Container parent) {
        for (Component child : parent.getComponents()) {
            if (child instanceof DeviceCircle circle) {
                final String ip = (String) circle.getClientProperty("deviceIp");
                circle.setSelection(Objects.equals(selectedIp, ip));
            } else if (child instanceof Container nested) {
                updateCircleSelection(nested);
            }
        }
    }

    /**
     * Counts only devices with a result that reports reachable.
     */
    public int reachableCount() {
        return (int) devices.stream().filter(this::isReachable).count();
    }

    /**
     * Devices without any result are counted in neither total. With five devices, two reachable,
     * one failed and two pending, this gives 1 and reachableCount gives 2, while found shows 5.
     */
    public int offlineCount() {
        return (int) devices.stream().filter(device -> results.containsKey(device.getIp()) && !isReachable(device)).count();
    }

    private void updateMetrics() {
        found.setText(String.valueOf(devices.size())); reachable.setText(String.valueOf(reachableCount()));
        offline.setText(String.valueOf(offlineCount()));
    }

    /**
     * Rebuilds the device area from scratch on every call. Heading and hint use singular or plural
     * keys based on the count. An empty list shows a searching or empty message depending on busy;
     * otherwise each device gets a circle in a DeviceGridLayout panel. The panel sits in the NORTH
     * slot so it keeps its preferred height instead of stretching down the card.
     */
    private void renderDevices() {
        grid.removeAll();
        final List<DeviceInfo> visible = visibleDevices();
        heading.setText(I18n.text(devices.size() == 1 ? "Dashboard.found.one" : "Dashboard.found.many",
                devices.size()));
        hint.setText(devices.isEmpty() ? I18n.text("Dashboard.hint.empty")
                : I18n.text(devices.size() == 1 ? "Dashboard.hint.one" : "Dashboard.hint.many", devices.size()));
        if (visible.isEmpty()) {
            grid.setLayout(new BorderLayout()); final JPanel empty = vertical(10);
            empty.add(label(I18n.text(busy ? "Dashboard.searching" : "Dashboard.empty"), 20, true));
            empty.add(label(I18n.text("Dashboard.supported"), 13, false));
            grid.add(empty, BorderLayout.NORTH);
        } else {
            // A fixed-cell layout keeps device circles in square cells; a single
            // device gets a larger featured cell.
            final JPanel items = new JPanel(new DeviceGridLayout(devices.size() == 1)); items.setOpaque(false);
            // A lone device is drawn prominent, with circle size 250 in a 274 cell instead of 162
            // in a 186 cell.
            for (DeviceInfo device : devices) items.add(deviceCard(device, devices.size() == 1));
            grid.setLayout(new BorderLayout());
            grid.add(items, BorderLayout.NORTH);
        }
        grid.revalidate(); grid.repaint();
    }

    /**
     * Creates a circle showing the name, IP and firmware, with blank values replaced by the
     * not-reported text, drawn in the state color. The deviceIp client property is what
     * updateCircleSelection reads back.
     */
    private JButton deviceCard(final DeviceInfo device, final boolean prominent) {
        final DeviceCircle button = new DeviceCircle(name(device), value(device.getIp()), value(device.getFirmwareVersion()), stateColor(device), Objects.equals(selectedIp, device.getIp()), prominent ? 250 : 162);
        button.putClientProperty("deviceIp", device.getIp());
        button.setSelection(Objects.equals(selectedIp, device.getIp()));
        button.setToolTipText(I18n.text("Dashboard.deviceTooltip", name(device), state(device)));
        // Hovering selects the device, so the detail card follows the pointer.
        button.addMouseListener(new MouseAdapter() {
                public void mouseEntered(final MouseEvent event) {
                    selectDevice(device.getIp());
                }
        });
        // Keyboard focus selects too, so tabbing through circles updates the detail card.
        button.addFocusListener(new FocusAdapter() {
                public void focusGained(final FocusEvent event) {
                    selectDevice(device.getIp());
                }
        });
        // A click selects the device and then opens it only when its last result is reachable.
        // Otherwise it shows the notice with the failure message, or with the checking text if no
        // result exists yet.
        button.addActionListener(e -> { selectDevice(device.getIp()); if (isReachable(device)) open.accept(device); else { final NetworkReachability.ReachabilityResult result = results.get(device.getIp()); showMessage(name(device) + ": " + (result == null ? I18n.text("Dashboard.checkingMessage") : result.getMessage())); } });
        return button;
    }

    /** Lays out device circles in fixed-size cells, at most four per row. */
    private static final class DeviceGridLayout implements LayoutManager {
        /**
         * Set by renderDevices when exactly one device is shown; it selects the larger cell size.
         */
        private final boolean single;

        DeviceGridLayout(final boolean single) {
            this.single = single;
        }

        public void addLayoutComponent(String name, Component component) {
            // Fixed-cell layout does not retain custom layout constraints.
        }

        public void removeLayoutComponent(Component component) {
            // Fixed-cell layout has no per-component cache.
        }

        private int cell() {
            // Larger cell for a single featured device.
            return single ? 274 : 186;
        }

        /**
         * Uses the width of the parent's parent when there is one. The count is capped at four and
         * at the component count, with a minimum of one. Example: width 800 and cell 186 give
         * 800/186 = 4, and three devices then give min(3, 4) = 3 columns; width 100 gives 0,
         * raised to 1.
         */
        private int columns(final Container parent) {
            final int width = parent.getParent() == null ? parent.getWidth()
                    : parent.getParent().getWidth();
            return Math.max(1, Math.min(Math.min(4, parent.getComponentCount()), width / cell()));
        }

        public Dimension preferredLayoutSize(final Container parent) {
            final int columns = columns(parent);
            // Ceiling division: five devices in four columns give (5 + 3) / 4 = 2 rows, so a
            // preferred size of 744 by 372.
            final int rows = (parent.getComponentCount() + columns - 1) / columns;
            return new Dimension(cell() * columns, cell() * rows);
        }

        public Dimension minimumLayoutSize(final Container parent) {
            // The minimum is a single cell, whatever the component count.
            return new Dimension(cell(), cell());
        }

        /**
         * Cells split the actual width evenly while each row keeps the fixed cell height. Example:
         * width 900 with four columns gives cellWidth 225, so index 5 lands in column 1, row 1, at
         * x 225 and y 186.
         */
        public void layoutContainer(final Container parent) {
            final int columns = columns(parent);
            final int cellWidth = parent.getWidth() / columns;
            for (int index = 0; index < parent.getComponentCount(); index += 1) {
                parent.getComponent(index).setBounds((index % columns) * cellWidth,
                        (index / columns) * cell(), cellWidth, cell());
            }
        }
    }

    /**
     * Rebuilds the detail card for selectedDevice. With no selection it shows only a prompt and no
     * action area. Otherwise it shows an avatar with a state badge, a property table and a row of
     * action buttons, plus the failure message when the last check failed. Content scrolls in the
     * center while the actions sit south, so the buttons stay visible.
     */
    private void renderDetails() {
        detail.removeAll(); final JPanel content = vertical(10); final JPanel detailActions = vertical(8); detailActions.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        content.add(label(I18n.text("Dashboard.details"), 20, true));
        final DeviceInfo device = selectedDevice();
        if (device == null) {
            content.add(label(I18n.text("Dashboard.yourDevice"), 24, true));
            content.add(label(I18n.text("Dashboard.select"), 13, false));
        } else {
            final JPanel profile = new JPanel(new BorderLayout(18, 0)); profile.setOpaque(false);
            profile.add(DeviceCircle.avatar(stateColor(device)), BorderLayout.WEST);
            final JPanel identity = vertical(8);
            identity.add(label(name(device), 26, true));
            // The badge first paints a rounded background in the state color at alpha 22 of 255,
            // then lets the label draw its text over it.
            final JLabel badge = new JLabel("●  " + state(device)) {
                protected void paintComponent(final Graphics g) {
                    final Graphics2D canvas = (Graphics2D) g.create();
                    canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    final Color color = stateColor(device);
                    canvas.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 22));
                    canvas.fillRoundRect(0, 0, getWidth(), getHeight(), 22, 22);
                    canvas.dispose(); super.paintComponent(g);
                }
            };
            badge.setFont(badge.getFont().deriveFont(14f)); badge.setForeground(stateColor(device));
            badge.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            identity.add(badge); profile.add(identity, BorderLayout.CENTER); content.add(profile);
            final JPanel info = vertical(0);
            // Only the IP row gets a copy button.
            info.add(info(I18n.text("Dashboard.ip"), device.getIp(), true));
            info.add(info(I18n.text("Dashboard.version"), device.getFirmwareVersion()));
            info.add(info(I18n.text("Dashboard.type"), device.getDeviceType()));
            // The MAC row always shows the not-reported text.
            info.add(info(I18n.text("Dashboard.mac"), I18n.text("Dashboard.notReported")));
            // The last-seen time comes from setDevices; a missing entry becomes the not-reported
            // text via value().
            final LocalDateTime seen = lastSeen.get(device.getIp()); info.add(info(I18n.text("Dashboard.lastSeen"), seen == null ? null : I18n.timestamp(seen, true)));
            info.add(info(I18n.text("Dashboard.hostname"), device.getHostName()));
            info.add(info(I18n.text("Dashboard.serial"), device.getSerialNumber()));
            info.add(info(I18n.text("Dashboard.adapter"), device.getInterfaceDisplayName()));
            content.add(info);
            final JButton openButton = action(I18n.text("Dashboard.open", name(device)), "open_in_new", () -> open.accept(device));
            // Column count matches the button count: four with the demo button, three without. The
            // styling loop below casts every child to JButton, so only buttons may be added here.
            final JPanel buttons = new JPanel(new GridLayout(1, developerMode ? 4 : 3, 8, 0)); buttons.setOpaque(false);
            // Open is enabled only with a reachable result; pending and failed checks both disable
            // it.
            openButton.setEnabled(isReachable(device)); buttons.add(openButton);
            if (developerMode) {
                final JButton demoButton = action(I18n.text("Dashboard.openDemo"), "open_in_new",
                        () -> openDemo.accept(device));
                // The demo button is enabled only on an explicit true; a missing entry counts as
                // unavailable.
                demoButton.setEnabled(Boolean.TRUE.equals(demoAvailability.get(device.getIp())));
                buttons.add(demoButton);
            }
            final JButton checkButton = secondaryAction(I18n.text("Dashboard.check"), "network_check", () -> check.accept(device)); checkButton.setToolTipText(I18n.text("Dashboard.checkTooltip")); buttons.add(checkButton);
            // The dialog lists the web URL, the network type and the last check message, or the
            // checking text when no result exists.
            final JButton moreButton = secondaryAction(I18n.text("Dashboard.more"), "info", () -> { final NetworkReachability.ReachabilityResult result = results.get(device.getIp()); JOptionPane.showMessageDialog(this, I18n.text("Dashboard.webLabel") + ": " + value(device.getWebUrl()) + "\n" + I18n.text("Dashboard.networkLabel") + ": " + value(device.getInterfaceType()) + "\n\n" + (result == null ? I18n.text("Dashboard.checkingMessage") : result.getMessage()), I18n.text("Dashboard.information"), JOptionPane.INFORMATION_MESSAGE); }); buttons.add(moreButton);
            // Uniform font, margins and icon-above-text layout for all action buttons.
            for (Component component : buttons.getComponents()) {
                final JButton button = (JButton) component;
                button.setFont(button.getFont().deriveFont(12f));
                button.setMargin(new Insets(10, 3, 10, 3));
                button.setVerticalTextPosition(JButton.BOTTOM);
                button.setHorizontalTextPosition(JButton.CENTER);
            }
            // Check and More get the label foreground and a monochrome icon in the secondary
            // color, which secondaryAction's painting places above the text.
            for (JButton button : new JButton[]{checkButton, moreButton}) {
                button.setForeground(UIManager.getColor("Label.foreground"));
                button.setIcon(VelometrikIcons.monochromeIcon(button == checkButton
                        ? "network_check" : "info", 20, secondary()));
            }
            detailActions.add(label(I18n.text("Dashboard.actions"), 13, true));
            detailActions.add(buttons);
            final NetworkReachability.ReachabilityResult result = results.get(device.getIp());
            // The explanation appears only for a failed result; a pending check adds nothing.
            if (result != null && !result.isReachable()) { final JTextArea explanation = new JTextArea(result.getMessage()); explanation.setEditable(false); explanation.setLineWrap(true); explanation.setWrapStyleWord(true); explanation.setOpaque(false); explanation.setFont(explanation.getFont().deriveFont(12f)); content.add(explanation); }
        }
        // The action area is attached only when a device is selected, matching the placeholder
        // branch above.
        detail.add(transparentScroll(content), BorderLayout.CENTER); if (device != null) detail.add(detailActions, BorderLayout.SOUTH); detail.revalidate(); detail.repaint();
    }

    /**
     * With no result the device counts as not reachable.
     */
    private boolean isReachable(final DeviceInfo device) {
        return results.containsKey(device.getIp()) && results.get(device.getIp()).isReachable();
    }

    /**
     * Maps three cases to a label: no result reads as checking, a reachable result as reachable,
     * any other result as offline.
     */
    private String state(final DeviceInfo device) {
        return !results.containsKey(device.getIp()) ? I18n.text("Dashboard.status.checking")
                : (isReachable(device) ? I18n.text("Dashboard.reachable")
                : I18n.text("Dashboard.status.offline"));
    }

    /**
     * Uses the same three cases as state: secondary gray while checking, GREEN when reachable, RED
     * when offline.
     */
    private Color stateColor(final DeviceInfo device) {
        return !results.containsKey(device.getIp()) ? secondary() :
                (isReachable(device) ? GREEN : RED);
    }

    /**
     * Null or blank titles fall back to the literal Velobox.
     */
    private static String name(final DeviceInfo device) {
        return device.getTitle() == null || device.getTitle().isBlank() ? "Velobox" : device.getTitle();
    }

    /**
     * Null or blank values show the localized not-reported text.
     */
    private static String value(final String value) {
        return value == null || value.isBlank() ? I18n.text("Dashboard.notReported") : value;
    }

    private static JPanel info(final String title, final String value) {
        return info(title, value, false);
    }

    /**
     * Builds a caption-value row with a faint bottom rule. The copy button appears only for
     * copyable, non-blank values, and copies the raw value, so the not-reported placeholder is
     * never put on the clipboard.
     */
    private static JPanel info(final String title, final String value, final boolean copyable) {
        final JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(128, 128, 128, 35)),
                BorderFactory.createEmptyBorder(8, 0, 8, 0)));
        // Example: a caption 100 px wide gets max(148, 104) = 148; one 200 px wide gets min(180,
        // 204) = 180.
        final JLabel caption = label(title, 13, false);
        // Caption width between 148 and 180 so the values start in one column.
        caption.setPreferredSize(new Dimension(Math.min(180,
                Math.max(148, caption.getFontMetrics(caption.getFont()).stringWidth(title) + 4)), 20));
        row.add(caption, BorderLayout.WEST);
        row.add(label(value(value), 14, false), BorderLayout.CENTER);
        if (copyable && value != null && !value.isBlank()) {
            final JButton copy = new JButton(VelometrikIcons.monochromeIcon("content_copy", 16, secondary()));
            copy.setToolTipText(I18n.text("Dashboard.copyIp"));
            copy.getAccessibleContext().setAccessibleName(I18n.text("Dashboard.copyIp"));
            copy.setContentAreaFilled(false);
            copy.setBorderPainted(false);
            copy.addActionListener(event -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(value), null));
            row.add(copy, BorderLayout.EAST);
        }
        // Caps the row height inside the vertical box layout.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return row;
    }

    /**
     * Same as label, but centered horizontally within a BoxLayout.
     */
    private static JLabel centerLabel(final String text, final int size, final boolean bold) {
        final JLabel label = label(text, size, bold);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        return label;
    }

    /**
     * Bold labels keep the default foreground, and plain ones get the secondary color. Wrapping it
     * in ColorUIResource marks it as a look-and-feel default, which Swing UI delegates may replace
     * when the look and feel is reinstalled.
     */
    private static JLabel label(final String text, final int size, final boolean bold) {
        final JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN, size));
        if (!bold) {
            label.setForeground(new ColorUIResource(secondary()));
        }
        return label;
    }

    /** Reads the theme's secondary foreground color, falling back to gray. */
    private static Color secondary() {
        final Color color = UIManager.getColor("Velometrik.secondaryForeground");
        return color == null ? Color.GRAY : color;
    }

    /**
     * Vertical BoxLayout panel that spaces its children by the given gap and left-aligns them.
     */
    private static JPanel vertical(final int gap) {
        final JPanel panel = new JPanel() {
            protected void addImpl(final Component component, final Object constraints, final int index) {
                // Struts count as components, so from the second add on a strut is appended first:
                // adding A, B, C yields A, strut, B, strut, C.
                if (getComponentCount() > 0) {
                    super.addImpl(Box.createVerticalStrut(gap), null, -1);
                }
                // BoxLayout aligns Y-axis children by their alignmentX, so forcing LEFT keeps
                // mixed components in one left edge.
                if (component instanceof JComponent child) {
                    child.setAlignmentX(Component.LEFT_ALIGNMENT);
                }
                super.addImpl(component, constraints, index);
            }
        };
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); return panel;
    }

    /**
     * The whole look is painted here, without calling super.paintComponent and with the default
     * border and fill turned off. It draws a rounded fill and outline, the icon centered 12 px
     * from the top, and the text centered near the bottom.
     */
    private static JButton secondaryAction(final String text, final String icon, final Runnable run) {
        final JButton button = new JButton(text) {
            @Override
            protected void paintComponent(final Graphics g) {
                final Graphics2D canvas = (Graphics2D) g.create();
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final boolean dark = VelometrikLaf.isDarkMode();
                canvas.setColor(dark ? new Color(0x252B2F) : new Color(0xFAFCFD));
                // Rollover switches to a second fill shade, one for dark mode and one for light.
                if (getModel().isRollover()) {
                    canvas.setColor(dark ? new Color(0x343E44) : new Color(0xEEF4F6));
                }
                canvas.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                // The outline turns GREEN while the button has keyboard focus.
                canvas.setColor(isFocusOwner() ? GREEN : (dark ? new Color(0x465059) : new Color(0xDCE5EC)));
                canvas.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                if (getIcon() != null) {
                    // Icon centered horizontally near the top, text drawn below it.
                    getIcon().paintIcon(this, canvas,
                            (getWidth() - getIcon().getIconWidth()) / 2, 12);
                }
                canvas.setFont(getFont());
                canvas.setColor(UIManager.getColor("Label.foreground"));
                // Text is centered horizontally with its baseline 16 px above the bottom edge.
                canvas.drawString(getText(), (getWidth() - canvas.getFontMetrics().stringWidth(getText())) / 2,
                        getHeight() - 16);
                canvas.dispose();
            }
        };
        button.setBorderPainted(false); button.setContentAreaFilled(false);
        button.addActionListener(event -> run.run()); return button;
    }

    /**
     * Primary action button with a white 18 px icon; the runnable runs on every action event.
     */
    private static JButton action(final String text, final String icon, final Runnable run) {
        final JButton button = new JButton(text, VelometrikIcons.whiteIcon(icon, 18));
        button.setMargin(new Insets(8, 14, 8, 14));
        button.addActionListener(event -> run.run());
        return button;
    }

    /**
     * The borderless, transparent scroll pane and viewport let the surrounding card's painting
     * show through; only vertical scrolling can appear.
     */
    private static JScrollPane transparentScroll(final Component content) {
        final JScrollPane scroll = new JScrollPane(content,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        return scroll;
    }

    /**
     * Card with an icon caption above the value label; the value label is a field that
     * updateMetrics or scanCompleted changes later.
     */
    private static Card metric(final String title, final JLabel value, final String icon) {
        final Card card = new Card();
        card.setLayout(new BorderLayout(8, 10));
        final JLabel caption = label(title, 12, false);
        caption.setIcon(VelometrikIcons.monochromeIcon(icon, 17, GREEN));
        card.add(caption, BorderLayout.NORTH);
        card.add(value, BorderLayout.CENTER);
        return card;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Filling the whole area after super.paintComponent paints the theme background; children
        // are painted after this method.
        super.paintComponent(g);
        g.setColor(VelometrikLaf.isDarkMode() ? new Color(0x191C1E) : new Color(0xF9FAFC));
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    @Override
    public void updateUI() {
        // Runs again on each look-and-feel update, so the background color follows a switch
        // between dark and light mode.
        super.updateUI(); setBackground(VelometrikLaf.isDarkMode() ? new Color(0x191C1E) : new Color(0xF9FAFC));
    }

    /**
     * Rounded panel painted with a soft shadow, a card fill, an optional GREEN selection outline
     * and a thin border.
     */
    private static final class Card extends JPanel {
        private boolean selected;

        Card() {
            // Non-opaque, so the area outside the rounded corners shows the parent's background.
            setOpaque(false); setBorder(BorderFactory.createEmptyBorder(18, 18, 20, 18));
        }

        void setSelected(final boolean selected) {
            this.selected = selected; repaint();
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Graphics2D canvas = (Graphics2D) g.create();
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Shadow is near-transparent black shifted 3 px down, peeking out below the card fill,
            // which is 4 px shorter.
            canvas.setColor(new Color(0, 0, 0, 9)); canvas.fillRoundRect(0, 3, getWidth(), getHeight() - 3, 20, 20);
            Color background = UIManager.getColor("Velometrik.card.background");
            // Light mode always uses white; dark mode uses the theme's card color, falling back to
            // white when the key is missing.
            if (!VelometrikLaf.isDarkMode() || background == null) {
                background = Color.WHITE;
            }
            canvas.setColor(background); canvas.fillRoundRect(1, 0, getWidth() - 2, getHeight() - 4, 18, 18);
            if (selected) { canvas.setColor(GREEN); canvas.setStroke(new BasicStroke(1.5f)); canvas.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 5, 18, 18); }
            canvas.setColor(VelometrikLaf.isDarkMode() ? new Color(0x333B40) : new Color(0xE5ECEF));
            canvas.setStroke(new BasicStroke(1f)); canvas.drawRoundRect(1, 0, getWidth() - 2, getHeight() - 4, 18, 18);
            // super.paintComponent runs after the custom drawing; the panel is not opaque, so it
            // adds no fill over it.
            canvas.dispose(); super.paintComponent(g);
        }
    }
}
