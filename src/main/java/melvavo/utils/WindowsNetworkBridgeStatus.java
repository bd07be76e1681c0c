/*
 * Immutable snapshot of a bridge check. It holds a state, the chosen upstream, Ethernet and bridge
 * adapters, the bridge GUIDs, any existing sharing source and target, and an error message.
 * Address and GUID lists are copied into unmodifiable lists. shouldConfigureInternetSharing
 * combines these fields to decide whether sharing setup is needed.
 */
package melvavo.utils;

import java.util.Collections;
import java.util.List;

/**
 * Normalisiertes Ergebnis der Windows-Bridge-Prüfung.
 */
public final class WindowsNetworkBridgeStatus {
    /** Zustand der Bridge-Prüfung. */
    public enum State {
        HEALTHY,            // Gesunde Bridge oder bereits vollständig aktive Verbindungsfreigabe
        DIRECT_CONNECTION,  // Box direkt ohne belegte PC-LAN-Karte angeschlossen
        BROKEN,             // Eigene, aber defekte/unvollständige Bridge
        FOREIGN_BRIDGE,     // Benutzerbridge, die nicht automatisch verändert wird
        INTERNET_SHARING,   // Verbindungsfreigabe ist für LAN eingerichtet; Ziel wartet auf IP
        READY,              // Access-Upstream und Ethernet-Ziel vorhanden
        NO_UPSTREAM,        // Ethernet angeschlossen, aber keine freigabefähige Internetverbindung gefunden
        NO_ETHERNET,        // Upstream vorhanden, aber Ethernet fehlt oder ist nicht freigabefähig
        ERROR               // Fehler bei der Prüfung
    }

    /** Eine normalisierte Netzwerkkarten-Sicht. */
    public record Adapter(String name, String description, String guid, int interfaceIndex, String status,
                           boolean wifi, boolean physical, boolean bridgeMember, boolean defaultGateway,
                           List<String> ipv4Addresses) {
        /**
         * A null list becomes empty. List.copyOf copies the list and throws on null elements.
         */
        public Adapter {
            ipv4Addresses = ipv4Addresses == null
                ? List.of()
                : Collections.unmodifiableList(List.copyOf(ipv4Addresses));
        }

        /**
         * Compares the status with "up" ignoring case. A null or any other status gives false.
         */
        public boolean isUp() {
            return "up".equalsIgnoreCase(status);
        }

        /**
         * 169.254. is the IPv4 link-local range, which an adapter assigns itself when no DHCP
         * server answers.
         */
        public boolean hasLinkLocalAddress() {
            return ipv4Addresses.stream().anyMatch(ip -> ip.startsWith("169.254."));
        }

        /**
         * True if any address lies outside that range. An adapter can have both kinds at once, so
         * both methods can return true.
         */
        public boolean hasRegularIpv4Address() {
            return ipv4Addresses.stream().anyMatch(ip -> !ip.startsWith("169.254."));
        }
    }

    private final State state;
    private final Adapter upstreamAdapter;
    private final Adapter ethernetAdapter;
    private final Adapter bridgeAdapter;
    private final boolean bridgeExists;
    private final List<String> bridgeGuids;

    // Bestehende Verbindungsfreigabe
    private final boolean internetSharingEnabled;
    /**
     * Names of the adapters that sharing currently runs from and to. error() sets both to empty
     * strings.
     */
    private final String internetSharingSource;
    private final String internetSharingTarget;
    private final String errorMessage;

    public WindowsNetworkBridgeStatus(State state,
                                      Adapter upstreamAdapter,
                                      Adapter ethernetAdapter,
                                      Adapter bridgeAdapter,
                                      boolean bridgeExists,
                                      List<String> bridgeGuids,
                                      boolean internetSharingEnabled,
                                      String internetSharingSource,
                                      String internetSharingTarget,
                                      String errorMessage) {
        this.state = state;
        this.upstreamAdapter = upstreamAdapter;
        this.ethernetAdapter = ethernetAdapter;
        this.bridgeAdapter = bridgeAdapter;
        this.bridgeExists = bridgeExists;
        // Copied like the adapter addresses, so later changes to the caller's list do not show
        // here.
        this.bridgeGuids = bridgeGuids == null ? List.of() : Collections.unmodifiableList(List.copyOf(bridgeGuids));
        this.internetSharingEnabled = internetSharingEnabled;
        this.internetSharingSource = internetSharingSource;
        this.internetSharingTarget = internetSharingTarget;
        this.errorMessage = errorMessage;
    }

    /**
     * Only the state and the message carry information. The adapters are null, so canConfigure()
     * is false for this status.
     */
    public static WindowsNetworkBridgeStatus error(String message) {
        return new WindowsNetworkBridgeStatus(State.ERROR, null, null, null,
            false, List.of(), false, "", "", message);
    }

    public State getState() { return state; }
    public Adapter getUpstreamAdapter() { return upstreamAdapter; }
    public Adapter getEthernetAdapter() { return ethernetAdapter; }
    public Adapter getBridgeAdapter() { return bridgeAdapter; }
    public boolean isBridgeExists() { return bridgeExists; }
    public List<String> getBridgeGuids() { return bridgeGuids; }
    public boolean isInternetSharingEnabled() { return internetSharingEnabled; }
    public String getInternetSharingSource() { return internetSharingSource; }
    public String getInternetSharingTarget() { return internetSharingTarget; }
    public String getErrorMessage() { return errorMessage; }

    /**
     * Steuert nur bereitstellung; schon aktives ICS wird nicht "repariert".
     */
    public boolean shouldConfigureInternetSharing() {
        // Both adapters must be present, since the name comparisons below dereference them.
        if (!canConfigure()) return false;
        // Existing sharing counts as correct only if the source and target match the chosen
        // adapters' names ignoring case, and the Ethernet adapter is up with a non-link-local IPv4
        // address. For example, sharing from "WLAN" to "Ethernet" while Ethernet has only a
        // 169.254.x.x address is not correct, so setup is requested.
        boolean correct = internetSharingEnabled
            && upstreamAdapter.name().equalsIgnoreCase(internetSharingSource)
            && ethernetAdapter.name().equalsIgnoreCase(internetSharingTarget)
            && ethernetAdapter.isUp()
            && ethernetAdapter.hasRegularIpv4Address();
        // HEALTHY and FOREIGN_BRIDGE never request setup, even when the check above finds the
        // sharing incorrect.
        return !correct && state != State.HEALTHY && state != State.FOREIGN_BRIDGE;
    }

    /**
     * The bridge adapter is not required, only the upstream and Ethernet adapters.
     */
    public boolean canConfigure() {
        return upstreamAdapter != null && ethernetAdapter != null;
    }
}
