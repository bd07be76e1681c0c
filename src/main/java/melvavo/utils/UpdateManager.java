/*
 * Checks a remote version.json for a newer release for the running operating system and, if the
 * user agrees, downloads and opens the installer. checkForUpdatesAsync fetches the list off the
 * EDT. findNewestVersion keeps the highest valid entry for this OS, and a strictly newer version
 * is passed to the EDT with invokeLater. From there control runs through a confirm dialog, a save
 * chooser, a modal progress dialog driven by a SwingWorker, and finally the desktop open action.
 * Failures of the check are only written to stderr, while download failures are shown to the user.
 */
package melvavo.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prüft online, ob eine neuere Version der Anwendung verfügbar ist. Entscheidend ist die Versionsnummer
 * im Feld {@code version}; das Suffix wird nicht produktiv interpretiert.
 */
public final class UpdateManager {
    /**
     * Both the version list and each installer file are resolved against this base. It must end
     * with a slash, or URI.resolve would replace its last path segment instead of appending to it.
     */
    private static final String BASE_URL = "https://downloads.updates.example/melvavo/";
    private static final String VERSION_URL = BASE_URL + "version.json";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    /**
     * One client is shared by the version check and the downloads. Its connect timeout applies to
     * both, while each request sets its own overall timeout. NORMAL follows redirects except from
     * HTTPS to HTTP.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(CONNECT_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private UpdateManager() {
    }

    /**
     * Returns at once. The request, the parsing and the comparison run on the HttpClient's
     * threads, and only the dialog is scheduled on the EDT. Any failure in the chain, such as a
     * non-2xx status or malformed JSON, lands in exceptionally and is only logged, so the user
     * sees nothing.
     */
    public static void checkForUpdatesAsync(Component parent) {
        // Read once, so the User-Agent header and the later comparison use the same value.
        String currentVersion = getCurrentVersion();
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(VERSION_URL))
            .timeout(REQUEST_TIMEOUT)
            .header("Accept", "application/json")
            .header("User-Agent", "melvavo/" + currentVersion)
            .GET()
            .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Throwing here skips thenAccept and passes the status to exceptionally.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("Versionsprüfung fehlgeschlagen. HTTP-Status: " + response.statusCode());
                }
                // A JSONException from malformed text or a missing array takes the same path to
                // exceptionally.
                return findNewestVersion(response.body());
            })
            .thenAccept(updateInfo -> {
                // null means no entry matched this OS with a usable name and version.
                if (updateInfo == null) {
                    return;
                }

                // With currentVersion "development", compareVersions always returns 0, so a
                // development build never prompts.
                int comparison = compareVersions(updateInfo.version(), currentVersion);
                // Only a strictly newer version prompts. For example, remote "2.1.0" against a
                // current "2.1" compares as 0 and returns here.
                if (comparison <= 0) {
                    return;
                }

                // Swing components must be created on the EDT, and this callback runs on a client
                // thread.
                SwingUtilities.invokeLater(() -> showUpdateDialog(parent, currentVersion, updateInfo));
            })
            .exceptionally(exception -> {
                // The cause is unwrapped because the stage wraps failures in a
                // CompletionException.
                System.err.println("Die Updateprüfung konnte nicht durchgeführt werden: "
                    + getRootCauseMessage(exception));
                return null;
            });
    }

    /**
     * Tries the system property melvavo.version first, then the package's manifest
     * Implementation-Version, then the literal "development". Blank values are skipped and the
     * others are trimmed.
     */
    public static String getCurrentVersion() {
        String systemVersion = System.getProperty("melvavo.version");
        if (systemVersion != null && !systemVersion.isBlank()) {
            return systemVersion.trim();
        }

        Package applicationPackage = UpdateManager.class.getPackage();
        if (applicationPackage != null) {
            String manifestVersion = applicationPackage.getImplementationVersion();
            if (manifestVersion != null && !manifestVersion.isBlank()) {
                return manifestVersion.trim();
            }
        }

        return "development";
    }

    /**
     * Expects a root object with the array "versionen". Entries are skipped if version, name or os
     * is empty, if os differs from getCurrentOs, or if the name contains path parts. Only a
     * strictly greater version replaces the current best, so on a tie the earlier entry wins.
     * Returns null when nothing qualifies.
     */
    static UpdateInfo findNewestVersion(String jsonText) {
        JSONObject root = new JSONObject(jsonText);
        JSONArray versions = root.getJSONArray("versionen");
        String currentOs = getCurrentOs();
        UpdateInfo newestVersion = null;

        for (int index = 0; index < versions.length(); index++) {
            JSONObject entry = versions.getJSONObject(index);
            String version = entry.optString("version", "").trim();
            String fileName = entry.optString("name", "").trim();
            // Lowercased so that "Win" in the JSON matches the lowercase token from getCurrentOs.
            String operatingSystem = entry.optString("os", "").trim().toLowerCase();

            if (version.isEmpty() || fileName.isEmpty() || operatingSystem.isEmpty()
                || !operatingSystem.equals(currentOs)) {
                continue;
            }
            // The name becomes both the default save file name and the last URL segment. Names
            // with a slash, a backslash or ".." are therefore logged and skipped.
            if (!isSafeFileName(fileName)) {
                System.err.println("Ungültiger Dateiname in version.json: " + fileName);
                continue;
            }

            UpdateInfo candidate = new UpdateInfo(version, fileName);
            // Example: "2.1" is followed by "2.0.5". Comparing 2.0.5 with 2.1 differs at the
            // second part (0 < 1), gives a negative result, and keeps 2.1.
            if (newestVersion == null || compareVersions(candidate.version(), newestVersion.version()) > 0) {
                newestVersion = candidate;
            }
        }

        return newestVersion;
    }

    /**
     * Plain substring checks, so "a..b.exe" is rejected too, since any ".." counts.
     */
    private static boolean isSafeFileName(String fileName) {
        return !fileName.contains("/") && !fileName.contains("\\") && !fileName.contains("..");
    }

    /**
     * Maps os.name to the tokens of the JSON "os" field. For example, "Windows 11" gives "win",
     * "Mac OS X" gives "mac" and "Linux" gives "linux". "win" is tested first. Any other name
     * yields "unknown", which matches only an entry whose os is literally "unknown".
     */
    private static String getCurrentOs() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return "win";
        }
        if (osName.contains("mac")) {
            return "mac";
        }
        if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            return "linux";
        }
        return "unknown";
    }

    /**
     * Runs on the EDT. The "development" marker is swapped for a localized label only in the
     * message text.
     */
    private static void showUpdateDialog(Component parent, String currentVersion, UpdateInfo updateInfo) {
        String displayedCurrentVersion = "development".equals(currentVersion)
            ? I18n.text("Update.development")
            : currentVersion;
        String message = I18n.text("Update.available.message", displayedCurrentVersion, updateInfo.version());

        int result = JOptionPane.showConfirmDialog(
            parent,
            message,
            I18n.text("Update.available.title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        // Any other result, including closing the dialog, ends the flow without downloading.
        if (result == JOptionPane.YES_OPTION) {
            chooseDownloadLocation(parent, updateInfo);
        }
    }

    /**
     * Preselects the installer's file name and asks before overwriting an existing file.
     * Cancelling at either point ends the flow without a download.
     */
    private static void chooseDownloadLocation(Component parent, UpdateInfo updateInfo) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(I18n.text("Update.save.title"));
        fileChooser.setSelectedFile(new File(updateInfo.fileName()));
        addFileFilter(fileChooser, updateInfo.fileName());

        int result = fileChooser.showSaveDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path targetFile = fileChooser.getSelectedFile().toPath();
        if (Files.exists(targetFile)) {
            int overwriteResult = JOptionPane.showConfirmDialog(
                parent,
                I18n.text("File.overwrite.simple"),
                I18n.text("File.overwrite.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (overwriteResult != JOptionPane.YES_OPTION) {
                return;
            }
        }

        downloadUpdate(parent, updateInfo, targetFile);
    }

    /**
     * Matches the four known installer extensions ignoring case. Any other name leaves the
     * chooser's default filter in place.
     */
    private static void addFileFilter(JFileChooser fileChooser, String fileName) {
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".exe")) {
            fileChooser.setFileFilter(new FileNameExtensionFilter(I18n.text("Update.filter.windowsExe"), "exe"));
        } else if (lowerName.endsWith(".msi")) {
            fileChooser.setFileFilter(new FileNameExtensionFilter(I18n.text("Update.filter.windowsMsi"), "msi"));
        } else if (lowerName.endsWith(".deb")) {
            fileChooser.setFileFilter(new FileNameExtensionFilter(I18n.text("Update.filter.debian"), "deb"));
        } else if (lowerName.endsWith(".dmg")) {
            fileChooser.setFileFilter(new FileNameExtensionFilter(I18n.text("Update.filter.macos"), "dmg"));
        }
    }

    /**
     * Builds a modal progress dialog, starts the SwingWorker, and then blocks in setVisible until
     * done() disposes the dialog.
     */
    private static void downloadUpdate(Component parent, UpdateInfo updateInfo, Path targetFile) {
        // For example, "setup-2.1.exe" resolves to BASE_URL followed by "setup-2.1.exe". The name
        // is percent-encoded, so a space or percent sign in it cannot make the address invalid.
        URI downloadUri = URI.create(BASE_URL).resolve(
            URLEncoder.encode(updateInfo.fileName(), StandardCharsets.UTF_8).replace("+", "%20"));
        // Uses its own 30-minute timeout instead of REQUEST_TIMEOUT.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(downloadUri)
            .timeout(Duration.ofMinutes(30))
            .header("User-Agent", "melvavo/" + getCurrentVersion())
            .GET()
            .build();

        // If parent has no window ancestor, owner is null and the dialog is unowned.
        Window owner = parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent);
        JDialog progressDialog = new JDialog(owner, I18n.text("Update.download.title"), Dialog.ModalityType.APPLICATION_MODAL);
        JLabel statusLabel = new JLabel(I18n.text("Update.download.preparing"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        // The bar stays indeterminate until a progress event shows that the size is known.
        progressBar.setIndeterminate(true);
        JButton cancelButton = new JButton(I18n.text("Common.cancel"));

        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        contentPanel.add(statusLabel, BorderLayout.NORTH);
        contentPanel.add(progressBar, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(cancelButton);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        progressDialog.setContentPane(contentPanel);
        // The close box does not close the dialog directly. The window listener below sends it
        // through the cancel confirmation.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setSize(460, 145);
        progressDialog.setResizable(false);
        progressDialog.setLocationRelativeTo(parent);

        var worker = new SwingWorker<Path, Integer>() {
            // Written on the worker thread and read by the cancel handler on another thread.
            // volatile makes the current stream visible there, so it can be closed to end a
            // blocked read.
            private volatile InputStream activeStream;
            // Updated by the copy callback and read on the EDT by the property listener.
            private volatile long downloadedBytes;
            // -1 means no Content-Length was sent. setProgress is then never called, and the bar
            // stays indeterminate; a progress event without a value still shows the byte count.
            private volatile long totalBytes = -1;

            @Override
            protected Path doInBackground() throws Exception {
                // A blocking send on the worker thread. The body arrives as a stream that is
                // copied below.
                HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // The unread body of an error response is closed before throwing. The message
                    // reaches done() through get().
                    InputStream ignored = response.body();
                    if (ignored != null) {
                        ignored.close();
                    }
                    throw new IllegalStateException(I18n.text("Update.download.httpError", response.statusCode()));
                }

                // A missing or non-numeric header gives -1.
                totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                activeStream = response.body();
                try {
                    // isCancelled serves as the stop check. The callback stores the byte count it
                    // receives in downloadedBytes.
                    AtomicDownload.copy(activeStream, targetFile, totalBytes, this::isCancelled, bytesRead -> {
                        downloadedBytes = bytesRead;
                        if (totalBytes > 0) {
                            // Example: 5 MB read of 20 MB gives 5*100/20 = 25. The product is
                            // computed in long, and Math.min caps the value at 100 if more bytes
                            // arrive than announced.
                            setProgress((int) Math.min(100, bytesRead * 100 / totalBytes));
                        } else {
                            // setProgress fires only when the value changes, so with an unknown
                            // size it would stay silent. An old value of null always differs from
                            // 0, so each callback reaches the listener.
                            firePropertyChange("progress", null, 0);
                        }
                    });
                } finally {
                    // Cleared so the cancel handler does not close a stream after copying has
                    // ended.
                    activeStream = null;
                }
                return targetFile;
            }

            @Override
            protected void done() {
                // Disposing the dialog ends the modal setVisible call in downloadUpdate.
                progressDialog.dispose();
                // A cancelled download shows no message, and get() would throw
                // CancellationException here.
                if (isCancelled()) {
                    return;
                }

                try {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException. getRootCauseMessage unwraps it for the error dialog.
                    Path downloadedFile = get();
                    showDownloadFinishedDialog(parent, downloadedFile, updateInfo);
                } catch (Exception exception) {
                    JOptionPane.showMessageDialog(
                        parent,
                        I18n.text("Update.download.error", getRootCauseMessage(exception)),
                        I18n.text("Update.download.error.title"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        // Fires on the EDT. When the size is known, the first progress event switches the bar
        // from indeterminate to determinate.
        worker.addPropertyChangeListener(event -> {
            if (!"progress".equals(event.getPropertyName())) {
                return;
            }

            int progress = (Integer) event.getNewValue();
            // Reads the worker's volatile fields, which are written on the worker thread.
            progressBar.setIndeterminate(worker.totalBytes <= 0);
            progressBar.setValue(progress);
            statusLabel.setText(worker.totalBytes > 0
                ? I18n.text("Update.download.progressTotal",
                    formatFileSize(worker.downloadedBytes),
                    formatFileSize(worker.totalBytes))
                : I18n.text("Update.download.progress", formatFileSize(worker.downloadedBytes)));
        });

        // The stream is closed on a pool thread after cancel(true), so a read blocked on the
        // network also ends.
        cancelButton.addActionListener(event -> {
            int result = JOptionPane.showConfirmDialog(
                progressDialog,
                I18n.text("Update.cancel.message"),
                I18n.text("Update.cancel.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                // Disabled so a second click cannot repeat the confirmation.
                cancelButton.setEnabled(false);
                worker.cancel(true);
                CompletableFuture.runAsync(() -> {
                    InputStream stream = worker.activeStream;
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                            // Fehler beim Schließen sind beim Abbruch unerheblich.
                        }
                    }
                });
            }
        });
        // The close box goes through the same confirmation as the cancel button.
        progressDialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                cancelButton.doClick();
            }
        });

        // Must run before setVisible, because an application-modal dialog does not return from
        // setVisible until it is disposed.
        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Called on the EDT from done(). Answering No leaves the file saved without opening it.
     */
    private static void showDownloadFinishedDialog(Component parent, Path downloadedFile, UpdateInfo updateInfo) {
        String message = I18n.text("Update.finished.message", updateInfo.version(), downloadedFile.toAbsolutePath());
        int result = JOptionPane.showConfirmDialog(
            parent,
            message,
            I18n.text("Update.finished.title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        openInstaller(parent, downloadedFile);
    }

    /**
     * Any failure, including a desktop without the OPEN action, is reported together with the
     * file's absolute path.
     */
    private static void openInstaller(Component parent, Path downloadedFile) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new UnsupportedOperationException(I18n.text("File.openUnsupported"));
            }
            Desktop.getDesktop().open(downloadedFile.toFile());
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(
                parent,
                I18n.text("Update.installer.openError", downloadedFile.toAbsolutePath(), exception.getMessage()),
                I18n.text("Update.installer.openTitle"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Compares dot-separated numeric parts and pads the shorter version with zeros. For example,
     * "2.1" against "2.1.0" gives 0, and "2.10" against "2.9" is positive because 10 > 9. A second
     * version of "development" in any case always yields 0. Text after the digits is ignored, so
     * "2.1-beta" equals "2.1".
     */
    static int compareVersions(String firstVersion, String secondVersion) {
        if ("development".equalsIgnoreCase(secondVersion)) {
            return 0;
        }

        List<Integer> firstParts = parseVersion(firstVersion);
        List<Integer> secondParts = parseVersion(secondVersion);
        int maximumLength = Math.max(firstParts.size(), secondParts.size());

        for (int index = 0; index < maximumLength; index++) {
            int firstPart = index < firstParts.size() ? firstParts.get(index) : 0;
            int secondPart = index < secondParts.size() ? secondParts.get(index) : 0;
            int comparison = Integer.compare(firstPart, secondPart);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Each dot segment keeps only its leading digits: "3rc1" becomes 3, and "rc" or an empty
     * segment becomes 0. Digit runs beyond the int range become Integer.MAX_VALUE. null gives [0],
     * and a string of only dots yields no segments and so also [0].
     */
    private static List<Integer> parseVersion(String version) {
        List<Integer> parts = new ArrayList<>();
        String normalizedVersion = version == null ? "" : version.trim();
        for (String versionPart : normalizedVersion.split("\\.")) {
            // If the segment does not start with a digit, it comes back unchanged and fails the
            // check below.
            String numericPart = versionPart.replaceFirst("^([0-9]+).*$", "$1");
            if (!numericPart.matches("[0-9]+")) {
                parts.add(0);
                continue;
            }
            try {
                parts.add(Integer.valueOf(numericPart));
            } catch (NumberFormatException exception) {
                parts.add(Integer.MAX_VALUE);
            }
        }
        if (parts.isEmpty()) {
            parts.add(0);
        }
        return parts;
    }

    /**
     * Uses units of 1024. For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". formatted
     * uses the default locale, so the decimal separator may be a comma.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Byte";
        }
        double kilobytes = bytes / 1024.0;
        if (kilobytes < 1024) {
            return "%.1f KB".formatted(kilobytes);
        }
        double megabytes = kilobytes / 1024.0;
        return "%.1f MB".formatted(megabytes);
    }

    /**
     * Follows getCause to the innermost throwable. For example, a CompletionException wrapping an
     * IOException yields the IOException's message. A missing or blank message falls back to the
     * simple class name.
     */
    private static String getRootCauseMessage(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    /**
     * fileName is both the default save name and the last segment of the download URL.
     */
    record UpdateInfo(String version, String fileName) {
    }
}
