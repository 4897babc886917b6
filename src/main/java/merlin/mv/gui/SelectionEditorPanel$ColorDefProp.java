package merlin.mv.gui;

import java.awt.Color;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Property for color editor component logic
 * Setting checkbox off sets property value null, on sets it to white
 */
class SelectionEditorPanel$ColorDefProp extends CompElementActions.DefProp<Boolean> {

	public SelectionEditorPanel$ColorDefProp() {
		super((Object) MerlinData.COLOR);
	}

	@Override
	protected Object get(final MerlinData data,
			final Object _propKey, final ICompElement obj) {
		// Maps the color property to checkbox state: null gives false and a Color gives true. Any
		// other value is passed through unchanged.
		final Object color = obj.getProperty(_propKey);
		if (color == null)
			return false;
		else if (color instanceof Color)
			return true;
		else
			return color;
	}

	@Override
	protected void set(final MerlinData data,
			final Object _propKey, final ICompElement obj,
			final Boolean v) {
		obj.setProperty(_propKey, getNewColor(data, _propKey, obj, v));
	}

	private Color getNewColor(final MerlinData data,
			final Object _propKey, final ICompElement obj,
			final Boolean v) {

		// If checkbox is not checked, then set value to null
		if (v)
			return Color.WHITE;
		else
			return null;
	}
}
