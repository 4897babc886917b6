/*
 * Static factories that start DisplayProp builders, with overloads that box primitive defaults and
 * one that attaches a string editor. There are also unit-aware overloads that format values in the
 * unit of a supplied unit source. Typed empty-collection helpers let callers get a correctly typed
 * empty Set, Map or List from a sample value or a class.
 */
package merlin.data.property;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.unitsystem.MerlinUnitType;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class DisplayProps
{
    /**
     * Every other build overload ends here: it creates a fresh builder and fills in key, type,
     * default, name and description.
     */
    public static <T> DisplayProps$Builder<T> build(final Object key, final Class<T> typ, final T defaultValue, final String name, final String desc)
    {
        return new DisplayProps$Builder<T>().init(key, typ, defaultValue, name, desc);
    }

    /**
     * Accepts a raw Class so that a generic value type, such as a List of some element type, can
     * be built from List.class. T is then taken from the default value or from the call site.
     */
    public static <T> DisplayProps$Builder<T> buildGeneric(final Object key, final Class typ, final T defaultValue, final String name, final String desc)
    {
        return DisplayProps.<T> build(key, typ, defaultValue, name, desc);
    }

    public static DisplayProps$Builder<Double> build(final Object key, final double defaultValue, final String name, final String desc)
    {
        // The primitive overloads box the default and pass the matching wrapper class. For
        // example, build(k, 2.5, n, d) yields a Double-typed builder with default 2.5.
        return build(key, Double.class, Double.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Float> build(final Object key, final float defaultValue, final String name, final String desc)
    {
        return build(key, Float.class, Float.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Integer> build(final Object key, final int defaultValue, final String name, final String desc)
    {
        return build(key, Integer.class, Integer.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Long> build(final Object key, final long defaultValue, final String name, final String desc)
    {
        return build(key, Long.class, Long.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Short> build(final Object key, final short defaultValue, final String name, final String desc)
    {
        return build(key, Short.class, Short.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Byte> build(final Object key, final byte defaultValue, final String name, final String desc)
    {
        return build(key, Byte.class, Byte.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Character> build(final Object key, final char defaultValue, final String name, final String desc)
    {
        return build(key, Character.class, Character.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<Boolean> build(final Object key, final boolean defaultValue, final String name, final String desc)
    {
        return build(key, Boolean.class, Boolean.valueOf(defaultValue), name, desc);
    }

    public static DisplayProps$Builder<String> build(final Object key, final String defaultValue, final String name, final String desc)
    {
        // Each call to the supplier creates a new ValueField, using a StringFormat and this
        // property's default. The data and allowNull arguments are ignored.
        return DisplayProps.<String> build(key, String.class, defaultValue, name, desc).attrValEditor((data, allowNull) ->
        {
            final ValueField f = new ValueField(new StringFormat(), defaultValue);
            return new ValueFieldEditor<>(String.class, f);
        });
    }

    public static DisplayProps$Builder<UnitDouble> build(final Object key, final UnitDouble defaultValue, final String name, final String desc, final IUnitSrc unitSrc)
    {
        // Starts a UnitDouble builder and then applies unit-based formatting through defaults.
        return defaults(build(key, UnitDouble.class, defaultValue, name, desc), unitSrc);
    }

    public static DisplayProps$Builder<UnitDouble> build(final Object key, final UnitDouble defaultValue, final String name, final String desc, final int unitType)
    {
        // Wraps the int unit type in a MerlinUnitType and uses that as the unit source.
        return build(key, defaultValue, name, desc, new MerlinUnitType(unitType));
    }

    public static <PropT extends DisplayProp<UnitDouble>, BuilderT extends DisplayProps$TBuilder<UnitDouble, PropT, BuilderT>>
            BuilderT defaults(final BuilderT builder, final IUnitSrc unitSrc)
    {
        // The unit is read from unitSrc each time a value is formatted, so a later change of
        // display unit shows up in the text.
        return builder
                .attrFormatValue((owner, val) -> Global.format(val, unitSrc.getUnit()));
    }

    /**
     * The argument is never read. It only fixes T for the compiler, for example emptySet((String)
     * null) gives a Set of String.
     */
    public static <T> Set<T> emptySet(@SuppressWarnings("unused") final T nullThing)
    {
        return Collections.emptySet();
    }

    /**
     * The class argument serves only to fix T. The returned set is the shared immutable empty set.
     */
    public static <T> Set<T> emptySet(@SuppressWarnings("unused") final Class<T> clazz)
    {
        return Collections.emptySet();
    }

    /**
     * Both arguments serve only to fix K and V, and are usually typed nulls.
     */
    public static <K, V> Map<K, V> emptyMap(@SuppressWarnings("unused") final K nullKey, @SuppressWarnings("unused") final V nullVal)
    {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> emptyMap(@SuppressWarnings("unused") final Class<K> keyClazz, @SuppressWarnings("unused") final Class<V> valClazz)
    {
        return Collections.emptyMap();
    }

    /**
     * Same pattern as emptySet: the argument only fixes the element type of the immutable empty
     * list.
     */
    public static <T> List<T> emptyList(@SuppressWarnings("unused") final T nullThing)
    {
        return Collections.emptyList();
    }

    public static <T> List<T> emptyList(@SuppressWarnings("unused") final Class<T> clazz)
    {
        return Collections.emptyList();
    }
}
