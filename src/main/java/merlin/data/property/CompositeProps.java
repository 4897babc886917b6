/*
 * Static entry points that start a composite property builder from a list of member properties.
 */
package merlin.data.property;

import java.util.List;

public class CompositeProps
{
    public static CompositeProps$CompositePropBuilder build(final IDisplayProp<?>... props)
    {
        // Takes the name and description from the first member. With no members, props[0] throws
        // ArrayIndexOutOfBoundsException.
        return build(props[0].getDisplayName(), props[0].getDisplayDesc(), props);
    }

    public static CompositeProps$CompositePropBuilder build(final String name, final String desc, final IDisplayProp<?>... props)
    {
        final CompositeProps$CompositePropBuilder b = new CompositeProps$CompositePropBuilder();

        // List.of makes an unmodifiable list and throws NullPointerException if any member is
        // null.
        b.init(List.of(props), name, desc);

        return b;
    }

}
