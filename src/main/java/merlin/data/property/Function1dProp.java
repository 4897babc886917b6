/*
 * Typed property whose value is a one-dimensional function, with axis descriptions, an optional
 * integration range, optional bounds, a choice of editor types and named predefined functions. It
 * acts as its own display property. Editors come from Function1dEditorFactory, with a default
 * supplied on demand. Formatting first tries to match a predefined function with a fixed instance
 * and otherwise formats the function in the current display units.
 */
package merlin.data.property;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

public class Function1dProp extends TypedProp<IFunction1d> implements IDisplayProp<IFunction1d>
{
    public final String desc;
    public final String longDesc;
    public final String displayName;
    public final String groupName;

    public final Function1dProp$Integration integration;

    public final Function1dProp$Var x;
    public final Function1dProp$Var y;

    /**
     * Not final and may be replaced after construction. It must not be null, because formatValue
     * streams it. With no predefined functions the varargs array is empty, not null.
     */
    public Function1dProp$PredefFunction[] predef;

    /**
     * The short constructor supplies four entries, all null.
     */
    public UnitDouble[] bounds;
    public final EnumSet<Function1dEditorFactory.Type> editorTypes;

    public Function1dProp(final Object key, final String groupName, final IFunction1d function, final String desc, final String longDesc,
            final String displayName, final Function1dProp$Integration integration, final Function1dProp$Var x, final Function1dProp$Var y,
            final EnumSet<Function1dEditorFactory.Type> editorTypes, final Set<Object> markers, final Function1dProp$PredefFunction... predef)
    {
        // Delegates with a new array of four null bounds, so each instance gets its own array.
        this(key, groupName, function, desc, longDesc, displayName, integration, x, y, new UnitDouble[] { null, null, null, null }, editorTypes, markers,
                predef);
    }

    public Function1dProp(final Object key, final String groupName, final IFunction1d function, final String desc, final String longDesc,
            final String displayName, final Function1dProp$Integration integration, final Function1dProp$Var x, final Function1dProp$Var y,
            final UnitDouble[] bounds, final EnumSet<Function1dEditorFactory.Type> editorTypes, final Set<Object> markers,
            final Function1dProp$PredefFunction... predef)
    {
        super(key, IFunction1d.class, function, markers);

        this.desc = desc;
        this.groupName = groupName;
        this.longDesc = longDesc;
        this.displayName = displayName;

        this.integration = integration;

        this.x = x;
        this.y = y;

        this.predef = predef;
        this.bounds = bounds;
        this.editorTypes = editorTypes;
    }

    @Override
    public String getGroupDisplayName()
    {
        return groupName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getDisplayDesc()
    {
        return longDesc;
    }

    @Override
    public IFunction1d cloneValue(final IFunction1d value)
    {
        // Returns the same instance, so callers share the function object instead of getting a
        // copy.
        return value;
    }

    @Override
    public IDisplayProp$ValEditorSupplier<IFunction1d> getValEditorSupplier()
    {
        // Each call builds a new editor and ignores the data argument. The default is passed as a
        // supplier that reads defVal when it is called.
        return (data, nullable) ->
        {
            final String initiallyInvalidMessage = "";
            return Function1dEditorFactory.nullable(this, nullable, initiallyInvalidMessage, null, () -> defVal, editorTypes);
        };
    }

    @Override
    public String formatValue(final ICompElement owner, final IFunction1d value)
    {
        // A null value is shown as the localized "<undefined>" text and never reaches the
        // predefined lookup.
        if (value == null)
        {
            return Intl.intl("<undefined>");
        }

        // Only entries holding a fixed instance can match, and they are compared with equals. The
        // first match in array order wins, so an earlier entry hides a later equal one.
        final Optional<Function1dProp$PredefFunction> matching = Stream.of(predef)
                .filter(p -> p.func != null)
                .filter(p -> p.func.equals(value))
                .findFirst();

        if (matching.isPresent())
        {
            return matching.get().shortDesc;
        }

        // Falls back to the function's own formatting in the current display units.
        return value.format(MerlinUtil.getDisplayUnitSupplier());
    }

    @Override
    public IPropertySet.Prop<IFunction1d> asProp()
    {
        return this;
    }
}
