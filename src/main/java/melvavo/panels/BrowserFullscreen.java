/*
 * Puts the whole frame into exclusive fullscreen for the selected browser tab and brings it back
 * afterwards. F11 toggles and Escape exits through key bindings on the root pane, and a page can
 * ask for either state through request from any thread. enter saves the frame's bounds, extended
 * state, minimum size and menu-bar visibility, then hides the menu bar and the tab chrome. exit
 * puts all of these back. page being non-null marks the mode as active, and restoring blocks a new
 * enter until a 200 ms timer after exit has cleared both fields.
 */
package melvavo.panels;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Owns app-wide fullscreen while isolating browser chrome during the transition. */
public final class BrowserFullscreen {
    private final JFrame owner;
    private final BrowserTabs tabs;
    private PanJcefBrowser page;
    private GraphicsDevice device;
    private Rectangle previousBounds;
    private int previousState;
    private boolean menuWasVisible, restoring;
    private Dimension previousMinimum;

    public BrowserFullscreen(JFrame owner, BrowserTabs tabs) {
        this.owner = owner;
        this.tabs = tabs;
        bind(owner.getRootPane(), "F11", this::toggleSelected);
        bind(owner.getRootPane(), "ESCAPE", this::exit);
    }

    public boolean isActive() {
        return page != null;
    }

    public void toggleSelected() {
        if (page != null) exit();
        else if (tabs.getSelectedComponent() instanceof PanJcefBrowser browser) enter(browser);
    }

    public void request(PanJcefBrowser browser, boolean fullscreen) {
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> request(browser, fullscreen)); return; }
        // A request to leave fullscreen is obeyed only from the page that currently holds it, so a
        // background tab cannot end another tab's fullscreen.
        if (fullscreen) enter(browser); else if (page == browser) exit();
    }

    private void enter(PanJcefBrowser browser) {
        // Refuses while already active, while restoring, and for any browser that is not the
        // selected tab.
        if (page != null || restoring || tabs.getSelectedComponent() != browser) return;
        page = browser;
        previousBounds = owner.getBounds();
        previousState = owner.getExtendedState();
        previousMinimum = owner.getMinimumSize();
        menuWasVisible = owner.getJMenuBar() != null && owner.getJMenuBar().isVisible();
        if (owner.getJMenuBar() != null) owner.getJMenuBar().setVisible(false);
        tabs.setBrowserFullscreen(true);
        browser.setHostFullscreen(true);
        device = owner.getGraphicsConfiguration().getDevice();
        device.setFullScreenWindow(owner);
        owner.validate();
        browser.focusBrowser();
    }

    public void exit() {
        if (page == null || restoring) return;
        restoring = true;
        PanJcefBrowser browser = page;
        // Only releases the device when this frame still holds fullscreen there.
        if (device.getFullScreenWindow() == owner) device.setFullScreenWindow(null);
        tabs.setBrowserFullscreen(false);
        if (owner.getJMenuBar() != null) owner.getJMenuBar().setVisible(menuWasVisible);
        browser.setHostFullscreen(false);
        // On Linux the frame is disposed and shown again, which makes AWT create a new native
        // window while the Swing component tree stays in place.
        boolean recreatePeer = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).contains("linux");
        if (recreatePeer) owner.dispose();
        // Switching to NORMAL first means the saved bounds apply to an unmaximized frame. The
        // saved state, for example maximized, is applied again afterwards.
        owner.setExtendedState(Frame.NORMAL);
        owner.setMinimumSize(previousMinimum);
        owner.setBounds(previousBounds);
        owner.setExtendedState(previousState);
        if (recreatePeer) owner.setVisible(true);
        owner.validate();
        // For 200 ms page stays set and restoring stays true, so a second F11 or Escape in that
        // window falls through the exit guard. After the delay, focus goes back to the browser
        // only if the frame still has a native peer.
        Timer settle = new Timer(200, event -> {
            page = null;
            device = null;
            restoring = false;
            if (owner.isDisplayable()) browser.focusBrowser();
        });
        settle.setRepeats(false);
        settle.start();
    }

    private static void bind(JRootPane root, String key, Runnable callback) {
        String action = "browser-fullscreen-" + key;
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the frame has focus.
        // The per-key action name keeps the two bindings apart.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), action);
        root.getActionMap().put(action, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { callback.run(); }
        });
    }
}
