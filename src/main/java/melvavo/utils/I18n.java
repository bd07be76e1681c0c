package melvavo.utils;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Texts of the program. English is the default bundle, German the other supported language. The
 * chosen language is kept in the preferences and applied at the next start.
 */
public final class I18n {
    private static final String BUNDLE = "melvavo.i18n.messages";
    private static final String LANGUAGE = "language";
    private static final List<String> SUPPORTED = List.of("en", "de");

    private static Locale locale = Locale.ENGLISH;
    private static ResourceBundle bundle;

    private I18n() {
    }

    /**
     * "auto" follows the system language when it is supported, otherwise English. The chosen
     * locale also becomes the default, so Swing's own dialog buttons speak the same language.
     */
    public static void initialize() {
        String preference = languagePreference();
        String language = "auto".equals(preference) ? Locale.getDefault().getLanguage() : preference;
        locale = Locale.forLanguageTag(SUPPORTED.contains(language) ? language : "en");
        Locale.setDefault(locale);
        // Without the no-fallback control an English request would pick the system locale's bundle.
        bundle = ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public static ResourceBundle bundle() {
        if (bundle == null) {
            initialize();
        }
        return bundle;
    }

    /** A missing key throws MissingResourceException. Arguments are applied with MessageFormat. */
    public static String text(String key, Object... args) {
        String text = bundle().getString(key);
        return args.length == 0 ? text : new MessageFormat(text, locale).format(args);
    }

    /** The time alone, or date and time. */
    public static String timestamp(LocalDateTime time, boolean withDate) {
        bundle();
        DateTimeFormatter format = withDate
                ? DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                : DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM);
        return time.format(format.withLocale(locale));
    }

    public static List<String> supportedLanguages() {
        return SUPPORTED;
    }

    /** "auto" or one of the supported language codes. */
    public static String languagePreference() {
        String stored = preferences().get(LANGUAGE, "auto");
        return SUPPORTED.contains(stored) ? stored : "auto";
    }

    public static void saveLanguagePreference(String code) throws BackingStoreException {
        if (!"auto".equals(code) && !SUPPORTED.contains(code)) {
            throw new IllegalArgumentException("Unsupported language: " + code);
        }
        Preferences preferences = preferences();
        preferences.put(LANGUAGE, code);
        preferences.flush();
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(I18n.class);
    }
}
