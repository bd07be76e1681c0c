/*
 * Builds a plain-text report of the machine's active network interfaces and shows it in a
 * read-only monospaced dialog. The constructor creates the components and then fills in the text,
 * and Refresh repeats the whole scan and replaces the text. buildNetworkStatusText keeps only
 * interfaces that pass isActiveLocalInterface and hands each one to appendInterfaceInfo, which
 * writes one block per address through appendAddressInfo. The remaining helpers fetch labels
 * through I18n and format MAC bytes, IPv4 netmasks and network addresses, and a main method opens
 * the dialog on its own.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import melvavo.Main;
import melvavo.utils.I18n;

public class DlgNetworkstatus extends JDialog {

    private static final Logger logger = Logger.getLogger(DlgNetworkstatus.class.getName());

    private JTextArea textArea;
    private JButton btnRefresh;
    private JButton btnClose;

    public DlgNetworkstatus(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must follow initComponents, since it writes into the textArea created there.
        loadNetworkStatus();
    }

    private void initComponents() {
        textArea = new JTextArea();
        btnRefresh = new JButton();
        btnClose = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(I18n.text("NetworkStatus.title"));

        textArea.setEditable(false);
        // A monospaced font keeps the padded labels such as MTU and MAC aligned in columns, and
        // with wrapping off, long lines scroll sideways.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setLineWrap(false);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(820, 560));

        btnRefresh.setText(I18n.text("Common.refresh"));
        btnRefresh.addActionListener(e -> loadNetworkStatus());

        btnClose.setText(I18n.text("Common.close"));
        btnClose.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnRefresh);
        buttonPanel.add(btnClose);

        getContentPane().setLayout(new BorderLayout(8, 8));
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
        // Called after pack so that centring uses the final size.
        setLocationRelativeTo(getParent());
    }

    private void loadNetworkStatus() {
        textArea.setText(buildNetworkStatusText());
        // Moves the caret to the start so that a refresh shows the top of the report rather than
        // its end.
        textArea.setCaretPosition(0);
    }

    private String buildNetworkStatusText() {
        StringBuilder sb = new StringBuilder();

        sb.append(I18n.text("NetworkStatus.heading")).append("\n");
        sb.append("================================\n\n");

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // A null enumeration is reported as no interfaces at all, which is distinct from
            // interfaces that exist but are all filtered out.
            if (interfaces == null) {
                sb.append(I18n.text("NetworkStatus.none")).append("\n");
                return sb.toString();
            }

            List<NetworkInterface> interfaceList = Collections.list(interfaces);
            int activeCount = 0;

            for (NetworkInterface nif : interfaceList) {
                if (!isActiveLocalInterface(nif)) {
                    continue;
                }

                activeCount++;
                appendInterfaceInfo(sb, nif);
                sb.append("\n");
                sb.append("------------------------------------------------------------\n\n");
            }

            // The count covers only interfaces that passed the filter. For example, two interfaces
            // that are up, one of them loopback, give a count of 1.
            if (activeCount == 0) {
                sb.append(I18n.text("NetworkStatus.noneActive")).append("\n");
            } else {
                sb.append(I18n.text("NetworkStatus.activeCount", activeCount)).append("\n");
            }

        } catch (SocketException e) {
            // Only getNetworkInterfaces can raise SocketException here, because the per-interface
            // helpers catch their own. The report then holds the heading followed by the error
            // text.
            sb.append(I18n.text("NetworkStatus.readError")).append("\n");
            sb.append(e.getMessage()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Keeps an interface only if it is up, not loopback, not virtual, and carries at least one
     * non-loopback address. An interface whose flags cannot be read is left out.
     */
    private boolean isActiveLocalInterface(NetworkInterface nif) {
        try {
            if (!nif.isUp()) {
                return false;
            }
            if (nif.isLoopback()) {
                return false;
            }
            if (nif.isVirtual()) {
                return false;
            }

            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (!addr.isLoopbackAddress()) {
                    return true;
                }
            }

            return false;
        } catch (SocketException e) {
            return false;
        }
    }

    private void appendInterfaceInfo(StringBuilder sb, NetworkInterface nif) {
        try {
            sb.append(I18n.text("NetworkStatus.interface")).append("\n");
            appendValue(sb, "NetworkStatus.name", nullToEmpty(nif.getName()));
            appendValue(sb, "NetworkStatus.displayName", nullToEmpty(nif.getDisplayName()));
            appendValue(sb, "NetworkStatus.type", detectInterfaceType(nif));
            appendValue(sb, "NetworkStatus.up", yesNo(nif.isUp()));
            appendValue(sb, "NetworkStatus.loopback", yesNo(nif.isLoopback()));
            appendValue(sb, "NetworkStatus.virtual", yesNo(nif.isVirtual()));
            appendValue(sb, "NetworkStatus.multicast", yesNo(nif.supportsMulticast()));
            appendValue(sb, "NetworkStatus.pointToPoint", yesNo(nif.isPointToPoint()));
            sb.append("  MTU:           ").append(nif.getMTU()).append("\n");

            // getHardwareAddress may return null, which formatMac shows as a dash.
            byte[] mac = nif.getHardwareAddress();
            sb.append("  MAC:           ").append(formatMac(mac)).append("\n");

            sb.append("\n").append(I18n.text("NetworkStatus.addresses")).append("\n");

            List<InterfaceAddress> interfaceAddresses = nif.getInterfaceAddresses();
            // An interface without addresses still gets its header block, followed by a note
            // instead of address entries.
            if (interfaceAddresses == null || interfaceAddresses.isEmpty()) {
                sb.append("  ").append(I18n.text("NetworkStatus.noAddresses")).append("\n");
                return;
            }

            for (InterfaceAddress ia : interfaceAddresses) {
                appendAddressInfo(sb, ia);
            }

        } catch (SocketException e) {
            // An error reading one interface adds a note inside its block, and the scan goes on
            // with the next interface.
            sb.append("  ").append(I18n.text("NetworkStatus.interfaceError", e.getMessage())).append("\n");
        }
    }

    private void appendAddressInfo(StringBuilder sb, InterfaceAddress ia) {
        InetAddress address = ia.getAddress();
        InetAddress broadcast = ia.getBroadcast();
        short prefixLength = ia.getNetworkPrefixLength();

        // Entries without an address are skipped without any output.
        if (address == null) {
            return;
        }

        String family;
        if (address instanceof Inet4Address) {
            family = "IPv4";
        } else if (address instanceof Inet6Address) {
            family = "IPv6";
        } else {
            family = "IP";
        }

        sb.append("  ").append(family).append("\n");
        sb.append("    ").append(I18n.text("NetworkStatus.address")).append(": ").append(address.getHostAddress()).append("\n");
        sb.append("    ").append(I18n.text("NetworkStatus.prefix")).append(": /").append(prefixLength).append("\n");

        // Netmask and network lines are written only for IPv4. IPv6 entries show the address, the
        // prefix and the flags.
        if (address instanceof Inet4Address) {
            sb.append("    ").append(I18n.text("NetworkStatus.netmask")).append(": ").append(prefixLengthToNetmask(prefixLength)).append("\n");

            String network = calculateIpv4Network(address, prefixLength);
            if (network != null) {
                sb.append("    ").append(I18n.text("NetworkStatus.network")).append(": ").append(network).append("/").append(prefixLength).append("\n");
            }
        }

        // IPv6 addresses have no broadcast, so a dash is common there.
        if (broadcast != null) {
            sb.append("    ").append(I18n.text("NetworkStatus.broadcast")).append(": ").append(broadcast.getHostAddress()).append("\n");
        } else {
            sb.append("    ").append(I18n.text("NetworkStatus.broadcast")).append(": -\n");
        }

        sb.append("    ").append(I18n.text("NetworkStatus.local")).append(": ")
                .append(yesNo(address.isSiteLocalAddress())).append("\n");

        sb.append("    ").append(I18n.text("NetworkStatus.linkLocal")).append(": ")
                .append(yesNo(address.isLinkLocalAddress())).append("\n");

        sb.append("\n");
    }

    /**
     * Guesses a type from substrings of the lowercased name and display name, joined by a space.
     * The order matters: WLAN is tested before LAN because "wlan" also contains "lan", and USB
     * comes before LAN so that a display name such as "usb ethernet" is reported as USB. Names
     * such as "en0" match only the last pattern and are reported as LAN/WLAN.
     */
    private String detectInterfaceType(NetworkInterface nif) {
        String name = safeLower(nif.getName());
        String displayName = safeLower(nif.getDisplayName());
        String text = name + " " + displayName;

        if (text.contains("wlan")
                || text.contains("wi-fi")
                || text.contains("wifi")
                || text.contains("wireless")
                || text.contains("airport")) {
            return "WLAN";
        }

        if (text.contains("usb")
                || text.contains("rndis")
                || text.contains("gadget")
                || text.contains("cdc")
                || text.contains("ecm")
                || text.contains("ncm")) {
            return "USB";
        }

        if (text.contains("eth")
                || text.contains("ethernet")
                || text.contains("lan")) {
            return "LAN";
        }

        if (text.matches(".*\\ben\\d+\\b.*")) {
            return "LAN/WLAN";
        }

        return "OTHER";
    }

    private void appendValue(StringBuilder sb, String key, Object value) {
        sb.append("  ").append(I18n.text(key)).append(": ").append(value).append("\n");
    }

    private String yesNo(boolean value) {
        return I18n.text(value ? "Common.yes" : "Common.no");
    }

    /**
     * Writes each byte as two upper-case hex digits. A negative byte such as -1 prints as FF
     * because the formatter treats a Byte as unsigned for %X.
     */
    private String formatMac(byte[] mac) {
        if (mac == null || mac.length == 0) {
            return "-";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(":");
            }
            sb.append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }

    private String prefixLengthToNetmask(short prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) {
            return "-";
        }

        // Prefix 0 needs its own case because Java uses only the low five bits of a shift
        // distance, so shifting by 32 would leave 0xffffffff unchanged. For /24, 0xffffffff << 8 =
        // 0xffffff00, which prints as 255.255.255.0.
        int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);

        return String.format("%d.%d.%d.%d",
                (mask >>> 24) & 0xff,
                (mask >>> 16) & 0xff,
                (mask >>> 8) & 0xff,
                mask & 0xff);
    }

    private String calculateIpv4Network(InetAddress address, short prefixLength) {
        if (!(address instanceof Inet4Address)) {
            return null;
        }

        if (prefixLength < 0 || prefixLength > 32) {
            return null;
        }

        byte[] bytes = address.getAddress();
        // Packs the four address bytes big-endian into one int. Masking with 0xff stops sign
        // extension for byte values above 127.
        int ip = ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff);

        int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
        int network = ip & mask;

        return String.format("%d.%d.%d.%d",
                (network >>> 24) & 0xff,
                (network >>> 16) & 0xff,
                (network >>> 8) & 0xff,
                network & 0xff);
    }

    /**
     * These null-safe helpers let interfaces without a name or display name still produce text.
     */
    private String safeLower(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase();
    }

    private String nullToEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Standalone launcher for this dialog. Closing the window, by its Close button too, ends the JVM.
     */
    public static void main(String[] args) {
        // Sets the look and feel before any component exists, as Main does.
        Main.setupLookAndFeel();

        EventQueue.invokeLater(() -> {
            // A JFrame that is never made visible serves only as the owner of the modal dialog.
            DlgNetworkstatus dialog = new DlgNetworkstatus(new JFrame(), true);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
            dialog.setVisible(true);
        });
    }
}
