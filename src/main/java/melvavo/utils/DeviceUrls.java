package melvavo.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Web addresses of a device. */
public final class DeviceUrls {
    private DeviceUrls() {
    }

    /**
     * The reported address as a usable http(s) URL; an address without a scheme gets http://. With
     * nothing reported, the device's own IP is used. Anything else throws IllegalArgumentException.
     */
    public static String normalize(String candidate, String fallbackIp) {
        String value = candidate == null ? "" : candidate.trim();
        if (value.isEmpty()) {
            if (fallbackIp == null || fallbackIp.isBlank()) {
                throw new IllegalArgumentException("No address reported");
            }
            value = "http://" + fallbackIp.trim() + "/";
        } else if (!value.contains("://")) {
            value = "http://" + value;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IllegalArgumentException("Not an http(s) address: " + value);
            }
            if (uri.getHost() == null || uri.getHost().isBlank()) {
                throw new IllegalArgumentException("No host in address: " + value);
            }
            return uri.getPath() == null || uri.getPath().isEmpty() ? uri.resolve("/").toString() : uri.toString();
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid address: " + value, invalid);
        }
    }

    /** The demo page on the device's own web server. */
    public static String demo(DeviceInfo device) {
        return URI.create(normalize(device.getWebUrl(), device.getIp())).resolve("/demo/").toString();
    }
}
