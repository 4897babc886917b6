/*
 * Looks up translations of user-facing strings in one bundle, chosen once for the default locale
 * when the class loads.
 */
package results;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Text shown to the user by the results viewer's windows. A string passed to intl is both the key
 * and the English text; the translation for the user's language comes from the results/lang/intl
 * resource bundle when one holds it, and otherwise the text itself is shown.
 */
public class Intl {
	private static final String BUNDLE = "results.lang.intl";

	/** Null when no bundle exists for the user's language. */
	private static final ResourceBundle s_bundle = loadBundle(Locale.getDefault());

	private static ResourceBundle loadBundle(Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE, locale);
		} catch(MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the text for the user's language; with no translation, the text itself.
	 */
	public static String intl(String text) {
		// Null text, no bundle or no key all return the input unchanged, so a missing translation
		// falls back to the English key.
		if(text == null || s_bundle == null || !s_bundle.containsKey(text)) return text;
		return s_bundle.getString(text);
	}
}
