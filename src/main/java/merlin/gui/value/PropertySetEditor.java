/*
 * Edits a PropertySet through one child editor per display property, laid out as rows of a label
 * followed by its editor. The constructor creates the child editors and hooks a shared listener so
 * that any child change calls updateValue. It then lays out the rows and starts from an empty set.
 * loadValue pushes each property's value into its child. saveValue gathers the values back,
 * returning null if any child is empty.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

/** Property value editor taking in prop/value pairs. */
public class PropertySetEditor extends AValEditor<PropertySet> {
    private static final long serialVersionUID = 1L;

    /**
     * Property and editor pairs kept in the order of props; this order drives the layout,
     * loadValue and saveValue.
     */
    private final List<Pair<IDisplayProp, IValEditor>> d_props;

    /**
     * Initializes a new instance of the {@link PropertySetEditor} class.
     *
     * @param data The application data.
     * @param props Properties to display.
     */
    public PropertySetEditor(final MerlinData data, final Collection<? extends IDisplayProp<?>> props) {
        super(PropertySet.class);

        // The casts to Prop in loadValue and saveValue rely on the second assertion.
        assert props.stream().allMatch(p -> p.getValEditorSupplier() != null);
        assert props.stream().allMatch(p -> p instanceof Prop);
        assert props.stream().allMatch(p -> p.getValEditorSupplier().get(data, false).isLive());

        // Each child editor is created here, one per property.
        d_props = props.stream()
            .map(p -> new Pair<IDisplayProp, IValEditor>(p, (IValEditor) p.newValueEditor(data, true).get()))
            .collect(Collectors.toList());

        // One listener is shared by all children, so a change in any field rebuilds the whole set.
        final PropertyChangeListener valueChangedCb = e -> updateValue();
        for (final Pair<IDisplayProp, IValEditor> p : d_props) {
            p.v2.addValueListener(valueChangedCb);
        }

        final GridBagHelper gbh = new GridBagHelper(this);
        add(gbh);
        gbh.finalizeRows();

        // Starting from an empty set loads every child with that set's value for its property.
        setValue(newPropertySet());
    }

    private PropertySet newPropertySet() {
        return new PropertySet();
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(final GridBagHelper gbh) {
        for (final Pair<IDisplayProp, IValEditor> prop : d_props) {
            final IDisplayProp d = prop.v1;
            gbh.add(new Object[] { guiUtil.lbl(d.getDisplayName(), d.getDisplayDesc()) });
            prop.v2.add(gbh);
            gbh.nextRow();
        }
    }

    @Override
    protected void loadValue(final PropertySet val) {
        for (final Pair<IDisplayProp, IValEditor> p : d_props) {
            // A null set clears every child to null.
            final Object v = (val == null) ? null : val.get((Prop) p.v1);
            p.v2.setValue(v);
        }
    }

    @Override
    protected PropertySet saveValue(final Mediator domain) {
        // A single empty child makes the whole value null, so a partly filled form yields no set.
        if (d_props.stream().anyMatch(p -> p.v2.getValue() == null)) {
            return null;
        }

        final PropertySet val = newPropertySet();
        for (final Pair<IDisplayProp, IValEditor> p : d_props) {
            val.setIfNotDefault((Prop) p.v1, p.v2.getValue());
        }
        return val;
    }
}
