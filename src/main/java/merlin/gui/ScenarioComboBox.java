/*
 * Implements a scenario combo box whose list model is a `ScenarioComboModel` that is also
 * registered for the document's events, so the list follows scenario changes. Each time the
 * selection changes, the box's own font is reset to the one the tree uses for the selected
 * scenario. The cell renderer draws the separator entry as-is, the "add new" text entry in a plain
 * font, and scenarios with the shared combo decoration.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Font;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.gui.guiComboBox;

public class ScenarioComboBox extends guiComboBox<Object> {

	private static final long serialVersionUID = 4247925537193044011L;
	MerlinData d_data;
	final boolean d_showIcon;

	public ScenarioComboBox(MerlinData data, boolean showIcon) {
		d_data = data;
		d_showIcon = showIcon;
		setModel(new ScenarioComboModel(data));
		// The model instance must be registered with the document's events, or it would never see
		// scenarios being added, removed or activated.
		data.getEvents().addObserver((ScenarioComboModel)(getModel()));
		setRenderer(new ScenarioCellRenderer(this));
		
		addItemListener( EVENT -> updateFont());
		// This is called once here, so the initial selection, set in the model's constructor, gets
		// its font before any item event fires.
		updateFont();
	}

	private void updateFont(){
		// The cast holds because the model only ever stores `Scenario` instances as the selection.
		// With no selection the current font is kept.
		Scenario item = (Scenario)getSelectedItem();

		if(item != null){
			Font f = EntryPointFactory.get(item).tvEntryPoint.getFont(d_data, item);
			// `setFont` is skipped when the font is already equal, so repeated item events do not
			// cause extra font updates.
			if( Objects.equals(this.getFont(), f) ){
				return;
			}else{
				this.setFont(f);
			}
		}
	}

	class ScenarioCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 4928376446272495812L;
		final ScenarioComboBox box;

		ScenarioCellRenderer(ScenarioComboBox box) {
			this.box = box;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, 
				int index,
				boolean isSelected, 
				boolean cellHasFocus) {

			if (value == ScenarioComboModel.SEPARATOR) {
				// The shared `JSeparator` component is returned as the cell itself, bypassing the
				// label renderer.
				return (JSeparator)value;
			}
			
			Component c = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			// The only `String` entry in the model is the "add new" item, which is drawn in a
			// plain font whatever the box's current font is.
			if (value instanceof String) {
				setFont(this.getFont().deriveFont(Font.PLAIN));
			}
			else {
				guiUtil.decorateComboRenderer(box.d_data, box, list, value, this, isSelected, cellHasFocus, box.d_showIcon);
			}
			
			return c;
		}
	}
}
