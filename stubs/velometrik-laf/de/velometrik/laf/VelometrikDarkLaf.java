/*
 * Stand-in for the maker's look-and-feel library de.velometrik.laf, which is not served: the dark
 * variant of the FlatLaf theme in VelometrikLaf.
 */
package de.velometrik.laf;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import javax.swing.UIDefaults;

public class VelometrikDarkLaf extends FlatDarkLaf {

    public static boolean setup() {
        return FlatLaf.setup(new VelometrikDarkLaf());
    }

    @Override
    public String getName() {
        return "Velometrik Dark";
    }

    @Override
    public UIDefaults getDefaults() {
        return VelometrikLaf.velometrikDefaults(super.getDefaults(), true);
    }
}
