package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules by which SSDP headers and UDP/JSON replies become devices. */
class DiscoveryRepliesTest {
    private final NetworkInterface nif = NetworkInterface.networkInterfaces().findFirst().orElseThrow();

    DiscoveryRepliesTest() throws Exception {
    }

    private DeviceInfo ssdp(String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new SSDPClient().parseDevice(map, nif);
    }

    @Test
    void ssdpHeadersGiveIpTitleAndVersion() {
        DeviceInfo device = ssdp("LOCATION", "http://10.1.2.3:8080/desc.xml", "X-STATION-ID", " 4 2",
                "X-DEVICE-KIND", "smart cube", "X-APP-VERSION", "3.4.0");
        assertEquals("10.1.2.3", device.getIp());
        assertEquals("Smartcube42", device.getTitle());
        assertEquals("3.4.0", device.getFirmwareVersion());
        assertEquals("http://10.1.2.3/", device.getWebUrl());
        assertEquals(nif.getName(), device.getInterfaceName());

        assertThrows(IllegalArgumentException.class, () -> ssdp("X-STATION-ID", "4"));
        assertThrows(IllegalArgumentException.class, () -> ssdp("LOCATION", "/relative/only"));
    }

    @Test
    void missingStationIdFallsBackToTheHostName() {
        DeviceInfo digits = ssdp("LOCATION", "http://10.1.2.3/", "X-HOSTNAME", "velobox-12a3");
        assertEquals("123", digits.getSerialNumber());
        assertEquals("Velobox123", digits.getTitle());
        assertEquals("", digits.getFirmwareVersion());
        assertEquals("Mybox", ssdp("LOCATION", "http://10.1.2.3/", "X-HOSTNAME", "my box").getTitle());
        assertEquals("Smartcube", ssdp("LOCATION", "http://10.1.2.3/", "X-DEVICE-KIND", "SMARTCUBE").getTitle());
    }

    private DeviceInfo json(String payload) throws Exception {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName("10.5.5.5"), 45892);
        return new NetworkScanner().parseResponse(packet,
                new NetworkScanner.InterfaceTarget(null, null, "eth0", "Ethernet", "LAN"));
    }

    @Test
    void jsonReplyIsAcceptedByTypeOrKeyword() throws Exception {
        assertNull(json("{\"type\":\"printer\",\"name\":\"Office\"}"));
        assertNull(json("not json"));
        DeviceInfo byType = json("{\"type\":\"velobox-discovery-response\"}");
        assertEquals("10.5.5.5", byType.getIp());
        assertEquals("Velobox", byType.getTitle());
        assertEquals("http://10.5.5.5/", byType.getWebUrl());
        DeviceInfo byKeyword = json("{\"product\":\"SmartCube Pro\"}");
        assertEquals("SmartCube Pro", byKeyword.getDeviceType());
        assertEquals("SmartCube Pro", byKeyword.getTitle());
    }

    @Test
    void jsonReplyKeysAndTheirFallbacks() throws Exception {
        DeviceInfo device = json("{\"kind\":\"velobox-discovery-response\",\"deviceName\":\"Bay 3\",\"ip\":\"10.6.6.6\","
                + "\"hostName\":\"vb-3\",\"serial\":\"S3\",\"version\":3.5,\"url\":\"10.6.6.6:8080/ui\",\"nested\":{\"a\":1}}");
        assertEquals("10.6.6.6", device.getIp());
        assertEquals("Bay 3", device.getTitle());
        assertEquals("vb-3", device.getHostName());
        assertEquals("S3", device.getSerialNumber());
        assertEquals("3.5", device.getFirmwareVersion());
        assertEquals("http://10.6.6.6:8080/ui", device.getWebUrl());
        assertEquals("Ethernet", device.getInterfaceDisplayName());
    }
}
