/*
 * Common view of a property for display and editing. Implementations supply names, descriptions, a
 * formatter, cloning, markers and the underlying Prop. The default methods derive the key, the
 * default value, the labels and the editor creation from these.
 */
package merlin.data.property;

import java.util.Optional;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;

public interface IDisplayProp<T>
{
    default public Object getKey()
    {
        // The key and the default value are read from asProp(), so they come from the underlying
        // Prop rather than from separate fields.
        return asProp().key;
    }

    default public T getDefaultVal()
    {
        return asProp().defVal;
    }

    public String getGroupDisplayName();

    public String getDisplayName();

    default public String getNameWithColon()
    {
        // The "%s:" pattern is localized, so a translation can change the punctuation. For
        // example, the name "Width" becomes "Width:" with the untranslated pattern.
        return String.format(Intl.intl("%s:"), getDisplayName());
    }

    public String getDisplayDesc();

    public IDisplayProp$ValEditorSupplier<T> getValEditorSupplier();

    default public Optional<IValEditor<T>> newValueEditor(final MerlinData plot, final boolean allowNull)
    {
        final var f = getValEditorSupplier();
        // Returns an empty Optional when no editor supplier is set. Otherwise it builds a new
        // editor on every call.
        return f == null ? Optional.empty() : Optional.of(f.get(plot, allowNull));
    }

    public String formatValue(final ICompElement owner, final T value);

    public T cloneValue(final T value);

    public IPropertySet.Prop<T> asProp();

    public boolean testMarker(final Object marker);

    public Stream<?> streamMarkers();

    default public String getHtmlDescr()
    {
        // Encodes the plain description as an HTML label.
        return guiUtil.encodeToHtmlLabel(getDisplayDesc());
    }
}
