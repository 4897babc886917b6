/*
 * Display property that groups several member properties into one CompositeValue. Its key is a
 * CompositeProp$CompositeKey built from the members' keys, and its default is a PropertySet
 * holding each member's default. The member collection is kept so that editors can show the
 * members one by one.
 */
package merlin.data.property;

import java.util.Collection;
import java.util.Set;

import merlin.data.ICompElement;

import thunderheadeng.util.PropertySet;

public class CompositeProp extends DisplayProp<CompositeValue>
{

    public final Collection<? extends IDisplayProp<?>> props;

    public CompositeProp(final Collection<? extends IDisplayProp<?>> props, final String groupName, final String name, final String desc,
            final IDisplayProp$ValEditorSupplier<CompositeValue> valEditorSupplier, final IFormatValue<ICompElement, CompositeValue> formatValue,
            final Set<Object> markers)
    {
        // Passes v -> v as the clone function, so cloneValue returns the same CompositeValue
        // instance rather than a copy.
        super(new CompositeProp$CompositeKey(props.stream().map(IDisplayProp::getKey).toList()), groupName, name, desc, CompositeValue.class, getDefVal(props),
                valEditorSupplier, v -> v, formatValue, markers);
        this.props = props;
    }

    private static CompositeValue getDefVal(final Collection<? extends IDisplayProp<?>> props)
    {
        final PropertySet ps = new PropertySet();
        // The cast to the raw Prop type lets each member's default go into the PropertySet without
        // a generic type mismatch.
        props.forEach(prop -> ps.set((thunderheadeng.util.IPropertySet.Prop) prop.asProp(), prop.asProp().defVal));
        return new CompositeValue(ps);
    }

}
