/*
 * Wizard card that asks whether imported data goes into a new model or the current one. The answer
 * is stored as ImportOptions.NEW_MODEL, and the card then hands off to the importer's own card
 * when there is one.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

class ImportWhereCard extends AWizardCard<IPropertySet> {
	private static final long serialVersionUID = -7470489699676283058L;

	private final AWizardCard<IPropertySet> d_nextCard;

	private final guiRadioButton d_newModel;
	private final guiRadioButton d_currModel;

	public ImportWhereCard(AWizardCard<IPropertySet> nextCard, File file) {
		super(Intl.intl("Import Location"));
		d_nextCard = nextCard;
		d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
		d_currModel = new guiRadioButton(Intl.intl("Into the current model"));
		// The button group makes the two choices mutually exclusive.
		new guiButtonGroup(d_newModel, d_currModel);

		GridBagHelper gbh = new GridBagHelper(this, true);
		gbh.addRow(Intl.intl("Where should the data be imported?"));
		gbh.addIdentRow(d_newModel);
		gbh.addIdentRow(d_currModel);
		gbh.finalizeRows();
	}

	public Dimension getMaxCardSize() {
		return getMaxSizeThisOrNext();
	}

	@Override
	public boolean isActionEnabled(IPropertySet properties, int action) {
		// Without a next card this card is the last step, so action 4 is enabled and action 1 is
		// not; with a next card it is the reverse. Action 0 is always enabled and any other action
		// never is.
		switch(action) {
			case 1:		return d_nextCard != null;
			case 0:		return true;
			case 4:		return d_nextCard == null;
			default:	return false;
		}
	}

	@Override
	public void initFrom(IPropertySet properties) {
		// Exactly one button is selected from the stored flag, so saveTo writes back either the
		// earlier value or the user's change.
		if(properties.get(ImportOptions.NEW_MODEL)) {
			d_newModel.setSelected(true);
		}
		else {
			d_currModel.setSelected(true);
		}
	}

	@Override
	public void saveTo(IPropertySet properties) {
		properties.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
	}

	public void cancel() {
		// nothing to do here
	}

	public AWizardCard<?> getNext() {
		return d_nextCard;
	}

}
