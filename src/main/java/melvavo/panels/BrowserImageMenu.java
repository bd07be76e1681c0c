/*
 * Replaces the browser's native context menu on images with a Swing popup offering save and copy.
 * Save hands the image address to the browser's download. Copy injects a script into the image's
 * frame that draws the image on a canvas and sends it back as base64 PNG through a message router.
 * A random token in pendingCopy, matched with pendingBrowser, ties each reply to the one copy in
 * flight, and a 15-second timer gives up on copies that never reply. Decoding runs on a worker
 * thread and the result is put on the system clipboard as an image. close detaches the router and
 * the menu handler from the client.
 */
package melvavo.panels;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.json.JSONObject;

import melvavo.utils.I18n;

/** Adds explicit image save/copy actions to the browser context menu. */
final class BrowserImageMenu extends CefContextMenuHandlerAdapter implements AutoCloseable {
    private final JPanel owner;
    private final CefClient client;
    private final CefMessageRouter router;
    private volatile boolean closed;
    /**
     * Non-null while a copy is waiting for its reply. It is written from the EDT and read from CEF
     * callbacks, which is why it is volatile.
     */
    private volatile String pendingCopy;
    private volatile int pendingBrowser;
    private JPopupMenu popup;
    private Timer copyTimeout;

    BrowserImageMenu(JPanel owner, CefClient client) {
        this.owner = owner;
        this.client = client;
        // The first name becomes the window function that the injected script calls to send its
        // result.
        router = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig(
                "veloboxImageQuery", "veloboxImageCancel"));
        router.addHandler(new CefMessageRouterHandlerAdapter() {
            @Override public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId,
                    String request, boolean persistent, CefQueryCallback callback) {
                // Read once so the checks below and the later EDT task all compare against the
                // same token.
                String token = pendingCopy;
                // Returns false for anything that is not the awaited reply from the same browser
                // with the "token:" prefix, leaving the query to other handlers.
                if (closed || token == null || browser.getIdentifier() != pendingBrowser
                        || !request.startsWith(token + ":")) {
                    return false;
                }
                String data = request.substring(token.length() + 1);
                callback.success("");
                // Browser and transfer callbacks belong to the CEF thread; Swing state to the EDT.
                SwingUtilities.invokeLater(() -> {
                    // The timeout or close may have cleared or replaced the token between the CEF
                    // thread and the EDT, so the check is done again before acting.
                    if (closed || !token.equals(pendingCopy)) return;
                    pendingCopy = null;
                    if (copyTimeout != null) copyTimeout.stop();
                    receiveImage(data);
                });
                return true;
            }
        }, true);
        client.addMessageRouter(router);
        client.addContextMenuHandler(this);
    }

    @Override
    public void onBeforeContextMenu(CefBrowser browser, CefFrame frame,
            CefContextMenuParams params, CefMenuModel model) {
        // For anything other than an image with a non-blank source, the native menu is left as it
        // is.
        if (params.getMediaType() != CefContextMenuParams.MediaType.CM_MEDIATYPE_IMAGE) return;
        String source = params.getSourceUrl();
        if (source == null || source.isBlank()) return;
        int x = params.getXCoord();
        int y = params.getYCoord();
        String frameId = frame.getIdentifier();
        boolean loaded = params.hasImageContents();
        // Clearing the model stops the native menu from showing, so only the Swing popup appears.
        model.clear();
        // The CEF parameters are invalid once the callback returns; capture only values.
        SwingUtilities.invokeLater(() -> {
            if (closed || !browser.getUIComponent().isShowing()) return;
            if (popup != null) popup.setVisible(false);
            popup = createMenu(() -> browser.startDownload(source),
                    () -> copyImage(browser, frameId, source), loaded && pendingCopy == null);
            popup.show(browser.getUIComponent(), x, y);
        });
    }

    static JPopupMenu createMenu(Runnable save, Runnable copy, boolean canCopy) {
        JPopupMenu menu = new JPopupMenu();
        // Heavyweight popup so it can appear above the native browser component.
        menu.setLightWeightPopupEnabled(false);
        JMenuItem saveItem = new JMenuItem(I18n.text("Image.saveAs"));
        saveItem.addActionListener(event -> save.run());
        menu.add(saveItem);
        JMenuItem copyItem = new JMenuItem(I18n.text("Image.copy"));
        copyItem.setEnabled(canCopy);
        copyItem.addActionListener(event -> copy.run());
        menu.add(copyItem);
        return menu;
    }

    private void copyImage(CefBrowser browser, String frameId, String source) {
        // Re-check the copy lock after the queued click.
        if (closed || pendingCopy != null) return;
        CefFrame frame = browser.getFrameByIdentifier(frameId);
        if (frame == null || !frame.isValid()) { showCopyError(); return; }
        // A fresh token per copy, so a late reply to an earlier, timed-out copy no longer matches.
        String token = UUID.randomUUID().toString();
        pendingBrowser = browser.getIdentifier();
        pendingCopy = token;
        copyTimeout = new Timer(15_000, event -> {
            if (!token.equals(pendingCopy)) return;
            pendingCopy = null;
            showCopyError();
        });
        copyTimeout.setRepeats(false);
        copyTimeout.start();
        // The script uses an image element with the same address, or loads a new one. It waits for
        // decoding, draws the image at its natural size and sends only the base64 part after the
        // comma of the PNG data URL. Any failure, including a canvas that refuses export, sends
        // "error". JSONObject.quote turns the address and token into JavaScript string literals.
        String script = """
                (async () => {
                    const source = %s;
                    const send = value => window.veloboxImageQuery({request: %s + ':' + value});
                    try {
                        let image = Array.from(document.images).find(img => img.currentSrc === source || img.src === source);
                        if (!image) { image = new Image(); image.src = source; }
                        await image.decode();
                        const canvas = document.createElement('canvas');
                        canvas.width = image.naturalWidth; canvas.height = image.naturalHeight;
                        canvas.getContext('2d').drawImage(image, 0, 0);
                        send(canvas.toDataURL('image/png').split(',')[1]);
                    } catch (error) { send('error'); }
                })();
                """.formatted(JSONObject.quote(source), JSONObject.quote(token));
        try {
            frame.executeJavaScript(script, frame.getURL(), 0);
        } catch (RuntimeException exception) {
            pendingCopy = null;
            copyTimeout.stop();
            showCopyError();
        } finally {
            // The frame fetched by identifier is released whether the script was started or not.
            frame.dispose();
        }
    }

    private void receiveImage(String data) {
        // The cap applies to the base64 text: 64 * 1024 * 1024 = 67,108,864 characters, about 48
        // MiB of decoded bytes.
        if (data.equals("error") || data.length() > 64 * 1024 * 1024) {
            showCopyError();
            return;
        }
        // Decoding runs on a worker thread. done runs on the EDT and skips the clipboard after
        // close.
        new SwingWorker<Image, Void>() {
            @Override protected Image doInBackground() throws Exception {
                return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
            }

            @Override protected void done() {
                if (closed) return;
                try {
                    Image image = get();
                    // ImageIO.read returns null when no reader understands the bytes, and that
                    // case is reported like any other failure.
                    if (image == null) throw new IllegalArgumentException("Invalid image");
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(imageTransfer(image), null);
                } catch (Exception exception) {
                    showCopyError();
                }
            }
        }.execute();
    }

    /**
     * Offers the image in the single image flavor and throws for any other flavor asked for.
     */
    static Transferable imageTransfer(Image image) {
        return new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
                return image;
            }
        };
    }

    private void showCopyError() {
        // Errors that arrive after close, for example from a worker, are not shown.
        if (!closed) JOptionPane.showMessageDialog(owner, I18n.text("Image.copyError"),
                I18n.text("Image.copy"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void close() {
        // Setting closed first makes callbacks that are already queued return early while the rest
        // is torn down.
        closed = true;
        pendingCopy = null;
        if (copyTimeout != null) copyTimeout.stop();
        if (popup != null) popup.setVisible(false);
        client.removeMessageRouter(router);
        client.removeContextMenuHandler();
        router.dispose();
    }
}
