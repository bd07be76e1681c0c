/*
 * Builds a menu of radio items: an automatic choice keyed "auto", a separator, then each supported
 * language named in its own language. The item whose code equals the stored preference starts
 * selected. Picking another item saves the preference and confirms it in a dialog. If saving
 * fails, the previous item is selected again and an error dialog appears.
 */
package melvavo.styles;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import melvavo.utils.I18n;

public final class LanguageMenu extends JMenu {
    /**
     * Maps each language code to its item so a failed save can find and reselect the previous
     * item. LinkedHashMap keeps the order in which items were added.
     */
    private final Map<String, JRadioButtonMenuItem> choices = new LinkedHashMap<>();

    public LanguageMenu(Component owner) {
        super(I18n.text("Language.menu"));
        ButtonGroup group = new ButtonGroup();
        addChoice(owner, group, "auto", I18n.text("Language.automatic"));
        addSeparator();
        for (String code : I18n.supportedLanguages()) {
            Locale language = Locale.forLanguageTag(code);
            String name = language.getDisplayLanguage(language);
            // Display names can start in lower case, so the first character is capitalised.
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            addChoice(owner, group, code, name);
        }
    }

    private void addChoice(Component owner, ButtonGroup group, String code, String name) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, code.equals(I18n.languagePreference()));
        choices.put(code, item);
        group.add(item);
        add(item);
        item.addActionListener(event -> {
            String previous = I18n.languagePreference();
            // Choosing the language that is already stored does nothing: no save and no dialog.
            if (code.equals(previous)) {
                return;
            }
            try {
                I18n.saveLanguagePreference(code);
                JOptionPane.showMessageDialog(owner, I18n.text("Language.saved.message", name),
                        I18n.text("Language.saved.title"), JOptionPane.INFORMATION_MESSAGE);
            } catch (BackingStoreException | SecurityException error) {
                choices.get(previous).setSelected(true);
                JOptionPane.showMessageDialog(owner, I18n.text("Language.save.error"), I18n.text("Common.error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
