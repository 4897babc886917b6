// Replacement for the JScience 3 units API (org.jscience.physics.units), written from this project's calls.
package org.jscience.physics.units;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A unit of measure: a product of powers of base units (m, s, rad and the alternate units such as
 * "pers") times a scale factor. Two units are equal when they have the same base powers and the same
 * factor; the label only changes how the unit is written. Immutable.
 */
public class Unit<Q> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Atomic symbols that {@link #valueOf(CharSequence)} knows. */
	private static final Map<String, Unit<?>> s_symbols = new ConcurrentHashMap<>();

	/** Symbols of the alternate units of ONE: they are counted apart but have no dimension. */
	private static final java.util.Set<String> s_dimensionless = ConcurrentHashMap.newKeySet();

	/** The dimensionless unit. */
	public static final Unit<?> ONE = new Unit<>(new TreeMap<>(), new LinkedHashMap<>(), 1.0, null);

	/** Base symbol to exponent. */
	private final TreeMap<String, Integer> d_base;
	/** How the unit is written: component symbol to exponent, in the order the unit was built. */
	private final LinkedHashMap<String, Integer> d_display;
	/** A value in this unit times the factor is the value in the system unit. */
	private final double d_factor;
	/** Symbol given by {@link #label(String)}, or null. */
	private final String d_label;

	Unit(final TreeMap<String, Integer> base, final LinkedHashMap<String, Integer> display, final double factor, final String label)
	{
		d_base = base;
		d_display = display;
		d_factor = factor;
		d_label = label;
	}

	/** The factor rounded to 12 digits, so that units built in different ways compare equal. */
	private double factorKey()
	{
		if (d_factor == 0 || Double.isNaN(d_factor) || Double.isInfinite(d_factor))
			return d_factor;
		return new BigDecimal(d_factor).round(new MathContext(12)).doubleValue();
	}

	/** A new base unit with the given symbol. */
	static <Q> Unit<Q> base(final String symbol)
	{
		final TreeMap<String, Integer> base = new TreeMap<>();
		base.put(symbol, 1);
		final LinkedHashMap<String, Integer> disp = new LinkedHashMap<>();
		disp.put(symbol, 1);
		final Unit<Q> u = new Unit<>(base, disp, 1.0, null);
		s_symbols.putIfAbsent(symbol, u);
		return u;
	}

	/** This unit scaled by factor (a value of 1 in the result is factor in this unit), written as symbol. */
	static <Q> Unit<Q> scaled(final Unit<?> parent, final double factor, final String symbol)
	{
		final Unit<Q> u = new Unit<>(parent.d_base, oneSymbol(symbol), parent.d_factor * factor, null);
		s_symbols.putIfAbsent(symbol, u);
		return u;
	}

	private static LinkedHashMap<String, Integer> oneSymbol(final String symbol)
	{
		final LinkedHashMap<String, Integer> disp = new LinkedHashMap<>();
		disp.put(symbol, 1);
		return disp;
	}

	/** The components of this unit as they are written. */
	private LinkedHashMap<String, Integer> components()
	{
		return d_label != null ? oneSymbol(d_label) : d_display;
	}

	/** A unit with the same value as this one and the dimension of a new base unit called symbol (e.g. "pers"). */
	public <A> Unit<A> alternate(final String symbol)
	{
		if (d_base.isEmpty())
			s_dimensionless.add(symbol);
		return base(symbol);
	}

	/** This unit written as label. */
	@SuppressWarnings("unchecked")
	public <U extends Unit<Q>> U label(final String label)
	{
		final Unit<Q> u = new Unit<>(d_base, d_display, d_factor, label);
		s_symbols.putIfAbsent(label, u);
		return (U) u;
	}

	/** The unit this unit is a multiple of: the product of its base units. */
	public Unit<Q> getSystemUnit()
	{
		final LinkedHashMap<String, Integer> disp = new LinkedHashMap<>(d_base);
		return new Unit<>(d_base, disp, 1.0, null);
	}

	public Unit<?> pow(final int n)
	{
		final TreeMap<String, Integer> base = new TreeMap<>();
		for (final Map.Entry<String, Integer> e : d_base.entrySet())
			if (n != 0)
				base.put(e.getKey(), e.getValue() * n);
		final LinkedHashMap<String, Integer> disp = new LinkedHashMap<>();
		for (final Map.Entry<String, Integer> e : components().entrySet())
			if (n != 0)
				disp.put(e.getKey(), e.getValue() * n);
		return new Unit<>(base, disp, Math.pow(d_factor, n), null);
	}

	public Unit<?> multiply(final Unit<?> that)
	{
		return combine(that, 1);
	}

	public Unit<?> divide(final Unit<?> that)
	{
		return combine(that, -1);
	}

	private Unit<?> combine(final Unit<?> that, final int sign)
	{
		final TreeMap<String, Integer> base = new TreeMap<>(d_base);
		for (final Map.Entry<String, Integer> e : that.d_base.entrySet())
			add(base, e.getKey(), sign * e.getValue());
		final LinkedHashMap<String, Integer> disp = new LinkedHashMap<>(components());
		for (final Map.Entry<String, Integer> e : that.components().entrySet())
			add(disp, e.getKey(), sign * e.getValue());
		final double factor = sign > 0 ? d_factor * that.d_factor : d_factor / that.d_factor;
		return new Unit<>(base, disp, factor, null);
	}

	private static void add(final Map<String, Integer> map, final String key, final int exp)
	{
		final int sum = map.getOrDefault(key, 0) + exp;
		if (sum == 0)
			map.remove(key);
		else
			map.put(key, sum);
	}

	/**
	 * True when values in this unit can be converted to that unit: they have the same dimension, so
	 * an alternate unit of ONE (such as "pers") counts as dimensionless here, e.g. ft² and m²/pers.
	 */
	public boolean isCompatible(final Unit<?> that)
	{
		return d_base.equals(that.d_base) || dimension().equals(that.dimension());
	}

	/** The base powers of this unit without the dimensionless alternate units. */
	private TreeMap<String, Integer> dimension()
	{
		final TreeMap<String, Integer> dim = new TreeMap<>(d_base);
		dim.keySet().removeAll(s_dimensionless);
		return dim;
	}

	/** The converter from this unit to that unit; throws ConversionException when they are not compatible. */
	public Converter getConverterTo(final Unit<?> that)
	{
		if (!isCompatible(that))
			throw new ConversionException(this + " is not compatible with " + that);
		return new Converter(d_factor / that.d_factor);
	}

	/**
	 * Reads a unit as {@link #toString()} writes it: atomic symbols ("m", "ft", "in", "cm", "s", "min",
	 * "°", "%", "pers", ...) with exponents ("m²", "m^2", "m^-1"), joined by "·", "*" or "/"; "1/m" for
	 * an inverse. Throws IllegalArgumentException for anything else.
	 */
	public static Unit<?> valueOf(final CharSequence text)
	{
		final String s = text.toString().trim();
		if (s.isEmpty() || s.equals("1"))
			return ONE;
		Unit<?> result = ONE;
		int sign = 1;
		int i = 0;
		boolean first = true;
		while (i < s.length())
		{
			int j = i;
			while (j < s.length() && "/*·⋅".indexOf(s.charAt(j)) < 0)
				j++;
			final String token = s.substring(i, j).trim();
			if (token.startsWith("(") || token.endsWith(")"))
				throw new IllegalArgumentException("Unrecognized unit: " + s);
			if (!(first && token.equals("1")))
				result = sign > 0 ? result.multiply(atom(token, s)) : result.divide(atom(token, s));
			first = false;
			if (j < s.length())
				sign = s.charAt(j) == '/' ? -1 : 1;
			i = j + 1;
			if (j == s.length() - 1)
				throw new IllegalArgumentException("Unrecognized unit: " + s);
		}
		return result;
	}

	private static Unit<?> atom(final String token, final String whole)
	{
		if (token.isEmpty())
			throw new IllegalArgumentException("Unrecognized unit: " + whole);
		int exp = 1;
		String sym = token;
		final int caret = token.indexOf('^');
		if (caret >= 0)
		{
			sym = token.substring(0, caret).trim();
			try
			{
				exp = Integer.parseInt(token.substring(caret + 1).trim());
			}
			catch (final NumberFormatException e)
			{
				throw new IllegalArgumentException("Unrecognized unit: " + whole, e);
			}
		}
		else
		{
			int k = token.length();
			while (k > 0 && SUPERSCRIPTS.indexOf(token.charAt(k - 1)) >= 0)
				k--;
			if (k < token.length())
			{
				sym = token.substring(0, k);
				final StringBuilder digits = new StringBuilder();
				for (final char c : token.substring(k).toCharArray())
					digits.append(c == '⁻' ? '-' : (char) ('0' + SUPERSCRIPTS.indexOf(c)));
				exp = Integer.parseInt(digits.toString());
			}
		}
		Unit<?> u = s_symbols.get(sym);
		if (u == null && SI.METER != null && NonSI.FOOT != null)
			u = s_symbols.get(sym); // the named units register their symbols when their classes load
		if (u == null && sym.equals("deg"))
			u = NonSI.DEGREE_ANGLE;
		// A word not known yet names an alternate unit (as "pers" is made by ONE.alternate("pers")),
		// so that values written before that unit was made read back.
		if (u == null && sym.matches("\\p{L}+"))
			u = ONE.alternate(sym);
		if (u == null)
			throw new IllegalArgumentException("Unrecognized unit: " + whole);
		return exp == 1 ? u : u.pow(exp);
	}

	private static final String SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹⁻";

	private static String exponent(final int exp)
	{
		if (exp == 1)
			return "";
		final StringBuilder sb = new StringBuilder();
		for (final char c : Integer.toString(exp).toCharArray())
			sb.append(c == '-' ? '⁻' : SUPERSCRIPTS.charAt(c - '0'));
		return sb.toString();
	}

	@Override
	public String toString()
	{
		if (d_label != null)
			return d_label;
		final StringBuilder num = new StringBuilder();
		final StringBuilder den = new StringBuilder();
		for (final Map.Entry<String, Integer> e : d_display.entrySet())
		{
			if (e.getValue() > 0)
			{
				if (num.length() > 0)
					num.append('·');
				num.append(e.getKey()).append(exponent(e.getValue()));
			}
			else
				den.append('/').append(e.getKey()).append(exponent(-e.getValue()));
		}
		if (num.length() == 0 && den.length() == 0)
			return "";
		if (num.length() == 0)
			num.append('1');
		return num.append(den).toString();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Unit))
			return false;
		final Unit<?> that = (Unit<?>) obj;
		return d_base.equals(that.d_base) && Double.compare(factorKey(), that.factorKey()) == 0;
	}

	@Override
	public int hashCode()
	{
		return d_base.hashCode() * 31 + Double.hashCode(factorKey());
	}
}
