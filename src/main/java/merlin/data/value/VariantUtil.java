package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Utilities to make working with variants more readable.
 *
 */
public class VariantUtil {

    /**
     * Creates a variant with the given entries. A constant variant is returned if only the initial value is given.
     *
     * @param <ValType> type to wrap
     * @param entries entries to convert to a variant
     */
    public static <ValType> IVariant<ValType> newVariant(List<DiscreteVariant.Entry<ValType>> entries) {

        // The list must be non-empty with its first entry at 0 s; this is checked only by
        // assertions. The first entry's value becomes the initial value whatever its time.
        assert entries.size() >= 1;
        assert entries.get(0).t.getValue(SI.SECOND) == 0;

        ValType initVal = entries.get(0).val;
        if (entries.size() == 1) {
            // With no entries after the initial value, this yields a constant variant.
            return newVariant(initVal);
        }
        // A copy, so the caller's list is not modified.
        List<DiscreteVariant.Entry<ValType>> copy = new ArrayList<>(entries);
        copy.remove(0);
        return newVariant(initVal, copy);
    }

    /**
     * Creates a variant with the given entries. A constant variant is returned if no entries follow the initial value.
     *
     * @param <ValType> type to wrap
     * @param initVal initial value, fired at t(0)
     * @param entries entries to convert to a variant
     */
    @SafeVarargs
    public static <ValType> IVariant<ValType> newVariant(ValType initVal, DiscreteVariant.Entry<ValType>... entries) {
        return newVariant(initVal, Arrays.asList(entries));
    }

    /**
     * Creates a variant with the given entries. A constant variant is returned if no entries follow the initial value.
     *
     * @param <ValType> type to wrap
     * @param initVal initial value, fired at t(0)
     * @param entries entries to convert to a variant
     */
    public static <ValType> IVariant<ValType> newVariant(ValType initVal, List<DiscreteVariant.Entry<ValType>> entries) {
        List<DiscreteVariant.Entry<ValType>> newEntries = new ArrayList<>(entries);
        Collections.sort(newEntries);
        // After sorting, only the first entry equal to 0 in seconds replaces initVal. Any other
        // entries at that time stay in the list.
        if (!newEntries.isEmpty() && newEntries.get(0).t.equals(new UnitDouble(0, SI.SECOND))) {
            initVal = newEntries.get(0).val;
            // subList is a view of the sorted copy; the array built below copies it again.
            newEntries = newEntries.subList(1, newEntries.size());
        }
        if (newEntries.isEmpty()) {
            return new ConstVariant<>(initVal);
        } else {
            return new DiscreteVariant(initVal, newEntries.toArray(new DiscreteVariant.Entry[newEntries.size()]));
        }
    }

    /**
     * Gets the initial value for IVariant {@code var}.
     *
     * @return the initial value
     */
    public static <ValType> ValType getInitialValue(IVariant<ValType> var) {
        return var.getInitialValue();
    }

    /**
     * Returns the given IVariant {@code var} with its initial value replaced by {@code initVal}.
     *
     * @param initVal initialization value
     */
    public static <ValType> IVariant<ValType> setInitialValue(IVariant<ValType> var, ValType initVal) {
        if (var instanceof ConstVariant) {
            return newVariant(initVal);
        } else if (var instanceof DiscreteVariant) {
            // If the existing entries include one at 0 s, that entry's value overrides the given
            // initVal.
            return newVariant(initVal, ((DiscreteVariant) var).entries);
        } else {
            // Other variant types give null when assertions are off.
            assert false;
            return null;
        }
    }

    /**
     * Gets the list of discrete values contained within {@code var}.
     *
     * @param <ValType> the variant's type
     * @param var the variant
     * @param includeInitialVal should the initial value also be returned?
     * @return the list of entries
     */
    public static <ValType> List<DiscreteVariant.Entry<ValType>> getDiscreteValues(IVariant<ValType> var, boolean includeInitialVal) {
        return var.getDiscreteValues(includeInitialVal);
    }

    /**
     * Gets a readable label describing the given IVariant {@code var} of {@link UnitDouble}.
     */
    public static String describeUDVariant(IVariant<UnitDouble> var, IUnitSrc src) {
        return describeVariant(var, ud -> MerlinUtil.format(ud, src));
    }

    /**
     * Gets a readable label describing the given IVariant {@code var} of type {@code T}.
     */
    public static <T> String describeVariant(IVariant<T> var, Function<T, String> cvt) {
        if (var instanceof ConstVariant) {
            return String.format(Intl.intl("Always %s"), cvt.apply(((ConstVariant<T>) var).value));
        } else if (var instanceof DiscreteVariant) {
            return String.format(Intl.intl("t(0) = %s, ..."), cvt.apply(((DiscreteVariant<T>) var).initVal));
        } else {
            // Variant types other than constant and discrete get an empty label.
            return "";
        }
    }
}
