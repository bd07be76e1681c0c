package melvavo.utils;

/** Whether melvavo can work with a device's firmware. */
public final class DeviceCompatibility {
    /** The oldest firmware melvavo supports. */
    public static final String MINIMUM_VERSION = "3.3.0";

    public enum Status {
        SUPPORTED,
        TOO_OLD
    }

    private DeviceCompatibility() {
    }

    /** A version that is not reported is not counted as too old. */
    public static Status check(String firmwareVersion) {
        if (firmwareVersion == null || firmwareVersion.isBlank()) {
            return Status.SUPPORTED;
        }
        return UpdateManager.compareVersions(firmwareVersion, MINIMUM_VERSION) < 0 ? Status.TOO_OLD : Status.SUPPORTED;
    }
}
