/*
 * Static entry points that start a TypedProps$Builder from a key, a value type and a default. Each
 * primitive overload boxes its default and passes the matching wrapper class, e.g. build(k, 3)
 * gives Integer.class with default 3, and the key-and-type overload leaves the default null.
 */
package merlin.data.property;

import thunderheadeng.units.UnitDouble;

public class TypedProps {
    public static <T> TypedProps$Builder<T> build(Object key, Class<T> type, T defVal){
        return new TypedProps$Builder<T>().init(key, type, defVal);
    }

    public static <T> TypedProps$Builder<T> build(Object key, Class<T> type){
        return build(key, type, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> TypedProps$Builder<T> buildGeneric(Object key, Class type, T defVal){
        return build(key, (Class)type, defVal);
    }

    public static TypedProps$Builder<UnitDouble> build(Object key, UnitDouble defVal) {
        return build(key, UnitDouble.class, defVal);
    }

    /**
     * Java picks the overload by literal type, so build(k, 3) gives an Integer property and a
     * Double property needs a double literal such as 3.0.
     */
    public static TypedProps$Builder<Double> build(Object key, double defVal){
        return build(key, Double.class, defVal);
    }

    /**
     * A float literal such as 1f is needed here; 1.0 selects the Double overload.
     */
    public static TypedProps$Builder<Float> build(Object key, float defVal){
        return build(key, Float.class, defVal);
    }

    public static TypedProps$Builder<Integer> build(Object key, int defVal){
        return build(key, Integer.class, defVal);
    }

    public static TypedProps$Builder<Long> build(Object key, long defVal) {
        return build(key, Long.class, defVal);
    }

    public static TypedProps$Builder<Short> build(Object key, short defVal){
        return build(key, Short.class, defVal);
    }

    public static TypedProps$Builder<Byte> build(Object key, byte defVal){
        return build(key, Byte.class, defVal);
    }

    public static TypedProps$Builder<Character> build(Object key, char defVal){
        return build(key, Character.class, defVal);
    }

    public static TypedProps$Builder<Boolean> build(Object key, boolean defVal){
        return build(key, Boolean.class, defVal);
    }

    public static TypedProps$Builder<String> build(Object key, String defVal){
        return build(key, String.class, defVal);
    }
}
