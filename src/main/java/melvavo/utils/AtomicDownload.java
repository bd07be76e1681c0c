package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

final class AtomicDownload {
    private AtomicDownload() {
    }

    static void copy(InputStream in, Path target, long totalBytes, BooleanSupplier cancelled,
                     LongConsumer progress) throws IOException {
        throw new UnsupportedOperationException("Update download: issue 5");
    }
}
