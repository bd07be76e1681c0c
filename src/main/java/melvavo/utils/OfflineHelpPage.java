package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/** The bundled help page, opened when the online manual does not answer. */
public final class OfflineHelpPage {
    private OfflineHelpPage() {
    }

    /** The page as a data URL, which Chromium loads without a server or a file. */
    public static String url() {
        try (InputStream page = OfflineHelpPage.class.getResourceAsStream(resource())) {
            if (page == null) throw new IOException("Missing offline help " + resource());
            return "data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(page.readAllBytes());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The page in the language of the texts. */
    private static String resource() {
        return "/melvavo/help/" + I18n.text("OfflineHelp.resource");
    }
}
