/*
 * Supplies a tab title made of a label and a flat, non-focusable × button. Clicking the button
 * finds the tab through the header itself, removes it, and then releases the page if it implements
 * DisposableView.
 */
package melvavo.styles;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import melvavo.panels.DisposableView;
import melvavo.utils.I18n;

/** Tab title with a close button; closing removes the tab and disposes its view. */
public final class CloseableTabHeader extends JPanel {

    public CloseableTabHeader(JTabbedPane tabs, String title) {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        setOpaque(false);
        add(new JLabel(title));
        JButton close = new JButton("\u00d7");
        close.setToolTipText(I18n.text("Common.close"));
        close.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(event -> {
            // The index is looked up at click time because earlier tabs may have closed since; a
            // header no longer in the pane yields -1 and nothing happens.
            int index = tabs.indexOfTabComponent(this);
            if (index < 0) return;
            // The page is fetched before removal, while the index still names it.
            var page = tabs.getComponentAt(index);
            tabs.removeTabAt(index);
            if (page instanceof DisposableView view) view.disposeView();
        });
        add(close);
    }
}
