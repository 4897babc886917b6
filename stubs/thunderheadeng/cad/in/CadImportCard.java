// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.in;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.IPropertySet;

/** Asks for the length unit of a geometry file and whether a background rectangle is added. */
class CadImportCard extends AWizardCard<IPropertySet>
{
	private static final long serialVersionUID = 1L;

	private static final Unit[] UNITS = { SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH };

	private final JComboBox<Unit> d_unit = new JComboBox<>(UNITS);
	private final JCheckBox d_background = new JCheckBox("Add a background rectangle under the geometry");

	CadImportCard(final File file)
	{
		super("Import " + (file != null ? file.getName() : "geometry"));
		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		add(new JLabel("Length unit of the file:"), c);
		c.gridx = 1;
		add(d_unit, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		add(d_background, c);
	}

	public AWizardCard<?> getNext()
	{
		return null;
	}

	protected Dimension getMaxCardSize()
	{
		return getMaxSizeThisOrNext();
	}

	@Override
	public boolean isActionEnabled(final IPropertySet data, final int action)
	{
		switch (action)
		{
			case 0:
			case 4:
				return true;
			default:
				return false;
		}
	}

	@Override
	public void initFrom(final IPropertySet data)
	{
		final IUnitSrc src = data.get(CadImportUI.LENGTH_UNIT_SRC);
		final Unit unit = src != null ? src.getUnit() : null;
		d_unit.setSelectedItem(unit != null && unit.isCompatible(SI.METER) ? unit : SI.METER);
		d_background.setSelected(Boolean.TRUE.equals(data.get(CadImportUI.BACKGROUND_QUAD)));
	}

	@Override
	public void saveTo(final IPropertySet data)
	{
		data.set(CadImportUI.LENGTH_UNIT_SRC, new ConstantUnitSrc((Unit) d_unit.getSelectedItem()));
		data.set(CadImportUI.BACKGROUND_QUAD, d_background.isSelected());
	}

	public void cancel()
	{
		// nothing is held open while the card is shown
	}
}
