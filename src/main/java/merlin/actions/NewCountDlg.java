/*
 * Modal dialog that asks for a new occupant count and for which occupants to keep. The constructor
 * builds a bounded count field and a combo box of keep positions, and once the dialog closes the
 * caller reads both through the two getters.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.IntVR;

class NewCountDlg extends guiDialog {
	private static final long serialVersionUID = -8432406727249271099L;
	private final guiComboBox<NewCountPosition> positionCB;
	private final ValueField<Integer> countFld;

	public NewCountDlg(final Window parent, final int initvalue) {
		super(parent, Intl.intl("Occupant Count"), 9);

		// The field only accepts values from 0 up to the starting value, so when ReducePopulation
		// passes its current agent count, say 12, only 0 through 12 can be entered and the count
		// can only shrink.
		this.countFld = ValueFields.intFld(initvalue, IntVR.between(0, initvalue, true, true));
		this.positionCB = new guiComboBox<>(NewCountPosition.values());
		this.positionCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 2264433975774340960L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// The combo box shows each choice's translated description rather than the enum
				// constant name.
				this.setText(((NewCountPosition)value).desc);

				return this;
			}
		});
		final GridBagHelper helper = new GridBagHelper(getDialogPane());

		helper.addRow(new Object[]{Intl.intl("New occupant count:"), countFld, 1d});
		helper.addRow(new Object[]{Intl.intl("Occupants to keep:"), positionCB, 1d});
		helper.finalizeRows();
	}

	public int getCount() {
		return countFld.getValue();
	}

	public NewCountPosition getPosition() {
		return (NewCountPosition) positionCB.getSelectedItem();
	}
}
