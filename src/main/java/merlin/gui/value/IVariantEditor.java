package merlin.gui.value;

import merlin.data.value.IVariant;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/**
 * Edits the variants of one value type for {@link VariantButton}: it describes a variant and makes
 * the panel that edits one.
 *
 * @param <T> Value type of the variants
 */
public interface IVariantEditor<T> {
    /** Short text of the variant, shown on the button. */
    String describe(IVariant<T> var);

    /** A new panel that edits a variant, showing values in the unit of unitSrc. */
    guiPanel getEditorPanel(IUnitSrc unitSrc);

    /** Shows the variant in a panel made by {@link #getEditorPanel(IUnitSrc)}. */
    void load(guiPanel pnl, IVariant<T> var);

    /** The variant the panel holds, or null if it holds none. */
    IVariant<T> save(guiPanel pnl);
}
