/*
 * Functional interface that creates a value editor for the given data, with null values allowed or
 * not.
 */
package merlin.data.property;

import merlin.data.MerlinData;

import thunderheadeng.gui.value.IValEditor;

public interface IDisplayProp$ValEditorSupplier<T>
{
    IValEditor<T> get(MerlinData data, boolean allowNull);
}
