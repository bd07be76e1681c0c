/*
 * Builds the About dialog: a vertical stack of logo, bold program name, localized version line and
 * description, with a right-aligned close button below. The dialog sizes itself to that content
 * and is disposed, not just hidden, whether it is closed by the button, by Enter or by the window
 * frame.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import melvavo.styles.DashboardBranding;
import melvavo.utils.I18n;
import melvavo.utils.UpdateManager;

/** Name and version of the program. */
public final class DlgAbout extends JDialog {

    public DlgAbout(Frame parent, boolean modal) {
        super(parent, I18n.text("About.title"), modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // The 24 px margin at the top and sides shrinks to 12 at the bottom, where the button row
        // follows.
        content.setBorder(BorderFactory.createEmptyBorder(24, 24, 12, 24));
        content.add(DashboardBranding.logo());
        content.add(Box.createVerticalStrut(24));
        JLabel name = new JLabel("melvavo");
        name.setFont(name.getFont().deriveFont(Font.BOLD, 24f));
        content.add(name);
        content.add(Box.createVerticalStrut(8));
        // I18n.text applies the current version through MessageFormat, so the bundle text must
        // hold the placeholder {0}.
        content.add(new JLabel(I18n.text("About.version", UpdateManager.getCurrentVersion())));
        content.add(Box.createVerticalStrut(16));
        // The html wrapper makes the label render the bundle text as HTML.
        content.add(new JLabel("<html>" + I18n.text("About.description") + "</html>"));
        add(content, BorderLayout.CENTER);

        JButton close = new JButton(I18n.text("Common.close"));
        close.addActionListener(event -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);
        // As the default button, the close button also answers the Enter key.
        getRootPane().setDefaultButton(close);
        // pack runs after every component has been added, so the dialog's size fits all of them.
        pack();
    }
}
