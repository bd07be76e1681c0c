package melvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import javax.swing.UIManager;

import de.velometrik.laf.VelometrikDarkLaf;
import de.velometrik.laf.VelometrikLaf;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void savedDarkModeChoosesTheTheme() throws Exception {
        Preferences window = Preferences.userRoot().node("melvavo/window");
        try {
            window.putBoolean("darkMode", true);
            Main.setupLookAndFeel();
            assertEquals(VelometrikDarkLaf.class, UIManager.getLookAndFeel().getClass());
            window.putBoolean("darkMode", false);
            Main.setupLookAndFeel();
            assertEquals(VelometrikLaf.class, UIManager.getLookAndFeel().getClass());
        } finally {
            window.remove("darkMode");
        }
    }
}
