// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import javax.swing.JCheckBox;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Preferences of the 3D tools. */
public class ToolPrefsPnl extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** Whether tools draw their guide lines. */
	public static final TypedProp<Boolean> PREF_SHOW_GUIDES = TypedProps.newProp("tools.showGuides", true);
	/** Whether tools draw the pointer at the snapped point. */
	public static final TypedProp<Boolean> PREF_SHOW_POINTER = TypedProps.newProp("tools.showPointer", true);

	private final JCheckBox d_guides = new JCheckBox("Show tool guides");
	private final JCheckBox d_pointer = new JCheckBox("Show snap pointer");

	public ToolPrefsPnl() {
		add(d_guides);
		add(d_pointer);
	}

	public void load(IPropertySet prefs) {
		d_guides.setSelected(prefs.get(PREF_SHOW_GUIDES));
		d_pointer.setSelected(prefs.get(PREF_SHOW_POINTER));
	}

	public void save(IPropertySet prefs) {
		prefs.set(PREF_SHOW_GUIDES, d_guides.isSelected());
		prefs.set(PREF_SHOW_POINTER, d_pointer.isSelected());
	}
}
