package inferno.test;

import java.io.File;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads test settings from environment variables, falling back to each setting's default when the
 * variable is absent.
 */
public class EnvUtil {
	/**
	 * Get the value of a directory valued environment variable. The default will either be the given path, or the given
	 * path relative to the user's working directory if the default is not an absolute path.
	 *
	 * @param setting The setting.
	 * @return The result of the setting name.
	 */
	public static File getDir(TestPrefs.Prop<String> setting) {
		// An unset variable falls back to the setting's default string, which then goes through
		// the same relative-path handling.
		String valStr = System.getenv().getOrDefault(setting.key.toString(), setting.defVal.get());
		final File defVal = new File(valStr);
		if(!defVal.isAbsolute()) {
			String defStr = ".";
			// A leading separator gets no extra "/": "out" becomes "./out" and "\x" becomes ".\x".
			if(!valStr.startsWith("/") && !valStr.startsWith("\\")) {
				defStr += "/";
			}
			defStr += valStr;
			return new File(defStr);
		}
		return defVal;
	}

	/**
	 * Parser failures propagate to the caller; only an absent variable yields the default.
	 */
	public static <T> T get(TestPrefs.Prop<T> prop) {
		final Map<String, String> vars = System.getenv();
		if(!vars.containsKey(prop.key)) {
			return prop.defVal.get();
		}
		return prop.parser.apply(vars.get(prop.key));
	}

	public static <T> T getEnvProp(TestPrefs.Prop<T> prop, Function<String, T> parser) {
		final Map<String, String> vars = System.getenv();
		if(!vars.containsKey(prop.key)) {
			return prop.defVal.get();
		}
		final String valStr = vars.get(prop.key);
		if(valStr == null) {
			return null;
		}
		try {
			return parser.apply(valStr);
		} catch(Throwable th) {
			th.printStackTrace();
			return prop.defVal.get();
		}
	}
}
