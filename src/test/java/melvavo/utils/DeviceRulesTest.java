package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DeviceRulesTest {

    @Test
    void normalizeMakesAUsableHttpAddress() {
        assertEquals("http://10.1.2.3/", DeviceUrls.normalize(null, "10.1.2.3"));
        assertEquals("http://10.1.2.3/", DeviceUrls.normalize("  ", " 10.1.2.3 "));
        assertEquals("http://velobox.local:8080/", DeviceUrls.normalize("velobox.local:8080", "10.1.2.3"));
        assertEquals("https://10.1.2.3/app", DeviceUrls.normalize("https://10.1.2.3/app", null));
        assertThrows(IllegalArgumentException.class, () -> DeviceUrls.normalize(null, null));
        assertThrows(IllegalArgumentException.class, () -> DeviceUrls.normalize("ftp://10.1.2.3/", "10.1.2.3"));
        assertThrows(IllegalArgumentException.class, () -> DeviceUrls.normalize("http://bad host/", null));
    }

    @Test
    void demoPageLiesOnTheDeviceServer() {
        DeviceInfo device = new DeviceInfo("10.1.2.3", "Velobox7", "", "7", "http://10.1.2.3/setup/index.html",
                "3.4.0", "Velobox", "eth0", "eth0", "LAN");
        assertEquals("http://10.1.2.3/demo/", DeviceUrls.demo(device));
    }

    @Test
    void firmwareBelowTheMinimumIsTooOld() {
        assertEquals(DeviceCompatibility.Status.TOO_OLD, DeviceCompatibility.check("3.2.9"));
        assertEquals(DeviceCompatibility.Status.TOO_OLD, DeviceCompatibility.check("2.10"));
        assertEquals(DeviceCompatibility.Status.SUPPORTED, DeviceCompatibility.check("3.3"));
        assertEquals(DeviceCompatibility.Status.SUPPORTED, DeviceCompatibility.check("3.10.0_release"));
        assertEquals(DeviceCompatibility.Status.SUPPORTED, DeviceCompatibility.check(null));
        assertEquals(DeviceCompatibility.Status.SUPPORTED, DeviceCompatibility.check(""));
    }
}
