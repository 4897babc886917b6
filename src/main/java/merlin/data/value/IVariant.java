package merlin.data.value;

import java.util.List;

/**
 * A time-series variant.
 */
public interface IVariant<ValType>
{
    /**
     * The value at time 0, before any listed change.
     */
    ValType getInitialValue();

    /**
     * Gets a read-only list of discrete variant entries.
     *
     * @param includeInitial true iff the initial value of the variant is to be included.
     */
    List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeInitial);

    /** If all values for this variant are equal to the given value, return true. */
    boolean isAlways(ValType val);
}
