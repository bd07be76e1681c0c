/*
 * Shows the changelog text embedded among the application's resources in a modal, read-only dialog
 * with word wrapping. readText loads the resource as UTF-8 and throws IOException when it is
 * absent. Because the constructor calls readText, a missing changelog gives the caller an
 * exception instead of a dialog. The Close button, the Enter key through the default button, and
 * Escape all dispose the dialog.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import melvavo.utils.I18n;

public final class DlgChangelog extends JDialog {

    public DlgChangelog(Frame parent) throws IOException {
        super(parent, "melvavo \u2013 " + I18n.text("Menu.changelog"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTextArea text = new JTextArea(readText());
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setMargin(new Insets(16, 16, 16, 16));
        // Keeps the view at the start of the text when the dialog opens.
        text.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(720, 480));
        add(scroll, BorderLayout.CENTER);

        JButton close = new JButton(I18n.text("Common.close"));
        close.addActionListener(event -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(close);
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component inside it has
        // focus.
        getRootPane().registerKeyboardAction(
                event -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        pack();
        setLocationRelativeTo(parent);
    }

    public static String readText() throws IOException {
        try (InputStream input = DlgChangelog.class.getResourceAsStream("/melvavo/Changelog.txt")) {
            if (input == null) {
                throw new IOException("Missing embedded changelog");
            }
            // Decoded as UTF-8 explicitly, so the result does not depend on the platform's default
            // charset.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
