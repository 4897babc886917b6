/*
 * Fluent builder for CompositeProp. The member list is given once through init.
 * attrDefaultValEditor sets both the formatting and a popup editor that edits the members as a
 * property set. attrToProp then makes the property from the collected fields. Cloning cannot be
 * configured on this builder.
 */
package merlin.data.property;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertySetEditor;

import thunderheadeng.gui.value.MappedValEditor;

public class CompositeProps$CompositePropTBuilder<BuilderT extends CompositeProps$CompositePropTBuilder<BuilderT>>
        extends DisplayProps$TBuilder<CompositeValue, CompositeProp, BuilderT>
{
    /**
     * Stays an empty list until init supplies the members.
     */
    protected Collection<? extends IDisplayProp<?>> props = Collections.emptyList();

    protected CompositeProps$CompositePropTBuilder()
    {
        super();
    }

    protected BuilderT init(final Collection<? extends IDisplayProp<?>> props, final String name, final String desc)
    {
        // Passes the inherited key field and a null default, but attrToProp does not use either
        // one: CompositeProp builds its own key and default from the members.
        super.init(key, CompositeValue.class, null, name, desc);
        this.props = props;
        return (BuilderT) this;
    }

    @Override
    public BuilderT attrCloneValue(final UnaryOperator<CompositeValue> cloneValue)
    {
        throw new UnsupportedOperationException(); // The CompositeProp defines this.
    }

    public BuilderT attrDefaultValEditor(final Function<CompositeValue, String> shortDesc)
    {
        // The owner argument is ignored, so the summary text depends only on the value.
        attrFormatValue((o, v) -> shortDesc.apply(v));

        // The lambdas read name and props from this builder when the editor is created, not when
        // this method runs. The PropertySetEditor edits the members as a PropertySet, and
        // MappedValEditor converts between that set and a CompositeValue, with null mapping to
        // null in both directions.
        return attrValEditor((data, allowNull) ->
            new PopupValEditor<>(PopupValEditor.Mode.HTML, CompositeValue.class, name,
                    () ->
                    {
                        final var ed = new PropertySetEditor(data, props);
                        return new MappedValEditor<>(CompositeValue.class, ed, set -> set == null ? null : new CompositeValue(set),
                                value -> value != null ? value.vals() : null);
                    }, shortDesc));
    }

    @Override
    public CompositeProp attrToProp()
    {
        // No clone function is passed, because CompositeProp always uses identity cloning.
        return new CompositeProp(props, groupName, name, desc, valEditorSupplier, formatValue, markers);
    }

}
