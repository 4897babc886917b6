// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Reading typed values from json-simple objects and writing values as JSON arrays. */
public final class JsonUtil
{
	private JsonUtil()
	{
	}

	private static Object require(final JSONObject json, final String key)
	{
		final Object o = json.get(key);
		if (o == null)
			throw new IllegalArgumentException("Missing JSON value: " + key);
		return o;
	}

	/** o as a number; a string is parsed. */
	public static Number getNum(final Object o)
	{
		if (o instanceof Number)
			return (Number) o;
		if (o instanceof String)
			return Double.valueOf(((String) o).trim());
		throw new IllegalArgumentException("Not a JSON number: " + o);
	}

	/** The number at key, or def when there is none. */
	public static Number getNum(final JSONObject json, final String key, final Number def)
	{
		final Object o = json.get(key);
		return o == null ? def : getNum(o);
	}

	public static double getDouble(final JSONObject json, final String key)
	{
		return getNum(require(json, key)).doubleValue();
	}

	public static int getInt(final JSONObject json, final String key)
	{
		return getNum(require(json, key)).intValue();
	}

	public static long getLong(final JSONObject json, final String key)
	{
		final Object o = require(json, key);
		return o instanceof String ? Long.parseLong(((String) o).trim()) : getNum(o).longValue();
	}

	/** The enum constant named at key (exact name first, then ignoring case). */
	public static <E extends Enum<E>> E getEnum(final JSONObject json, final String key, final Class<E> type)
	{
		final String name = require(json, key).toString();
		try
		{
			return Enum.valueOf(type, name);
		}
		catch (final IllegalArgumentException e)
		{
			return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
		}
	}

	private static double[] getArray(final JSONObject json, final String key, final int n, final boolean optional)
	{
		final Object o = json.get(key);
		if (o == null)
		{
			if (optional)
				return null;
			throw new IllegalArgumentException("Missing JSON value: " + key);
		}
		final List<?> list = (List<?>) o;
		if (list.size() != n)
			throw new IllegalArgumentException("JSON value " + key + " needs " + n + " numbers: " + o);
		final double[] res = new double[n];
		for (int i = 0; i < n; i++)
			res[i] = getNum(list.get(i)).doubleValue();
		return res;
	}

	/** The array [x, y, z] at key; null when it is missing and optional. */
	public static Vector3d getVector3d(final JSONObject json, final String key, final boolean optional)
	{
		final double[] a = getArray(json, key, 3, optional);
		return a == null ? null : new Vector3d(a);
	}

	/** The array [x, y, z, w] at key; null when it is missing and optional. */
	public static Vector4d getVector4d(final JSONObject json, final String key, final boolean optional)
	{
		final double[] a = getArray(json, key, 4, optional);
		return a == null ? null : new Vector4d(a);
	}

	/** The entries of array, each converted by fn. */
	public static <T> List<T> getList(final JSONArray array, final Function<Object, T> fn)
	{
		final List<T> list = new ArrayList<>(array.size());
		for (final Object o : array)
			list.add(fn.apply(o));
		return list;
	}

	/** [x, y, z]. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(final Tuple3d t)
	{
		final JSONArray a = new JSONArray();
		a.add(t.x);
		a.add(t.y);
		a.add(t.z);
		return a;
	}

	/** The values as an array. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(final Object[] values)
	{
		final JSONArray a = new JSONArray();
		for (final Object v : values)
			a.add(v);
		return a;
	}

	/** The values as an array. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(final Collection<?> values)
	{
		final JSONArray a = new JSONArray();
		a.addAll(values);
		return a;
	}

	/** The values, each converted by fn, as an array. */
	@SuppressWarnings("unchecked")
	public static <T> JSONArray toJson(final Collection<? extends T> values, final Function<? super T, ?> fn)
	{
		final JSONArray a = new JSONArray();
		for (final T v : values)
			a.add(fn.apply(v));
		return a;
	}
}
