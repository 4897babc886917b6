/*
 * Display property that adds a group name, display name, description, editor supplier, formatter
 * and clone function to a typed property. Formatting and cloning delegate to the functions passed
 * in. In development mode, construction also records every scenario-marked property name in a
 * static map. It warns when a name has already been recorded.
 */
package merlin.data.property;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TypedProp;

public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T>
{
    /**
     * Warnings are logged under the simple class name.
     */
    private static final Logger LOGGER = Logger.getLogger(DisplayProp.class.getSimpleName());

    public final String groupName;

    public final String name;
    public final String desc;
    public final IDisplayProp$ValEditorSupplier<T> valEditorSupplier;
    public final IFormatValue<ICompElement, T> formatValue;

    /**
     * Used by cloneValue. The builders default it to identity.
     */
    public final UnaryOperator<T> cloneValue;

    /**
     * Shared by all instances: each property name maps to the key of the last scenario-marked
     * property registered with that name.
     */
    private final static Map<String, Object> s_scenarioPropNames = new HashMap<>();

    public DisplayProp(final Object key, final String groupName, final String name, final String desc, final Class<T> typ, final T defaultValue,
            final IDisplayProp$ValEditorSupplier<T> valEditorSupplier, final UnaryOperator<T> cloneValue, final IFormatValue<ICompElement, T> formatValue,
            final Set<Object> markers)
    {
        super(key, typ, defaultValue, markers);

        this.groupName = groupName;
        this.name = name;
        this.desc = desc;

        this.valEditorSupplier = valEditorSupplier;
        this.cloneValue = cloneValue;
        this.formatValue = formatValue;

        // Names are checked only for properties that carry the scenario marker, and only when the
        // application runs in development mode.
        if (markers.contains(MerlinData.SCENARIO_MARKER) && Application.isDev())
        {
            // put returns the key previously stored under this name. For example, a second
            // property named "Width" logs a warning that names both keys. The warning also appears
            // if the same key is registered twice.
            final Object oldVal = s_scenarioPropNames.put(name, key);
            if (oldVal != null)
            {
                LOGGER.log(Level.WARNING, String.format("Property name %1$s is associated with both %2$s and %3$s.", name, oldVal, key));
            }
        }
    }

    @Override
    public String formatValue(final ICompElement owner, final T value)
    {
        // Delegates to the stored formatter, which receives the owning element and the value.
        return formatValue.format(owner, value);
    }

    @Override
    public T cloneValue(final T value)
    {
        return cloneValue.apply(value);
    }

    @Override
    public String getGroupDisplayName()
    {
        return groupName;
    }

    @Override
    public String getDisplayName()
    {
        return name;
    }

    @Override
    public String getDisplayDesc()
    {
        return desc;
    }

    @Override
    public IDisplayProp$ValEditorSupplier<T> getValEditorSupplier()
    {
        return valEditorSupplier;
    }

    @Override
    public DisplayProp<T> asProp()
    {
        // The property is its own Prop, so getKey and getDefaultVal read this instance's fields.
        return this;
    }

    @Override
    public Stream<?> streamMarkers()
    {
        return markers.stream();
    }

}
