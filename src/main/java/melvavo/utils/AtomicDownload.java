package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Copies a download into a temporary file beside the target and moves it onto the target in one
 * step once it is complete. A failed or cancelled download leaves no partial file and an existing
 * target untouched.
 */
final class AtomicDownload {
    private AtomicDownload() {
    }

    /**
     * Reports the bytes read so far after each block. totalBytes below 0 means the size was not
     * announced; otherwise fewer bytes fail the download.
     */
    static void copy(InputStream in, Path target, long totalBytes, BooleanSupplier cancelled,
                     LongConsumer progress) throws IOException {
        Path absolute = target.toAbsolutePath();
        Path temporary = Files.createTempFile(absolute.getParent(), absolute.getFileName() + ".", ".part");
        try {
            long read = 0;
            try (OutputStream out = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("Download cancelled");
                    out.write(buffer, 0, count);
                    read += count;
                    progress.accept(read);
                }
            }
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("Download cancelled");
            if (totalBytes >= 0 && read < totalBytes) {
                throw new IOException("Download incomplete: " + read + " of " + totalBytes + " bytes");
            }
            Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
