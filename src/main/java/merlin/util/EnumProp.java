/*
 * Describes a property limited to a fixed list of values, each given a display name through
 * nameMapper.
 */
package merlin.util;

import java.util.Arrays;
import java.util.function.Function;

import thunderheadeng.util.IPropertySet;

/** Represents an enum like property type. */
public class EnumProp<E> extends IPropertySet.Prop<E> {
    public final E[] values;
    public final Function<E,String> nameMapper;
    public EnumProp(Object string, E defaultValue, Function<E,String> nameMapper, E... values) {
        super(string, defaultValue);
        this.values = values;
        this.nameMapper = nameMapper;
        // Checked only with assertions on: the default must be null or equal to one of the values.
        assert defaultValue == null || Arrays.asList(values).contains(defaultValue);
    }
}
