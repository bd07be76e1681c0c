/*
 * Stand-in for the maker's look-and-feel library de.velometrik.laf, which is not served. No Source
 * Sans Pro font file is at hand, so a plain sans-serif of the same style and size stands in.
 */
package de.velometrik.laf;

import java.awt.Font;

public final class VelometrikFonts {
    private VelometrikFonts() {
    }

    public static Font sourceSansPro(int style, float size) {
        return new Font(Font.SANS_SERIF, style, 1).deriveFont(size);
    }
}
