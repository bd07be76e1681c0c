/*
 * Stand-in for the maker's look-and-feel library de.velometrik.laf, which is not served: installs
 * the current theme on the application's main window.
 */
package de.velometrik.laf;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class VelometrikApplication {
    private VelometrikApplication() {
    }

    public static void install(JFrame frame) {
        SwingUtilities.updateComponentTreeUI(frame);
    }
}
