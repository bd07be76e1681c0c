/*
 * Stand-in for the maker's look-and-feel library de.velometrik.laf, which is not served: a plain
 * FlatLaf theme with only the members melvavo calls.
 */
package de.velometrik.laf;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;

public class VelometrikLaf extends FlatLightLaf {

    public static boolean setup() {
        return FlatLaf.setup(new VelometrikLaf());
    }

    public static boolean isDarkMode() {
        return FlatLaf.isLafDark();
    }

    /** Installs the light or dark theme and repaints every open window; false if it failed. */
    public static boolean setDarkMode(boolean dark) {
        boolean installed = dark ? VelometrikDarkLaf.setup() : setup();
        if (installed) {
            FlatLaf.updateUI();
        }
        return installed;
    }

    @Override
    public String getName() {
        return "Velometrik";
    }

    @Override
    public UIDefaults getDefaults() {
        return velometrikDefaults(super.getDefaults(), false);
    }

    static UIDefaults velometrikDefaults(UIDefaults defaults, boolean dark) {
        defaults.put("Velometrik.secondaryForeground", new ColorUIResource(dark ? new Color(0x9AA5AD) : new Color(0x66737C)));
        defaults.put("Velometrik.card.background", new ColorUIResource(dark ? new Color(0x242A2E) : Color.WHITE));
        return defaults;
    }
}
