/*
 * Builds the dashboard's branding labels: a logo that adapts to the theme and an outlined product
 * title. The logo checks dark mode each time it paints, so a theme change shows on the next
 * repaint without building a new label. The title skips normal label painting and hands its text
 * to OutlinedDashboardText.
 */
package melvavo.styles;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.velometrik.laf.VelometrikFonts;
import de.velometrik.laf.VelometrikLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;

public final class DashboardBranding {
    private DashboardBranding() {
    }

    public static JLabel logo() {
        // Both icons load the same SVG at 190x51. The second one turns every pixel whose channels
        // are all below 80 into white.
        FlatSVGIcon original = new FlatSVGIcon("melvavo/images/velometrik-logo.svg", 190, 51);
        FlatSVGIcon darkWordmark = new FlatSVGIcon("melvavo/images/velometrik-logo.svg", 190, 51);
        darkWordmark.setColorFilter(new FlatSVGIcon.ColorFilter(color -> color.getRed() < 80 && color.getGreen() < 80
                && color.getBlue() < 80 ? Color.WHITE : color));
        Icon adaptiveLogo = new Icon() {
            @Override
            public int getIconWidth() {
                return original.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return original.getIconHeight();
            }

            @Override
            public void paintIcon(Component component, Graphics g, int x, int y) {
                original.paintIcon(component, g, x, y);
                if (VelometrikLaf.isDarkMode()) {
                    // Repaint only the wordmark right of the bike tile with light lettering
                    Graphics clipped = g.create();
                    // With the icon width of 190 this gives ceil(50.5)=51, so the light copy
                    // repaints only x+51 to x+190.
                    int tileWidth = (int) Math.ceil(getIconWidth() * 7899.0 / 29698.0);
                    clipped.clipRect(x + tileWidth, y, getIconWidth() - tileWidth, getIconHeight());
                    darkWordmark.paintIcon(component, clipped, x, y);
                    clipped.dispose();
                }
            }
        };
        JLabel logo = new JLabel(adaptiveLogo);
        logo.getAccessibleContext().setAccessibleName("Velometrik Logo");
        return logo;
    }

    public static JLabel title() {
        JLabel title = new JLabel("melvavo") {
            @Override
            protected void paintComponent(Graphics g) {
                // Left-aligned, with the size starting at 32 and shrinking only when the wrapped
                // text does not fit the label bounds.
                OutlinedDashboardText.paint((Graphics2D) g, getText(), new Rectangle(0, 0, getWidth(), getHeight()),
                        32f, false);
            }
        };
        title.setFont(VelometrikFonts.sourceSansPro(Font.BOLD, 32f));
        title.setPreferredSize(new Dimension(410, 54));
        // Caps the height at 54 and leaves the width unbounded, so a layout can stretch the title
        // sideways but not vertically.
        title.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        return title;
    }
}
