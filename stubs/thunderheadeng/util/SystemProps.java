// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Typed properties read from the Java system properties (-Dkey=value). */
public final class SystemProps {
	private SystemProps() {
	}

	/** The system property parsed as the type of prop, or its default when unset or unparsable. */
	@SuppressWarnings("unchecked")
	public static <T> T get(IPropertySet.Prop<T> prop) {
		String s = System.getProperty(String.valueOf(prop.key));
		if (s == null) return prop.defVal;
		Class<?> type = prop instanceof TypedProp && ((TypedProp<?>) prop).type != null ? ((TypedProp<?>) prop).type
				: prop.defVal != null ? prop.defVal.getClass() : String.class;
		try {
			return (T) TeciProps.fromText(s, type);
		} catch (RuntimeException e) {
			return prop.defVal;
		}
	}
}
