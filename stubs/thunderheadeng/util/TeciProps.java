// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Preferences and small settings files: java.util.Properties (text keys and values, loaded and
 * stored as text or XML) read and written through typed properties. Values are kept as text:
 * strings, numbers, booleans, enum names, UnitDouble as "value unit", Dimension as "w,h" and
 * Color as "r,g,b,a". Values without a text form are kept in memory only and never stored.
 */
public class TeciProps extends Properties implements IPropertySet {
	static final long serialVersionUID = 1L;

	private transient Map<String, Object> d_objects = new HashMap<>();

	public TeciProps() {
	}

	private static String key(Prop<?> prop) {
		return String.valueOf(prop.key);
	}

	private static Class<?> typeOf(Prop<?> prop) {
		if (prop instanceof TypedProp && ((TypedProp<?>) prop).type != null) return ((TypedProp<?>) prop).type;
		return prop.defVal != null ? prop.defVal.getClass() : String.class;
	}

	/** The text form of a value, or null when it has none. */
	static String toText(Object val) {
		if (val instanceof String) return (String) val;
		if (val instanceof Number || val instanceof Boolean || val instanceof Character) return val.toString();
		if (val instanceof Enum) return ((Enum<?>) val).name();
		if (val instanceof UnitDouble) {
			UnitDouble ud = (UnitDouble) val;
			return ud.getValueNoUnit() + " " + ud.getUnit();
		}
		if (val instanceof Dimension) return ((Dimension) val).width + "," + ((Dimension) val).height;
		if (val instanceof Color) {
			Color c = (Color) val;
			return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
		}
		return null;
	}

	/** The value of the text for the type; throws IllegalArgumentException when it does not parse. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromText(String s, Class<?> type) {
		String t = s.trim();
		if (type == String.class || type == Object.class) return s;
		if (type == Boolean.class || type == boolean.class) return Boolean.parseBoolean(t);
		if (type == Integer.class || type == int.class) return Integer.parseInt(t);
		if (type == Long.class || type == long.class) return Long.parseLong(t);
		if (type == Double.class || type == double.class) return Double.parseDouble(t);
		if (type == Float.class || type == float.class) return Float.parseFloat(t);
		if (type == Short.class || type == short.class) return Short.parseShort(t);
		if (type == Byte.class || type == byte.class) return Byte.parseByte(t);
		if (type == Character.class || type == char.class) return t.isEmpty() ? '\0' : t.charAt(0);
		if (type.isEnum()) return Enum.valueOf((Class) type, t);
		if (type == UnitDouble.class) {
			int sp = t.indexOf(' ');
			if (sp < 0) throw new IllegalArgumentException("No unit in " + s);
			return new UnitDouble(Double.parseDouble(t.substring(0, sp)), Unit.valueOf(t.substring(sp + 1).trim()));
		}
		if (type == Dimension.class) {
			String[] p = t.split(",");
			return new Dimension(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
		}
		if (type == Color.class) {
			String[] p = t.split(",");
			int a = p.length > 3 ? Integer.parseInt(p[3].trim()) : 255;
			return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), a);
		}
		throw new IllegalArgumentException("No text form for " + type.getName());
	}

	private Map<String, Object> objects() {
		if (d_objects == null) d_objects = new HashMap<>();
		return d_objects;
	}

	/** The value, or the default when it is not set or its text does not parse. */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> T get(Prop<T> prop) {
		String k = key(prop);
		if (objects().containsKey(k)) return (T) objects().get(k);
		String s = getProperty(k);
		if (s == null) return prop.defVal;
		try {
			return (T) fromText(s, typeOf(prop));
		} catch (RuntimeException e) {
			return prop.defVal;
		}
	}

	@Override
	public synchronized <T> boolean isDefined(Prop<T> prop) {
		String k = key(prop);
		return containsKey(k) || objects().containsKey(k);
	}

	/** Sets the value; null removes it. */
	@Override
	public synchronized <T> void set(Prop<T> prop, T val) {
		String k = key(prop);
		objects().remove(k);
		if (val == null) {
			super.remove(k);
			return;
		}
		String text = toText(val);
		if (text != null) {
			setProperty(k, text);
		} else {
			super.remove(k);
			objects().put(k, val);
		}
	}

	/** Sets a text value under a plain key. */
	public synchronized void set(String key, String val) {
		objects().remove(key);
		if (val == null) super.remove(key);
		else setProperty(key, val);
	}

	@Override
	public synchronized <T> void remove(Prop<T> prop) {
		String k = key(prop);
		objects().remove(k);
		super.remove(k);
	}

	/** The text stored for the property, or the text of its default (null when it has none). */
	public synchronized String getString(Prop<?> prop) {
		String s = getProperty(key(prop));
		if (s != null) return s;
		Object v = objects().get(key(prop));
		if (v == null) v = prop.defVal;
		return v == null ? null : (toText(v) != null ? toText(v) : v.toString());
	}

	public double getDouble(Prop<? extends Number> prop) {
		Object v = get((Prop<?>) prop);
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(getString(prop));
	}

	/** The number stored under a plain key, or def when it is not set or does not parse. */
	public synchronized double getDouble(String key, double def) {
		String s = getProperty(key);
		if (s == null) return def;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int getInt(Prop<? extends Number> prop) {
		Object v = get((Prop<?>) prop);
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(getString(prop).trim());
	}

	public boolean getBoolean(Prop<Boolean> prop) {
		Boolean b = get(prop);
		return b != null && b;
	}

	/** The enum constant named by the stored text (or the default text); null when it names none. */
	public <E extends Enum<E>> E getEnum(Prop<String> prop, Class<E> type) {
		String s = getString(prop);
		if (s == null) return null;
		try {
			return Enum.valueOf(type, s.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The value from the Java system properties when set there, otherwise as get gives it. */
	public <T> T getSystemOverLocal(Prop<T> prop) {
		if (System.getProperty(key(prop)) != null) return SystemProps.get(prop);
		return get(prop);
	}

	public UnitDouble getUnitDouble(Prop<UnitDouble> prop) {
		return get(prop);
	}

	@Override
	public synchronized TeciProps clone() {
		TeciProps c = (TeciProps) super.clone();
		c.d_objects = new HashMap<>(objects());
		return c;
	}
}
