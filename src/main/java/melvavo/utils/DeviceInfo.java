/*
 * Immutable value holding one device's address, title, host name, serial number, web address,
 * firmware and type, together with the name, display name and kind of the local interface that
 * reached it. The constructor sets every field once and the getters only read them; nothing is
 * checked, so any field may be null.
 */
package melvavo.utils;

/**
 * One discovered device as SSDPClient and NetworkScanner report it, with the local network
 * interface it answered on.
 */
public final class DeviceInfo {
    private final String ip;
    private final String title;
    private final String hostName;
    private final String serialNumber;
    private final String webUrl;
    private final String firmwareVersion;
    private final String deviceType;
    private final String interfaceName;
    private final String interfaceDisplayName;
    private final String interfaceType;

    /**
     * All ten parameters are strings, so swapped arguments still compile; callers must keep this
     * exact order.
     */
    public DeviceInfo(String ip, String title, String hostName, String serialNumber, String webUrl,
                      String firmwareVersion, String deviceType, String interfaceName,
                      String interfaceDisplayName, String interfaceType) {
        this.ip = ip;
        this.title = title;
        this.hostName = hostName;
        this.serialNumber = serialNumber;
        // Passed to DeviceUrls.normalize, which falls back to the IP when this is null or blank.
        this.webUrl = webUrl;
        this.firmwareVersion = firmwareVersion;
        this.deviceType = deviceType;
        this.interfaceName = interfaceName;
        this.interfaceDisplayName = interfaceDisplayName;
        this.interfaceType = interfaceType;
    }

    public String getIp() { return ip; }
    public String getTitle() { return title; }
    public String getHostName() { return hostName; }
    public String getSerialNumber() { return serialNumber; }
    public String getWebUrl() { return webUrl; }
    /**
     * DeviceCompatibility.check counts a null or blank version as supported.
     */
    public String getFirmwareVersion() { return firmwareVersion; }
    public String getDeviceType() { return deviceType; }
    public String getInterfaceName() { return interfaceName; }
    public String getInterfaceDisplayName() { return interfaceDisplayName; }
    public String getInterfaceType() { return interfaceType; }
}
