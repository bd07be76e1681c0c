/*
 * Builds the panel shown in place of a browser page whose load failed: a logo header above a
 * scrollable rounded card that states a reason chosen from the CEF error code, a help text, the
 * diagnostic form of the address and the code name. The card also holds buttons that run the
 * caller's retry, open-externally and show-log callbacks. Retry first calls setLoading, which
 * disables the button and fills the progress line, and then runs the reload callback.
 * ResponsiveContent keeps the card as wide as the viewport, so long text wraps rather than
 * scrolling sideways.
 */
package melvavo.panels;

import de.velometrik.laf.VelometrikLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.UIManager;

import org.cef.handler.CefLoadHandler;

import melvavo.styles.DashboardBranding;
import melvavo.utils.BrowserNetworkDiagnostics;
import melvavo.utils.DeviceUrls;
import melvavo.utils.I18n;

public final class BrowserErrorPage extends JPanel {
    private final JButton retry;
    /**
     * Starts as a single space rather than empty, so the label already has one line of height and
     * the card does not grow when setLoading puts text in it.
     */
    private final JLabel progress = new JLabel(" ");

    public BrowserErrorPage(CefLoadHandler.ErrorCode code, String url,
                            Runnable reload, Runnable external, Runnable log) {
        super(new BorderLayout());
        setOpaque(false);
        setFocusable(true);
        setBorder(BorderFactory.createEmptyBorder(28, 32, 28, 32));
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        header.add(DashboardBranding.logo());
        add(header, BorderLayout.NORTH);

        // A zero minimum width lets GridBagLayout, which falls back to minimum sizes when space
        // runs short, narrow the card in a small window, while the minimum height stays the
        // preferred height.
        JPanel card = new JPanel(new BorderLayout(0, 20)) {
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, getPreferredSize().height);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                // Drawing on a copy keeps the antialiasing hint off the caller's Graphics, and
                // dispose releases the copy. The fill and the outline use width - 1 and height -
                // 1, so the 1-pixel border stays inside the bounds. super.paintComponent runs
                // last, and because the card is non-opaque it paints no background over the
                // rounded shape.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(VelometrikLaf.isDarkMode() ? new Color(0x242a2e) : Color.WHITE);
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
                g.setColor(VelometrikLaf.isDarkMode() ? new Color(0x394247) : new Color(0xe1e8eb));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
                g.dispose();
                super.paintComponent(graphics);
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(28, 28, 28, 28));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        // The paragraph's font is replaced here, so the title ends up bold at 25 points.
        JTextArea title = paragraph(I18n.text("Browser.errorPage.title"), 25, 2);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 25f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(title);
        text.add(Box.createVerticalStrut(16));
        text.add(paragraph(I18n.text(reasonKey(code)), 16, 2));
        text.add(Box.createVerticalStrut(12));
        text.add(paragraph(I18n.text("Browser.errorPage.help"), 14, 2));
        text.add(Box.createVerticalStrut(20));
        // The localized label and the address go in one text area, with the address starting on
        // its own line.
        text.add(paragraph(I18n.text("Browser.errorPage.address") + "\n" + BrowserNetworkDiagnostics.diagnosticUrl(url), 14, 2));
        text.add(Box.createVerticalStrut(12));
        text.add(paragraph(I18n.text("Browser.errorPage.code", code.name()), 12, 1));
        card.add(text, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(0, 10));
        bottom.setOpaque(false);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setOpaque(false);
        retry = new JButton(I18n.text("Browser.networkError.retry"));
        // Nothing in this class enables retry again, so each click reaches reload only once.
        retry.addActionListener(event -> {
            setLoading();
            reload.run();
        });
        actions.add(retry);
        JButton open = new JButton(I18n.text("Browser.openExternal.button"));
        // normalize serves only as a check and its result is thrown away: an address it rejects
        // with IllegalArgumentException leaves the open-externally button disabled.
        try {
            DeviceUrls.normalize(url, null);
        } catch (IllegalArgumentException invalid) {
            open.setEnabled(false);
        }
        open.addActionListener(event -> external.run());
        actions.add(open);
        JButton details = new JButton(I18n.text("Browser.openLog.button"));
        details.addActionListener(event -> log.run());
        actions.add(details);
        bottom.add(actions, BorderLayout.CENTER);
        bottom.add(progress, BorderLayout.SOUTH);
        card.add(bottom, BorderLayout.SOUTH);

        JPanel center = new ResponsiveContent();
        center.setOpaque(false);
        // HORIZONTAL fill with weightx 1 stretches the card across the whole width of the grid
        // cell, which tracks the viewport width.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        center.add(card, constraints);
        JScrollPane scroll = new JScrollPane(center);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Tracks the viewport width but not its height. The content is therefore always as wide as the
     * visible area, and a vertical scrollbar appears once the card is taller than the view.
     * Mouse-wheel and arrow scrolling move 16 pixels at a time. A page step moves the visible
     * height less 16, never less than 16: a 400-pixel view scrolls 384 pixels and keeps one strip
     * of the old view in sight.
     */
    private static final class ResponsiveContent extends JPanel implements Scrollable {
        ResponsiveContent() {
            super(new GridBagLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return Math.max(16, visible.height - 16);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Public so the owner can show the same loading state when it starts a reload without the
     * button being clicked.
     */
    public void setLoading() {
        retry.setEnabled(false);
        progress.setText(I18n.text("Browser.loading"));
    }

    /**
     * Maps the error code to a message key. For example ERR_TIMED_OUT and ERR_CONNECTION_TIMED_OUT
     * both give the timeout key. Any code not listed goes to the default branch, which picks the
     * certificate key when the name begins with ERR_CERT_ or the code is ERR_SSL_PROTOCOL_ERROR,
     * and the generic key otherwise. A null code throws from the switch.
     */
    static String reasonKey(CefLoadHandler.ErrorCode code) {
        return switch (code) {
            case ERR_CONNECTION_REFUSED, ERR_ADDRESS_UNREACHABLE, ERR_INTERNET_DISCONNECTED -> "Browser.errorPage.unreachable";
            case ERR_NAME_NOT_RESOLVED -> "Browser.errorPage.dns";
            case ERR_TIMED_OUT, ERR_CONNECTION_TIMED_OUT -> "Browser.errorPage.timeout";
            case ERR_CONNECTION_RESET, ERR_CONNECTION_CLOSED, ERR_CONNECTION_ABORTED -> "Browser.errorPage.reset";
            default -> code.name().startsWith("ERR_CERT_") || code == CefLoadHandler.ErrorCode.ERR_SSL_PROTOCOL_ERROR
                    ? "Browser.errorPage.certificate" : "Browser.errorPage.generic";
        };
    }

    /**
     * A read-only, transparent, word-wrapped text area in the label font and colour, used so that
     * long messages wrap. The 35 columns and the given row count only set its preferred size.
     */
    private static JTextArea paragraph(String value, int size, int rows) {
        JTextArea text = new JTextArea(value, rows, 35);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font").deriveFont((float) size));
        text.setForeground(UIManager.getColor("Label.foreground"));
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        return text;
    }

    /**
     * The panel is non-opaque, so super paints no background and this fill supplies it. Swing
     * paints children after paintComponent, so the header and card are drawn on top.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        graphics.setColor(VelometrikLaf.isDarkMode() ? new Color(0x191c1e) : new Color(0xf9fafc));
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
}
