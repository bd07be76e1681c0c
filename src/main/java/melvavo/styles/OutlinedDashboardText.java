/*
 * Draws text as white glyphs with a black outline, wrapped to fit a rectangle and shrunk until it
 * fits. The bundled bold font loads once, and if the resource is missing or cannot be read, a
 * 12-point SansSerif bold font is used instead. paint measures and lays out lines through wrap,
 * then centres the block vertically and draws each line.
 */
package melvavo.styles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

public final class OutlinedDashboardText {
    private static final Font FONT = loadFont();

    private OutlinedDashboardText() {
    }

    private static Font loadFont() {
        try (InputStream input = OutlinedDashboardText.class
                .getResourceAsStream("/de/velometrik/laf/fonts/source-sans-pro/SourceSansPro-Bold.ttf")) {
            if (input != null) {
                // createFont returns a font of size 1, but every use calls deriveFont(size), so
                // the base size does not matter.
                return Font.createFont(Font.TRUETYPE_FONT, input);
            }
        } catch (Exception exception) {
            System.err.println("Dashboard font unavailable: " + exception.getMessage());
        }
        return new Font(Font.SANS_SERIF, Font.BOLD, 12);
    }

    public static void paint(Graphics2D g, String text, Rectangle area, float maximumSize) {
        paint(g, text, area, maximumSize, true);
    }

    public static void paint(Graphics2D g, String text, Rectangle area, float maximumSize, boolean centered) {
        // Null or blank text and an area with no width or height draw nothing.
        if (text == null || text.isBlank() || area.width < 1 || area.height < 1) {
            return;
        }
        Graphics2D painter = (Graphics2D) g.create();
        painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float size = maximumSize;
        float stroke;
        List<TextLayout> lines;
        float totalHeight;
        // Shrink the font until the wrapped text fits the area or the minimum size is reached
        do {
            // The outline width grows with the font: at 32 points it is 7.04, and below about 9.1
            // points it stays at 2.
            stroke = Math.max(2f, size * 0.22f);
            // The text is wrapped inside a stroke's width of padding on each side. For a
            // 410-pixel-wide area at 32 points, the wrap width is 395.92.
            lines = wrap(painter, text, FONT.deriveFont(size), Math.max(1f, area.width - stroke * 2));
            totalHeight = 0;
            for (TextLayout line : lines) {
                totalHeight += line.getAscent() + line.getDescent() + line.getLeading();
            }
            // The block must fit with a stroke of padding above and below. At 10 points the loop
            // stops even if the text still overflows, and the clip then cuts it off.
            if (totalHeight + stroke * 2 <= area.height || size <= 10f) {
                break;
            }
            size--;
        } while (true);

        painter.clip(area);
        // Half of any leftover height goes above the text, which centres the block vertically.
        float y = area.y + stroke + Math.max(0, (area.height - totalHeight - stroke * 2) / 2);
        painter.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (TextLayout line : lines) {
            y += line.getAscent();
            // Centred lines share the leftover width equally on both sides. Otherwise each line
            // starts one stroke width in from the left edge.
            float x = centered ? area.x + (area.width - line.getAdvance()) / 2 : area.x + stroke;
            Shape outline = line.getOutline(AffineTransform.getTranslateInstance(x, y));
            painter.setColor(Color.BLACK);
            painter.draw(outline);
            painter.setColor(Color.WHITE);
            // The fill comes after the outline and covers its inner half, leaving a black rim half
            // the stroke wide outside each glyph.
            painter.fill(outline);
            y += line.getDescent() + line.getLeading();
        }
        painter.dispose();
    }

    private static List<TextLayout> wrap(Graphics2D graphics, String text, Font font, float width) {
        List<TextLayout> lines = new ArrayList<>();
        // Splits on any line-break sequence and skips empty paragraphs, so blank lines add no
        // vertical space.
        for (String paragraph : text.split("\\R")) {
            if (paragraph.isEmpty()) {
                continue;
            }
            AttributedString attributed = new AttributedString(paragraph);
            attributed.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), graphics.getFontRenderContext());
            // LineBreakMeasurer breaks at word boundaries where it can, and splits a word that is
            // wider than the given width.
            while (measurer.getPosition() < paragraph.length()) {
                lines.add(measurer.nextLayout(width));
            }
        }
        return lines;
    }
}
