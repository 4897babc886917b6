/*
 * Generic fluent builder for DisplayProp. A static factory calls init, the attr methods then set
 * optional fields and return the self type, and attrToProp assembles the property. The defaults
 * are the shared default formatter, identity cloning, no value editor and no group name.
 */
package merlin.data.property;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * The self-type parameter BuilderT lets each attr method return the subclass builder, so chained
 * calls keep subclass-only methods available.
 */
public class DisplayProps$TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends DisplayProps$TBuilder<T, PropT, BuilderT>>
        extends TypedProps$TBuilder<T, PropT, DisplayProps$TBuilder<T, PropT, BuilderT>>
{
    protected String groupName;

    protected String name;
    protected String desc;
    /**
     * While this stays null, IDisplayProp.newValueEditor returns an empty Optional.
     */
    protected IDisplayProp$ValEditorSupplier<T> valEditorSupplier;
    protected IFormatValue<ICompElement, T> formatValue = IFormatValue.getDefaultFormatVal();
    protected UnaryOperator<T> cloneValue = v -> v;

    protected BuilderT init(final Object key, final Class<T> typ, final T def, final String name, final String desc)
    {
        super.init(key, typ, def);
        this.name = name;
        this.desc = desc;
        return (BuilderT) this;
    }

    public BuilderT attrGroupName(final String groupName)
    {
        this.groupName = groupName;
        return (BuilderT) this;
    }

    public BuilderT attrFormatValue(final Function<? super T, String> formatFunc)
    {
        // Adapts a value-only function by ignoring the owning element.
        return attrFormatValue((o, v) -> formatFunc.apply(v));
    }

    public BuilderT attrFormatValue(final IFormatValue<ICompElement, T> formatFunc)
    {
        this.formatValue = formatFunc;
        return (BuilderT) this;
    }

    public BuilderT attrValEditor(final IDisplayProp$ValEditorSupplier<T> valEditorSupplier)
    {
        this.valEditorSupplier = valEditorSupplier;
        return (BuilderT) this;
    }

    public BuilderT attrCloneValue(final UnaryOperator<T> cloneValue)
    {
        this.cloneValue = cloneValue;
        return (BuilderT) this;
    }

    public BuilderT attrMarkScenarioSupported()
    {
        // The cast is needed because attrAddMarkers returns the superclass's builder type rather
        // than BuilderT.
        return (BuilderT) attrAddMarkers(MerlinData.SCENARIO_MARKER);
    }

    public BuilderT attrMarkScenarioSupported(final boolean supported)
    {
        // When supported is false, nothing changes and the builder is returned as is.
        return supported ? attrMarkScenarioSupported() : (BuilderT) this;
    }

    @Override
    public PropT attrToProp()
    {
        // The cast to PropT is unchecked. Builders whose PropT is a subclass of DisplayProp
        // override this method, as the composite builder does.
        return (PropT) new DisplayProp<>(key, groupName, name, desc, type, defVal, valEditorSupplier, cloneValue, formatValue, markers);
    }

}
