/*
 * Edits a variant of a numeric type by reusing a prototype value field: the field's formatter
 * describes values, and a DefaultVarEditorPnl built from the field does the loading and saving.
 */
package merlin.gui.value;

import java.util.Collections;

import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/**
 * Editor for a variant holding a numeric value.
 */
public class NumberVarEditor<T extends Number> implements IVariantEditor<T> {

    private final Class<T> d_type;
    private final ValueField<T> d_protoField;

    /**
     * The formatter belongs to the prototype field, so allowing null here changes that shared
     * field, letting an empty field stand for a null value.
     */
    public NumberVarEditor(Class<T> type, ValueField<T> protoField) {
        d_type = type;
        d_protoField = protoField;
        getFormatter().setNullAllowed(true);
    }

    /**
     * Unchecked cast; it relies on the prototype field's formatter producing values of type T.
     */
    @SuppressWarnings("unchecked")
    private guiFormattedFld.Formatter<T> getFormatter() {
        return (guiFormattedFld.Formatter<T>) d_protoField.getFormatter();
    }

    @Override
    public String describe(IVariant<T> var) {
        return VariantUtil.describeVariant(var, getFormatter()::valueToString);
    }

    @Override
    public guiPanel getEditorPanel(IUnitSrc unitSrc) {
        return DefaultVarEditorPnl.newPnl(unitSrc, d_type, d_protoField, Collections.emptyList());
    }

    /**
     * The panel must come from getEditorPanel, because the cast fails for any other panel type.
     */
    @Override
    public void load(guiPanel editorPnl, IVariant<T> var) {
        ((DefaultVarEditorPnl<T>) editorPnl).load(var);
    }

    @Override
    public IVariant<T> save(guiPanel editorPnl) {
        return ((DefaultVarEditorPnl<T>) editorPnl).save();
    }

}
