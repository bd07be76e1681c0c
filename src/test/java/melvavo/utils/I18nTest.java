/*
 * Checks that I18n applies a saved language only on the next initialize, falls back to English for
 * an unsupported system locale, fills message arguments, rejects unknown keys and languages, and
 * adds the date to a timestamp only on request. Each test sets the default locale and calls
 * initialize itself. The saved preference outlives a test and the default locale is JVM-wide, so
 * restore resets both after every test.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so restore
     * can hand the JVM its own locale back.
     */
    private final Locale systemLocale = Locale.getDefault();

    @AfterEach
    void restore() throws Exception {
        // Saving "auto" comes before initialize because initialize reads the saved preference, and
        // a leftover "de" would pin later tests to German.
        I18n.saveLanguagePreference("auto");
        Locale.setDefault(systemLocale);
        I18n.initialize();
    }

    @Test
    void savedLanguageIsAppliedAtTheNextStart() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        I18n.initialize();
        I18n.saveLanguagePreference("de");
        // Still English right after saving "de": saving alone does not switch texts, only the next
        // initialize does.
        assertEquals("File", I18n.text("FrmNavigator.mnFile.text"));

        I18n.initialize();
        assertEquals("de", I18n.languagePreference());
        assertEquals("Datei", I18n.text("FrmNavigator.mnFile.text"));
        // Arguments fill the placeholders in order, 3 as the found count and 1 as the reachable
        // count.
        assertEquals("3 Geräte gefunden, 1 erreichbar", I18n.text("Discovery.foundReachable", 3, 1));
    }

    @Test
    void automaticLanguageFallsBackToEnglishForUnsupportedSystems() throws Exception {
        I18n.saveLanguagePreference("auto");
        Locale.setDefault(Locale.FRENCH);
        I18n.initialize();
        assertEquals("Language", I18n.text("Language.menu"));

        Locale.setDefault(Locale.GERMANY);
        I18n.initialize();
        // A German system locale with a country (de_DE) still selects German, because the language
        // part matches.
        assertEquals("Sprache", I18n.text("Language.menu"));
    }

    @Test
    void textFormatsArgumentsAndRejectsUnknownKeys() {
        Locale.setDefault(Locale.ENGLISH);
        I18n.initialize();
        assertEquals("1 device found", I18n.text("Discovery.found", 1));
        assertEquals("Open Velobox7", I18n.text("Dashboard.open", "Velobox7"));
        // The expected text shows 1404 with no grouping separator, so a numeric argument must not
        // come out as "1,404".
        assertEquals("The server answered with status 1404.", I18n.text("Update.download.httpError", 1404));
        assertThrows(MissingResourceException.class, () -> I18n.text("No.such.key"));
        // Only languages the program supports, plus "auto", may be saved; "fr" throws instead of
        // being stored.
        assertThrows(IllegalArgumentException.class, () -> I18n.saveLanguagePreference("fr"));
    }

    @Test
    void timestampShowsTheDateOnlyWhenAsked() {
        Locale.setDefault(Locale.ENGLISH);
        I18n.initialize();
        LocalDateTime time = LocalDateTime.of(2026, 3, 4, 15, 6, 7);
        String timeOnly = I18n.timestamp(time, false);
        String withDate = I18n.timestamp(time, true);
        // 15:06:07 must read "3:06:07" in English, a 12-hour clock; contains is used so the AM/PM
        // marker and spacing do not matter.
        assertTrue(timeOnly.contains("3:06:07"), timeOnly);
        assertTrue(!timeOnly.contains("2026") && withDate.contains("2026") && withDate.contains("3:06:07"), withDate);
    }
}
