/*
 * Every operation goes through run, which copies the bundled script into the data folder, starts
 * PowerShell with an operation name and arguments, and parses the single JSON object the script
 * prints. inspect turns that object into a WindowsNetworkBridgeStatus through decide;
 * inspectDiscovery reduces it to firewall and VPN findings. configureInternetSharing and remove go
 * through action, which adds a log file to each call and maps the script's success flag to an
 * ActionResult. configureInternetSharing also passes WindowsIcsRecovery a probe that scans by SSDP
 * on the Ethernet adapter's interface index.
 */
package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import melvavo.utils.WindowsNetworkBridgeStatus.Adapter;
import melvavo.utils.WindowsNetworkBridgeStatus.State;

/**
 * Windows network help. A bundled PowerShell script gathers the facts and carries out the actions
 * with administrator rights; the decisions are made here.
 */
public final class WindowsNetworkBridgeManager {
    private static final String SCRIPT = "network-bridge.ps1";
    /**
     * Matched as substrings of the lowercased adapter name and description, so an adapter
     * described as "WireGuard Tunnel" matches "wireguard".
     */
    private static final Set<String> VPN_WORDS = Set.of("vpn", "wireguard", "wintun", "openvpn", "tap-windows",
            "tailscale", "zerotier", "hamachi", "mullvad", "nordlynx");

    /**
     * The three-argument form sets warning to false; failure also leaves logFile empty, meaning no
     * log exists.
     */
    public record ActionResult(boolean success, String message, String logFile, boolean warning) {
        public ActionResult(boolean success, String message, String logFile) {
            this(success, message, logFile, false);
        }

        public static ActionResult failure(String message) {
            return new ActionResult(false, message, "");
        }
    }

    public WindowsNetworkBridgeStatus inspect() {
        try {
            // decide runs inside the try as well, so malformed facts also become an error status
            // rather than an exception.
            return decide(run("Inspect", Duration.ofMinutes(2)));
        } catch (Exception exception) {
            return WindowsNetworkBridgeStatus.error(I18n.text("Bridge.error.script", exception.getMessage()));
        }
    }

    /** A script that fails leaves the firewall unknown and reports nothing else. */
    public WindowsDiscoveryDiagnostics inspectDiscovery() {
        JSONObject facts;
        try {
            facts = run("InspectDiscovery", Duration.ofMinutes(2));
        } catch (Exception exception) {
            System.err.println("Windows discovery diagnostics failed: " + exception.getMessage());
            return new WindowsDiscoveryDiagnostics(false, List.of(), List.of(), false);
        }
        JSONArray profiles = facts.optJSONArray("firewallProfiles");
        List<String> restricted = new ArrayList<>();
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            // An active profile that blocks incoming connections even for allowed programs.
            if (profile.optBoolean("enabled") && profile.optBoolean("active") && !profile.optBoolean("allowInboundRules", true)) {
                restricted.add(profile.optString("name"));
            }
        }
        List<String> products = strings(facts.optJSONArray("firewallProducts"));
        boolean vpn = false;
        JSONArray connections = facts.optJSONArray("vpnConnections");
        for (int i = 0; connections != null && i < connections.length(); i++) {
            // With |=, one connected entry is enough to keep vpn true.
            vpn |= connections.getJSONObject(i).optBoolean("connected");
        }
        for (Adapter adapter : adapters(facts.optJSONArray("adapters"))) {
            String text = (adapter.name() + " " + adapter.description()).toLowerCase(Locale.ROOT);
            // Only adapters that are up count, so an installed but disconnected VPN adapter does
            // not set the flag.
            vpn |= adapter.isUp() && VPN_WORDS.stream().anyMatch(text::contains);
        }
        // The firewall counts as known whenever the profiles array was present, even if it is
        // empty.
        return new WindowsDiscoveryDiagnostics(profiles != null, restricted, products, vpn);
    }

    /**
     * Sets up sharing from the upstream to the Ethernet adapter unless it already is, then waits
     * for a device on the Ethernet adapter, restarting that adapter once if none answers.
     */
    public ActionResult configureInternetSharing(WindowsNetworkBridgeStatus status) {
        Adapter upstream = status.getUpstreamAdapter();
        Adapter ethernet = status.getEthernetAdapter();
        // The status must name both adapters, since their names and interface index are read here;
        // the operation name comes from WindowsIcsRecovery.
        return WindowsIcsRecovery.recover(!status.shouldConfigureInternetSharing(),
                operation -> action(operation, "-Upstream", upstream.name(), "-Ethernet", ethernet.name()),
                timeout -> probe(ethernet.interfaceIndex(), timeout));
    }

    public ActionResult remove(WindowsNetworkBridgeStatus status) {
        // The member GUIDs travel as one comma-separated argument.
        ActionResult result = action("RemoveBridge", "-BridgeMembers", String.join(",", status.getBridgeGuids()));
        // On success the script's message is replaced by the localized text, while its log file is
        // kept.
        return result.success() ? new ActionResult(true, I18n.text("Bridge.bridge.removed"), result.logFile()) : result;
    }

    /**
     * The states as WindowsNetworkBridgeStatus.State describes them. The bridge melvavo sets up
     * joins one Wi-Fi adapter with one wired adapter; a bridge of physical adapters only, with at
     * most one of each, is melvavo's, and BROKEN while a member is missing or it has no address.
     */
    static WindowsNetworkBridgeStatus decide(JSONObject facts) {
        List<Adapter> adapters = adapters(facts.optJSONArray("adapters"));
        // Upstream candidates are up, carry the default gateway and a regular IPv4 address, and
        // are not bridge members; among them a Wi-Fi adapter is preferred.
        Adapter gateway = pick(adapters, adapter -> adapter.isUp() && adapter.defaultGateway()
                && adapter.hasRegularIpv4Address() && !adapter.bridgeMember(), Adapter::wifi);
        Adapter upstream = gateway;
        // Ethernet candidates are physical, not Wi-Fi and not the upstream chosen above; adapters
        // that are up are preferred.
        Adapter ethernet = pick(adapters, adapter -> adapter.physical() && !adapter.wifi() && adapter != gateway,
                Adapter::isUp);
        JSONObject bridge = facts.optJSONObject("bridge");
        JSONObject sharing = facts.optJSONObject("sharing", new JSONObject());
        boolean sharingEnabled = sharing.optBoolean("enabled");
        String source = sharing.optString("source");
        String target = sharing.optString("target");
        Adapter bridgeAdapter = null;
        List<String> members = List.of();
        State state;
        if (bridge != null) {
            String bridgeGuid = bridge.optString("adapterGuid");
            // Null when the bridge's own adapter is not in the adapter list, which keeps the state
            // from being HEALTHY.
            bridgeAdapter = adapters.stream().filter(adapter -> adapter.guid().equalsIgnoreCase(bridgeGuid)).findFirst().orElse(null);
            members = strings(bridge.optJSONArray("memberGuids"));
            List<String> memberGuids = members;
            List<Adapter> joined = adapters.stream()
                    .filter(adapter -> memberGuids.stream().anyMatch(adapter.guid()::equalsIgnoreCase)).toList();
            List<Adapter> wifiMembers = joined.stream().filter(Adapter::wifi).toList();
            List<Adapter> wiredMembers = joined.stream().filter(adapter -> !adapter.wifi()).toList();
            if (joined.size() == members.size() && joined.stream().allMatch(Adapter::physical)
                    && wifiMembers.size() <= 1 && wiredMembers.size() <= 1) {
                // For melvavo's bridge, its members replace the upstream and Ethernet adapters
                // picked above.
                if (!wifiMembers.isEmpty()) upstream = wifiMembers.getFirst();
                if (!wiredMembers.isEmpty()) ethernet = wiredMembers.getFirst();
                // Example: one Wi-Fi and one wired member with the bridge up and holding a regular
                // address gives HEALTHY; a wired member alone gives BROKEN.
                state = wifiMembers.size() == 1 && wiredMembers.size() == 1 && bridgeAdapter != null && bridgeAdapter.isUp()
                        && bridgeAdapter.hasRegularIpv4Address() ? State.HEALTHY : State.BROKEN;
            } else {
                state = State.FOREIGN_BRIDGE;
            }
        } else if (sharingEnabled && upstream != null && ethernet != null
                && upstream.name().equalsIgnoreCase(source) && ethernet.name().equalsIgnoreCase(target)) {
            state = ethernet.isUp() && ethernet.hasRegularIpv4Address() ? State.HEALTHY : State.INTERNET_SHARING;
        } else if (ethernet == null) {
            state = State.NO_ETHERNET;
        } else if (upstream == null) {
            state = State.NO_UPSTREAM;
        } else if (ethernet.isUp() && ethernet.hasLinkLocalAddress() && !ethernet.hasRegularIpv4Address()) {
            state = State.DIRECT_CONNECTION;
        } else {
            state = State.READY;
        }
        return new WindowsNetworkBridgeStatus(state, upstream, ethernet, bridgeAdapter, bridge != null, members,
                sharingEnabled, source, target, null);
    }

    private static Adapter pick(List<Adapter> adapters, Predicate<Adapter> usable, Predicate<Adapter> preferred) {
        // false sorts before true, so negating preferred puts preferred adapters first; min keeps
        // the first of equal ones, so ties follow the script's order.
        return adapters.stream().filter(usable)
                .min(Comparator.comparing((Adapter adapter) -> !preferred.test(adapter))).orElse(null);
    }

    private static List<Adapter> adapters(JSONArray array) {
        List<Adapter> adapters = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject adapter = array.getJSONObject(i);
            // Missing fields become empty strings, false flags, an interface index of -1 and an
            // empty IPv4 list.
            adapters.add(new Adapter(adapter.optString("name"), adapter.optString("description"),
                    adapter.optString("guid"), adapter.optInt("interfaceIndex", -1), adapter.optString("status"),
                    adapter.optBoolean("wifi"), adapter.optBoolean("physical"), adapter.optBoolean("bridgeMember"),
                    adapter.optBoolean("defaultGateway"), strings(adapter.optJSONArray("ipv4"))));
        }
        return adapters;
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        // optString gives an empty string for a JSON null and the text form of any non-string
        // value.
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    /** An action of the script, with its own log in the program's log folder. */
    private ActionResult action(String operation, String... arguments) {
        // The name holds the operation and a yyyyMMdd-HHmmss stamp of the moment of the call.
        Path log = JcefRuntime.getLogDir().resolve("windows-network-" + operation + "-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".log");
        List<String> all = new ArrayList<>(List.of(arguments));
        all.add("-LogFile");
        all.add(log.toString());
        try {
            Files.createDirectories(log.getParent());
            // Actions may take up to 10 minutes, while inspections get 2.
            JSONObject result = run(operation, Duration.ofMinutes(10), all.toArray(String[]::new));
            // An empty log path tells the caller that the script wrote no log.
            String logFile = Files.exists(log) ? log.toString() : "";
            return result.optBoolean("success")
                    ? new ActionResult(true, result.optString("message"), logFile)
                    : new ActionResult(false, I18n.text("Bridge.error.actionFailed") + "\n" + result.optString("message"), logFile);
        } catch (Exception exception) {
            return ActionResult.failure(I18n.text("Bridge.error.actionFailed") + "\n" + exception.getMessage());
        }
    }

    /** Looks for a device by SSDP on one adapter until one answers or the time is up. */
    private static boolean probe(int interfaceIndex, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        SSDPClient client = new SSDPClient();
        try {
            while (System.nanoTime() < deadline) {
                long started = System.nanoTime();
                // Each scan gets all the remaining time and returns true as soon as any device
                // answers on that interface.
                if (!client.scanDetailed(Duration.ofNanos(deadline - started), interfaceIndex).devices().isEmpty()) return true;
                // Without that adapter the scan returns at once; the pause keeps this from spinning.
                TimeUnit.MILLISECONDS.sleep(Math.max(0, 1000 - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)));
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so the caller still sees it; the probe then reports
            // false.
            Thread.currentThread().interrupt();
        } catch (IOException exception) {
            System.err.println("Device probe failed: " + exception.getMessage());
        }
        return false;
    }

    /** Runs the bundled script and reads the JSON object it prints. */
    private static JSONObject run(String operation, Duration timeout, String... arguments) throws Exception {
        // The script is copied again on every run, overwriting any earlier copy, so the bundled
        // version is the one that runs.
        Path script = JcefRuntime.dataDir().resolve("windows").resolve(SCRIPT);
        Files.createDirectories(script.getParent());
        try (InputStream bundled = WindowsNetworkBridgeManager.class.getResourceAsStream("/melvavo/windows/" + SCRIPT)) {
            if (bundled == null) throw new IOException("Missing " + SCRIPT);
            Files.copy(bundled, script, StandardCopyOption.REPLACE_EXISTING);
        }
        // Bypass applies to this PowerShell process only, so a restrictive execution policy does
        // not block the script.
        List<String> command = new ArrayList<>(List.of("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-File", script.toString(), "-Operation", operation));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).start();
        // stderr is drained on another thread while stdout is read, so a full error pipe cannot
        // stall the script.
        CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException exception) {
                return exception.getMessage();
            }
        });
        String output;
        String error;
        try {
            // stdout is read to its end first; waitFor then allows up to the timeout for the
            // process to exit.
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                throw new IOException("PowerShell did not finish: " + operation);
            }
            error = errors.get(5, TimeUnit.SECONDS);
        } finally {
            // destroy in finally ends the process when the wait timed out or threw; after a normal
            // exit it has no effect.
            process.destroy();
        }
        // This is reached only after the process has exited; the error text falls back to the exit
        // code when stderr was empty.
        if (process.exitValue() != 0 || !output.startsWith("{")) {
            throw new IOException(error.isEmpty() ? "PowerShell failed with exit code " + process.exitValue() : error);
        }
        // Output that starts with { but is not valid JSON throws JSONException to the caller.
        return new JSONObject(output);
    }
}
