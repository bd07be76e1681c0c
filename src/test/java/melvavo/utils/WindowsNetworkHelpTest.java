/*
 * Runs WindowsNetworkBridgeManager against a described network: each test takes the base
 * description, edits it and writes it where the manager's scripts read it, then checks what
 * inspect, inspectDiscovery or an action reports. It covers states without and with a bridge,
 * script failure, discovery diagnostics, configuring sharing and removing a bridge. The two
 * actions are judged by their result, their log file and a following inspect.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import melvavo.utils.WindowsNetworkBridgeStatus.State;

/**
 * Through WindowsNetworkBridgeManager with the PowerShell stand-in of stubs/windows on PATH (set by
 * the build), answering from the simulated network this test writes.
 */
class WindowsNetworkHelpTest {
    /**
     * The bridge adapter's GUID, repeated in the bridge entry's adapterGuid so the adapter and the
     * bridge can be matched.
     */
    private static final String BRIDGE_GUID = "{9A0B1C2D-0000-4000-8000-00000000B71D}";

    /**
     * Always starts from the base file, so edits from an earlier call never pile up. The variable
     * read at 307 must be set, or Path.of throws a NullPointerException.
     */
    private static JSONObject network(Consumer<JSONObject> change) throws Exception {
        JSONObject network = new JSONObject(Files.readString(Path.of("stubs/windows/network.json")));
        change.accept(network);
        Files.writeString(Path.of(System.getenv("MELVAVO_WINDOWS_NETWORK")), network.toString());
        return network;
    }

    /**
     * Looks an adapter up by name; an unknown name throws with that name, so a typo fails the test
     * loudly.
     */
    private static JSONObject adapter(JSONObject network, String name) {
        for (Object adapter : network.getJSONArray("adapters")) {
            if (((JSONObject) adapter).getString("name").equals(name)) return (JSONObject) adapter;
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Writes the edited network, then asks a new manager for just the state.
     */
    private static State state(Consumer<JSONObject> change) throws Exception {
        network(change);
        return new WindowsNetworkBridgeManager().inspect().getState();
    }

    /** WLAN and Ethernet joined in a bridge, whose own adapter carries the given addresses. */
    private static Consumer<JSONObject> bridge(String secondMember, String... bridgeAddresses) {
        // Adds an up bridge adapter that has a default gateway only when addresses are given. WLAN
        // is marked as a member and loses its gateway and addresses, and Ethernet is marked as a
        // member. memberGuids lists secondMember's GUID first and Ethernet's second, so later
        // edits at index 0 or 1 hit those two.
        return network -> {
            network.getJSONArray("adapters").put(new JSONObject().put("name", "Network Bridge")
                    .put("description", "Microsoft Network Adapter Multiplexor").put("guid", BRIDGE_GUID)
                    .put("interfaceIndex", 20).put("status", "Up").put("defaultGateway", bridgeAddresses.length > 0)
                    .put("ipv4", new JSONArray(List.of(bridgeAddresses))));
            adapter(network, "WLAN").put("bridgeMember", true).put("defaultGateway", false).put("ipv4", new JSONArray());
            adapter(network, "Ethernet").put("bridgeMember", true);
            network.put("bridge", new JSONObject().put("adapterGuid", BRIDGE_GUID).put("memberGuids",
                    new JSONArray(List.of(adapter(network, secondMember).getString("guid"), adapter(network, "Ethernet").getString("guid")))));
        };
    }

    @Test
    void stateFollowsTheNetworkWithoutBridge() throws Exception {
        // A wired adapter with its own gateway comes first: Wi-Fi is still preferred as upstream,
        // and the Ethernet adapter that is down comes after the one that is up.
        network(network -> {
            // Copies Ethernet through a toString round trip, so changing the copy leaves the
            // original adapter untouched.
            JSONObject wiredUpstream = new JSONObject(adapter(network, "Ethernet").toString()).put("name", "Ethernet 2")
                    .put("guid", "{E2}").put("defaultGateway", true).put("ipv4", new JSONArray(List.of("10.0.0.5")));
            JSONObject unplugged = new JSONObject(adapter(network, "Ethernet").toString()).put("name", "Ethernet 3")
                    .put("guid", "{E3}").put("status", "Disconnected");
            JSONArray adapters = network.getJSONArray("adapters");
            // New order: the disconnected copy, the wired copy with a gateway, then the base
            // file's first two adapters. The assertions below expect WLAN as upstream and
            // "Ethernet 2" as the Ethernet adapter.
            network.put("adapters", new JSONArray().put(unplugged).put(wiredUpstream).put(adapters.get(0)).put(adapters.get(1)));
        });
        WindowsNetworkBridgeStatus ready = new WindowsNetworkBridgeManager().inspect();
        assertEquals(State.READY, ready.getState());
        assertEquals("WLAN", ready.getUpstreamAdapter().name());
        assertEquals("Ethernet 2", ready.getEthernetAdapter().name());
        assertTrue(ready.shouldConfigureInternetSharing());

        // Each call starts from the base file again; dropping its second adapter leaves no
        // Ethernet adapter.
        assertEquals(State.NO_ETHERNET, state(network -> network.getJSONArray("adapters").remove(1)));
        assertEquals(State.NO_UPSTREAM, state(network -> adapter(network, "WLAN").put("defaultGateway", false)));
        // Ethernet holding only a 169.254 link-local address is read as a direct connection to the
        // device.
        assertEquals(State.DIRECT_CONNECTION, state(network -> adapter(network, "Ethernet").put("ipv4", new JSONArray(List.of("169.254.3.4")))));
        Consumer<JSONObject> sharing = network -> network.put("sharing", new JSONObject().put("enabled", true)
                .put("source", "wlan").put("target", "Ethernet"));
        assertEquals(State.INTERNET_SHARING, state(sharing));
        assertEquals(State.HEALTHY, state(sharing.andThen(network -> adapter(network, "Ethernet")
                .put("ipv4", new JSONArray(List.of("192.168.137.1"))))));
    }

    @Test
    void stateOfABridgeDependsOnItsMembersAndAddress() throws Exception {
        // Both members present and a routable address on the bridge adapter make the bridge
        // healthy.
        network(bridge("WLAN", "192.168.178.40"));
        WindowsNetworkBridgeStatus healthy = new WindowsNetworkBridgeManager().inspect();
        assertEquals(State.HEALTHY, healthy.getState());
        assertEquals("Network Bridge", healthy.getBridgeAdapter().name());
        assertEquals("WLAN", healthy.getUpstreamAdapter().name());
        // The same bridge with only a link-local address counts as broken.
        assertEquals(State.BROKEN, state(bridge("WLAN", "169.254.9.9")));
        assertEquals(State.FOREIGN_BRIDGE, state(bridge("WLAN", "192.168.178.40").andThen(network ->
                network.getJSONObject("bridge").getJSONArray("memberGuids").put("{33333333-AAAA-4000-8000-000000000003}"))));
        assertEquals(State.BROKEN, state(bridge("WLAN", "192.168.178.40").andThen(network ->
                network.getJSONObject("bridge").getJSONArray("memberGuids").remove(0))));
        assertEquals(State.FOREIGN_BRIDGE, state(bridge("WLAN", "192.168.178.40").andThen(network -> {
            network.getJSONArray("adapters").put(new JSONObject().put("name", "vEthernet").put("guid", "{V1}").put("status", "Up"));
            // Index 1 held Ethernet's GUID, so the bridge now joins WLAN with the vEthernet
            // adapter and counts as foreign.
            network.getJSONObject("bridge").getJSONArray("memberGuids").put(1, "{V1}");
        })));
    }

    @Test
    void failingScriptGivesError() throws Exception {
        // A "fail" entry makes the script fail with that text, which must appear in the error
        // message; the firewall check is then reported as unknown.
        network(network -> network.put("fail", "Get-NetAdapter: access denied"));
        WindowsNetworkBridgeStatus status = new WindowsNetworkBridgeManager().inspect();
        assertEquals(State.ERROR, status.getState());
        assertTrue(status.getErrorMessage().contains("access denied"), status.getErrorMessage());
        assertFalse(new WindowsNetworkBridgeManager().inspectDiscovery().firewallKnown());
    }

    @Test
    void discoveryDiagnosticsFromScriptOutput() throws Exception {
        // Adds an up tunnel adapter; the expected diagnostics have empty profile and product lists
        // and both flags true.
        network(network -> network.getJSONArray("adapters").put(new JSONObject().put("name", "wg0")
                .put("description", "WireGuard Tunnel").put("status", "Up")));
        assertEquals(new WindowsDiscoveryDiagnostics(true, List.of(), List.of(), true),
                new WindowsNetworkBridgeManager().inspectDiscovery());

        // Starts from the base file again, so the tunnel adapter is gone.
        network(network -> {
            network.getJSONArray("firewallProfiles").getJSONObject(2).put("allowInboundRules", false);
            network.getJSONArray("firewallProfiles").getJSONObject(1).put("allowInboundRules", false);
            network.put("firewallProducts", new JSONArray(List.of("Contoso Firewall")));
            network.put("vpnConnections", new JSONArray().put(new JSONObject().put("name", "Office").put("connected", false)));
        });
        // Two profiles block inbound rules, yet only "Public" is expected in the list. The
        // firewall product is listed, and with only a disconnected VPN the last flag turns false.
        assertEquals(new WindowsDiscoveryDiagnostics(true, List.of("Public"), List.of("Contoso Firewall"), false),
                new WindowsNetworkBridgeManager().inspectDiscovery());
    }

    @Test
    void configuringSharingOnAReadyNetworkFindsTheDevice() throws Exception {
        String ip = DiscoverySessionTest.lanAddress().getHostAddress();
        // Ties the Ethernet adapter to the index of the real interface holding the LAN address,
        // where the fake device replies.
        int lanIndex = NetworkInterface.getByInetAddress(DiscoverySessionTest.lanAddress()).getIndex();
        network(network -> adapter(network, "Ethernet").put("interfaceIndex", lanIndex));
        WindowsNetworkBridgeManager manager = new WindowsNetworkBridgeManager();
        WindowsNetworkBridgeManager.ActionResult result;
        // The fake device lives only while configureInternetSharing runs and is closed right
        // after.
        try (var device = new DiscoverySessionTest.FakeDevice(DiscoverySessionTest.ssdpReply(ip), List.of(), () -> 0)) {
            result = manager.configureInternetSharing(manager.inspect());
        }
        // The message is passed so a failure shows why the action did not succeed cleanly.
        assertTrue(result.success() && !result.warning(), result.message());
        assertEquals(I18n.text("Bridge.sharing.deviceReachable"), result.message());
        // The action writes a log whose path is in the result, and the log must name the ICS step.
        assertTrue(Files.readString(Path.of(result.logFile())).contains("ConfigureIcs"));
        // A fresh inspect reads HEALTHY, so the action's change persists in the described network.
        assertEquals(State.HEALTHY, manager.inspect().getState());
    }

    @Test
    void removingTheBridgeLeavesNone() throws Exception {
        // Starts from a broken bridge, since its only address is link-local.
        network(bridge("WLAN", "169.254.9.9"));
        WindowsNetworkBridgeManager manager = new WindowsNetworkBridgeManager();
        WindowsNetworkBridgeManager.ActionResult result = manager.remove(manager.inspect());
        assertTrue(result.success(), result.message());
        assertEquals(I18n.text("Bridge.bridge.removed"), result.message());
        assertTrue(Files.readString(Path.of(result.logFile())).contains("RemoveBridge"));
        WindowsNetworkBridgeStatus after = manager.inspect();
        assertFalse(after.isBridgeExists());
        // After removal, Ethernet is no longer marked as a bridge member either.
        assertFalse(after.getEthernetAdapter().bridgeMember());
    }
}
