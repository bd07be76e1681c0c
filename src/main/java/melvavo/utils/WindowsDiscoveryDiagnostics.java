/*
 * Findings of inspectDiscovery: restrictive firewall profiles, firewall products, VPN use.
 */
package melvavo.utils;

import java.util.List;

public record WindowsDiscoveryDiagnostics(boolean firewallKnown, List<String> restrictedProfiles,
                                          List<String> firewallProducts, boolean vpnPresent) {
}
