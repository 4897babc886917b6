/*
 * Builder contract that turns collected attributes into a TypedProp, optionally registering it in
 * a PropertyDefs.
 */
package merlin.data.property;

import merlin.data.ICompElement;

import thunderheadeng.util.TypedProp;

public interface IPropBuilder<T, PropT extends TypedProp<T>>
{
    public PropT attrToProp();

    default public <ObjT extends ICompElement> PropT attrStoreIn(final PropertyDefs<ObjT> props)
    {
        // Builds the property once, adds that instance to props and returns it, so the caller
        // holds the registered object.
        final PropT prop = attrToProp();

        props.add(prop);

        return prop;
    }

}
