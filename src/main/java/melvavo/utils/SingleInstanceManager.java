/*
 * Keeps two shared files in the data folder: instance.lock, locked for the whole life of the first
 * process, and instance.port, which names that process's loopback listener. acquire must run
 * first; the winner starts a daemon thread that answers each "activate" request with one byte and
 * runs the activation handler, or marks the request pending if no handler is set yet. release
 * closes the listener, deletes the port file and frees the lock. The state is static, and the
 * public methods synchronize on the class.
 */
package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Keeps melvavo to one running instance. The first start holds a lock file in the data folder and
 * listens on a loopback port; a later start finds the lock taken, asks the running instance over
 * that port to come forward and then ends.
 */
public final class SingleInstanceManager {
    public enum AcquireResult {
        ACQUIRED,
        EXISTING_INSTANCE_ACTIVATED,
        EXISTING_INSTANCE_NOT_REACHABLE
    }

    private static final String ACTIVATE = "activate";

    /**
     * The channel stays open alongside the lock because closing the channel releases the lock.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;
    private static ServerSocket server;
    private static Runnable activationHandler;
    /**
     * A single flag, so several requests that arrive before a handler is set replay as one run.
     */
    private static boolean activationPending;

    private SingleInstanceManager() {
    }

    public static synchronized AcquireResult acquire() throws IOException {
        Path dir = JcefRuntime.dataDir();
        Files.createDirectories(dir);
        FileChannel channel = FileChannel.open(dir.resolve("instance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // A null result means another process holds the lock; the channel is closed at once and
        // this start only signals the holder.
        FileLock acquired = channel.tryLock();
        if (acquired == null) {
            channel.close();
            return activateExisting(dir.resolve("instance.port"));
        }
        lockChannel = channel;
        lock = acquired;
        // Port 0 lets the system choose a free port, and binding to loopback accepts local
        // connections only.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The port file is written after the lock is taken, so a second start that reads it too
        // early fails to parse it and reports NOT_REACHABLE.
        Files.writeString(dir.resolve("instance.port"), String.valueOf(server.getLocalPort()));
        Thread listener = new Thread(SingleInstanceManager::listen, "single-instance-listener");
        listener.setDaemon(true);
        listener.start();
        return AcquireResult.ACQUIRED;
    }

    /** The handler runs on the listener thread; an activation that came before it is replayed. */
    public static synchronized void setActivationHandler(Runnable handler) {
        activationHandler = handler;
        if (activationPending && handler != null) {
            activationPending = false;
            // A replay runs on the caller's thread, not the listener, and holds the class monitor
            // while it runs.
            handler.run();
        }
    }

    public static synchronized void release() {
        try {
            if (server != null) server.close();
            if (lock != null) {
                // The port file is deleted while the lock is still held, so a new instance that
                // takes the lock next cannot lose its own freshly written port file.
                Files.deleteIfExists(JcefRuntime.dataDir().resolve("instance.port"));
                lock.release();
                lockChannel.close();
            }
        } catch (IOException exception) {
            System.err.println("Single-instance guard could not be released: " + exception.getMessage());
        }
        // The fields are cleared even when closing failed, so a later acquire starts from scratch.
        server = null;
        lock = null;
        lockChannel = null;
    }

    private static AcquireResult activateExisting(Path portFile) {
        try (Socket socket = new Socket()) {
            // A missing file, a read error or text that is not a number lands in the catch below
            // as NOT_REACHABLE.
            int port = Integer.parseInt(Files.readString(portFile).trim());
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            socket.setSoTimeout(2000);
            // The request is "activate" plus a newline; the listener reads only the 8 letters and
            // ignores the newline.
            socket.getOutputStream().write((ACTIVATE + "\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            // The running instance answers once it has taken the request.
            return socket.getInputStream().read() >= 0
                    ? AcquireResult.EXISTING_INSTANCE_ACTIVATED
                    : AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE;
        } catch (IOException | NumberFormatException exception) {
            return AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE;
        }
    }

    private static void listen() {
        ServerSocket socket = server;
        while (socket != null && !socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(2000);
                InputStream input = client.getInputStream();
                // readNBytes waits for 8 bytes, end of stream or the 2 s timeout; a short or
                // different request gets no reply, so the sender reads -1 and reports
                // NOT_REACHABLE.
                byte[] request = input.readNBytes(ACTIVATE.length());
                if (!ACTIVATE.equals(new String(request, StandardCharsets.US_ASCII))) continue;
                // The reply byte goes out before the handler runs, so the waiting start does not
                // depend on how long the handler takes.
                client.getOutputStream().write('\n');
                activated();
            } catch (IOException exception) {
                // An error after release has closed the listener ends the thread; any other error
                // only drops that one connection.
                if (socket.isClosed()) return;
            }
        }
    }

    private static synchronized void activated() {
        // Synchronized with setActivationHandler, so a request is either run by the handler or
        // left pending for it, never lost.
        if (activationHandler != null) activationHandler.run();
        else activationPending = true;
    }
}
