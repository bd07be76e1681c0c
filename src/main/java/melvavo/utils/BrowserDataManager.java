package melvavo.utils;

import java.io.IOException;

public final class BrowserDataManager {
    private BrowserDataManager() {
    }

    public static void requestCacheDeletion() throws IOException {
        throw new UnsupportedOperationException("Browser data: issue 4");
    }

    public static void requestLocalStorageDeletion() throws IOException {
        throw new UnsupportedOperationException("Browser data: issue 4");
    }

    public static void deleteRequestedData() throws IOException {
    }
}
