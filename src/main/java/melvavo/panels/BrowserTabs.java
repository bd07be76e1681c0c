/*
 * Holds the dashboard as the fixed first tab and opens browser pages as closable tabs, keyed by
 * the address kept in each page's client property. A page whose address is already open is
 * reloaded and selected again instead of being added twice. In browser fullscreen the installed
 * FlatLaf UI gives the tab area and content border zero size and skips painting them, so the
 * selected page fills the window. disposePages lets each page release itself but leaves the tabs
 * in place.
 */
package melvavo.panels;

import com.formdev.flatlaf.ui.FlatTabbedPaneUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import melvavo.styles.CloseableTabHeader;
import melvavo.utils.I18n;

/** Dashboard plus closable browser tabs. */
public final class BrowserTabs extends JTabbedPane {
    private static final String PAGE_URL = "melvavo.pageUrl";
    private boolean browserFullscreen;

    public void setBrowserFullscreen(boolean fullscreen) {
        browserFullscreen = fullscreen;
        revalidate();
        repaint();
    }

    @Override
    public void updateUI() {
        // The tab area size, the content insets and the painting all follow browserFullscreen.
        // setBrowserFullscreen therefore revalidates and repaints for the change to take effect.
        setUI(new FlatTabbedPaneUI() {
            @Override protected int calculateTabAreaHeight(int placement, int runs, int maximum) {
                return browserFullscreen ? 0 : super.calculateTabAreaHeight(placement, runs, maximum);
            }

            @Override protected int calculateTabAreaWidth(int placement, int runs, int maximum) {
                return browserFullscreen ? 0 : super.calculateTabAreaWidth(placement, runs, maximum);
            }

            @Override protected Insets getContentBorderInsets(int placement) {
                return browserFullscreen ? new Insets(0, 0, 0, 0) : super.getContentBorderInsets(placement);
            }

            @Override protected void paintTabArea(Graphics g, int placement, int selected) {
                if (!browserFullscreen) super.paintTabArea(g, placement, selected);
            }

            @Override protected void paintContentBorder(Graphics g, int placement, int selected) {
                if (!browserFullscreen) super.paintContentBorder(g, placement, selected);
            }
        });
    }

    public BrowserTabs(JComponent dashboard) {
        // With only the dashboard open, no tab strip is shown.
        putClientProperty("JTabbedPane.hideTabAreaWithOneTab", true);
        addTab(I18n.text("Dashboard.overview"), dashboard);
    }

    public void openPage(String title, String url, Supplier<? extends JComponent> create,
                         Consumer<JComponent> reload) {
        // The scan starts at 1 so the dashboard at index 0 is never matched or reloaded. A match
        // is refreshed through the reload callback, and its title and closable header are replaced
        // before it is selected.
        for (int index = 1; index < getTabCount(); index++) {
            JComponent page = (JComponent) getComponentAt(index);
            if (!url.equals(page.getClientProperty(PAGE_URL))) continue;
            reload.accept(page);
            setTitleAt(index, title);
            setTabComponentAt(index, new CloseableTabHeader(this, title));
            setSelectedIndex(index);
            return;
        }
        JComponent page = create.get();
        page.putClientProperty(PAGE_URL, url);
        addTab(title, page);
        // The tab header is set at the index where the page was actually placed.
        int index = indexOfComponent(page);
        setTabComponentAt(index, new CloseableTabHeader(this, title));
        setSelectedComponent(page);
    }

    public void disposePages() {
        // Starts at 1 so the dashboard is skipped. Only pages that implement DisposableView are
        // disposed, and no tab is removed.
        for (int index = 1; index < getTabCount(); index++) {
            Component page = getComponentAt(index);
            if (page instanceof DisposableView disposable) disposable.disposeView();
        }
    }
}
