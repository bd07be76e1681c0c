/*
 * Stand-in for the maker's look-and-feel library de.velometrik.laf, which is not served. Its icon
 * art is missing too, so every icon is a blank placeholder of the requested size.
 */
package de.velometrik.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class VelometrikIcons {
    private VelometrikIcons() {
    }

    public static Icon whiteIcon(String name, int size) {
        return blank(size);
    }

    public static Icon monochromeIcon(String name, int size, Color color) {
        return blank(size);
    }

    private static Icon blank(int size) {
        return new Icon() {
            @Override
            public void paintIcon(Component component, Graphics g, int x, int y) {
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }
}
