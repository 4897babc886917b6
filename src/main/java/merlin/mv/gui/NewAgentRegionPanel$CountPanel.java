/*
 * Chooses how many agents an AgentRegionDropper places: either a fixed count or a density given as
 * an area. The density combo box lists a Custom entry followed by the predefined non-empty area
 * specs. The field beside it is editable only for Custom; otherwise it shows the selected spec's
 * area. updateFromProps maps the stored count back onto the radio buttons and widgets.
 * updateToProps builds a ConstOccCount or OccArea, or stores the selected spec itself.
 * UpdateListener links combo changes to both steps.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

class CountPanel extends APropEditPanel<AgentRegionDropper> {
	private static final long serialVersionUID = -8532636617530946868L;
	/**
	 * OAREA_CUSTOM is a per-panel entry that is recognised only by reference (==). Its own area, 5
	 * in the unit EnglishUS.unit(4), is the default shown in the density field.
	 */
	private final IOccArea OAREA_CUSTOM = new OccArea(Intl.intl("Custom:"),
		new UnitDouble(5d, EnglishUS.unit(4)));
	private guiRadioButton d_rbByNumber = new guiRadioButton(Intl.intl("Count:")),
		d_rbByDensity = new guiRadioButton(Intl.intl("Density:"));
	private guiIntField d_fldByNumber;
	private guiComboBox<IOccArea> d_cbByDensity;
	private MerlinUDF d_fldByDensity;

	public CountPanel(final NewAgentRegionPanel argOwner, MerlinData argMD) {
		super(AgentRegionDropper.COUNT_CHANGED);
		// ---- Count by Number
		new guiButtonGroup(d_rbByNumber, d_rbByDensity);
		d_fldByNumber = new guiIntField(0, IntVR.above(0, true));
		LinkStatus.link(d_rbByNumber, d_fldByNumber);

		// ---- Count by Density
		d_cbByDensity = new guiComboBox<>();
		// Custom is added before the predefined specs, so it is always the first item, and the
		// combo box is never empty when updateDensityField reads the selection.
		d_cbByDensity.addItem(OAREA_CUSTOM);
		for (final IOccArea area : OccAreaMgr.getNonEmptySpecs())
			d_cbByDensity.addItem(area);
		OccAreaListCellRenderer.RendNoPreview rend = new OccAreaListCellRenderer.RendNoPreview();
		d_cbByDensity.setRenderer(rend);

		d_fldByDensity = new MerlinUDF(2);
		UnitDouble minArea = new UnitDouble(0d, SIUS.unit(2));
		d_fldByDensity.setValueRange(UnitDoubleVR.above(minArea, true));
		LinkStatus.link(d_rbByDensity, d_cbByDensity, d_fldByDensity);

		// ---- Layout & Events
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(d_rbByNumber, d_fldByNumber);
		gbh.addRow(d_rbByDensity, d_cbByDensity, d_fldByDensity);

		addDefaultListener(d_rbByNumber, d_rbByDensity);
		addDefaultTFAction(d_fldByNumber, d_fldByDensity);

		// if predefined occAreaSpec is selected, disable density
		// field.
		d_cbByDensity.addItemListener(new UpdateListener(this));
		// updateDensityField is also called directly, so the field is initialised whether or not
		// selecting Custom fired an item event.
		d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
		updateDensityField();
		// Count mode is the initial choice.
		d_rbByNumber.setSelected(true);
	}

	/**
	 * Makes the density field editable only for Custom. In every case it loads the selected
	 * entry's area and copies the displayed text into the tooltip, so choosing a predefined spec
	 * locks the field and shows that spec's area.
	 */
	final void updateDensityField() {
		IOccArea oAreaSpec = (IOccArea) d_cbByDensity.getSelectedItem();
		boolean predefined = oAreaSpec != OAREA_CUSTOM;
		d_fldByDensity.setEditable(!predefined);
		d_fldByDensity.setValue(oAreaSpec.getArea());
		d_fldByDensity.setToolTipText(d_fldByDensity.getText());
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateFromProps()
	 */
	@Override
	protected void updateFromProps(final AgentRegionDropper argProps) {
		// The radio button, combo box selection and field for the stored count kind are refreshed.
		if (argProps.getOccCount() instanceof ConstOccCount) {
			ConstOccCount oCount = (ConstOccCount) argProps.getOccCount();

			d_rbByNumber.setSelected(true);
			d_fldByNumber.setValue(oCount.count);
		} else if (argProps.getOccCount() instanceof IOccArea) {
			// This branch runs only for IOccArea counts; a count of any other type leaves every
			// widget unchanged.
			final IOccArea occArea = (IOccArea) argProps.getOccCount();
			final UnitDouble area = occArea.getArea();
			// Matching is by reference. A stored area that is one of the combo's predefined spec
			// objects is selected as itself. Any other area, such as one built from the custom
			// field, falls back to Custom, while its value still appears in the field.
			IOccArea sel = OAREA_CUSTOM;
			for (int i = 0; i < d_cbByDensity.getItemCount(); i++)
				if (d_cbByDensity.getItemAt(i) == occArea)
					sel = occArea;

			d_rbByDensity.setSelected(true);
			d_cbByDensity.setSelectedItem(sel);
			d_fldByDensity.setValue(area);
			d_fldByDensity.setToolTipText(d_fldByDensity.getText());
		}
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateToProps()
	 */
	@Override
	protected void updateToProps(final AgentRegionDropper argProps) {
		// Count mode wraps the field's Integer value in a new ConstOccCount.
		if (d_rbByNumber.isSelected())
			argProps.setOccCount(new ConstOccCount((Integer) d_fldByNumber.getValue()));
		else if (d_rbByDensity.isSelected()) {
			IOccArea selDensity = (IOccArea) d_cbByDensity.getSelectedItem();
			// Custom stores a fresh OccArea built from the field's value. A predefined spec is
			// stored as the same object, which is what lets updateFromProps find it again by
			// identity.
			final boolean custom = selDensity == OAREA_CUSTOM;
			if(custom)
				argProps.setOccCount(new OccArea((UnitDouble) d_fldByDensity.getValue()));
			else
				argProps.setOccCount(selDensity);
		}
	}
}
