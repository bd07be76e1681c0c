/*
 * Tests UpdateManager's version ordering and its choice of the newest usable entry from a version
 * list. It also tests AtomicDownload.copy: a complete copy replaces the target and reports
 * progress, a cancelled copy leaves no file, and a short body fails and keeps the old target. Each
 * download test lists the temp directory at the end to prove no temporary file is left beside the
 * target.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateDownloadTest {
    /**
     * 300,000 bytes, large enough that copy reports progress more than once.
     */
    private static final byte[] INSTALLER = new byte[300_000];

    static {
        // i * 31 cast to byte gives a repeating non-zero pattern, so a shifted or lost chunk
        // changes the content. For example, i = 9 gives 279, stored as 23.
        for (int i = 0; i < INSTALLER.length; i++) INSTALLER[i] = (byte) (i * 31);
    }

    @TempDir
    Path dir;

    /**
     * Lists the temp directory's direct entries only.
     */
    private List<Path> files() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.toList();
        }
    }

    @Test
    void onlyAStrictlyNewerVersionIsOffered() {
        assertTrue(UpdateManager.compareVersions("1.2.0", "1.1.0") > 0);
        // Components compare as numbers, so 10 beats 9; a string comparison would order them the
        // other way.
        assertTrue(UpdateManager.compareVersions("1.10", "1.9.5") > 0);
        // A "-beta" suffix does not lift 1.2.0 below 1.1.0.
        assertTrue(UpdateManager.compareVersions("1.1.0", "1.2.0-beta") < 0);
        // Missing trailing components count as zero.
        assertEquals(0, UpdateManager.compareVersions("1.2", "1.2.0"));
        // A non-numeric version compares equal to 9.0.0, so under the strictly-newer rule it is
        // never offered as an update.
        assertEquals(0, UpdateManager.compareVersions("9.0.0", "development"));
    }

    @Test
    void newestUsableEntryForThisSystemIsChosen() {
        // The newer 1.5.0 entry, whose name climbs out with "../", and the 1.6.0 entry, which has
        // no name, must both be skipped. The "win" entry 1.4.0 must not be chosen on the system
        // the test runs on. Among the rest, 1.3.0 beats 1.2.5 and 1.2.0.
        String versions = """
                {"versionen": [
                  {"version": "1.2.0", "name": "melvavo_1.2.0_amd64.deb", "os": "Linux"},
                  {"version": "1.4.0", "name": "melvavo-1.4.0-setup.exe", "os": "win"},
                  {"version": "1.5.0", "name": "../melvavo_1.5.0_amd64.deb", "os": "linux"},
                  {"version": "1.6.0", "os": "linux"},
                  {"version": "1.3.0", "name": "melvavo_1.3.0_amd64.deb", "os": "linux"},
                  {"version": "1.2.5", "name": "melvavo_1.2.5_amd64.deb", "os": "linux"}
                ]}""";
        assertEquals(new UpdateManager.UpdateInfo("1.3.0", "melvavo_1.3.0_amd64.deb"),
                UpdateManager.findNewestVersion(versions));
        // The list key is "versionen"; a document without it throws JSONException rather than
        // yielding no update.
        assertThrows(JSONException.class, () -> UpdateManager.findNewestVersion("{\"versions\": []}"));
    }

    @Test
    void completeDownloadReplacesTheTargetAndReportsProgress() throws Exception {
        Path target = Files.writeString(dir.resolve("melvavo.deb"), "old");
        List<Long> progress = new CopyOnWriteArrayList<>();
        // Passes the expected length so copy can detect a short body; the cancel check always
        // answers false, and progress collects byte counts.
        AtomicDownload.copy(new ByteArrayInputStream(INSTALLER), target, INSTALLER.length, () -> false, progress::add);
        assertArrayEquals(INSTALLER, Files.readAllBytes(target));
        // The last report equals the full length.
        assertEquals(INSTALLER.length, progress.getLast());
        assertTrue(progress.size() > 1);
        // Only the target remains, so the temporary file was moved into place rather than left
        // behind.
        assertEquals(List.of(target), files());
    }

    @Test
    void cancelledDownloadLeavesNoFile() throws Exception {
        Path target = dir.resolve("melvavo.deb");
        List<Long> progress = new CopyOnWriteArrayList<>();
        assertThrows(InterruptedIOException.class, () -> AtomicDownload.copy(new ByteArrayInputStream(INSTALLER),
                target, INSTALLER.length, () -> !progress.isEmpty(), progress::add));
        assertEquals(List.of(), files());
    }

    @Test
    void shortBodyFailsAndKeepsTheExistingTarget() throws Exception {
        Path target = Files.writeString(dir.resolve("melvavo.deb"), "old");
        IOException failure = assertThrows(IOException.class, () -> AtomicDownload.copy(
                new ByteArrayInputStream(INSTALLER, 0, 1000), target, INSTALLER.length, () -> false, read -> { }));
        // The message states bytes received against bytes expected.
        assertTrue(failure.getMessage().contains("1000 of 300000"), failure.getMessage());
        assertEquals("old", Files.readString(target));
        assertEquals(List.of(target), files());
    }
}
