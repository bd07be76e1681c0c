package melvavo.utils;

public final class OfflineHelpPage {
    private OfflineHelpPage() {
    }

    public static String url() {
        throw new UnsupportedOperationException("Embedded browser: issue 4");
    }
}
