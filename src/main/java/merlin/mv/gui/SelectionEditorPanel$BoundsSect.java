/*
 * Shows the combined axis-aligned bounds of a selection as three read-only text fields, one per
 * axis, each reading "min, max" in the user's display length unit. The constructor builds the
 * fields and their override labels, then registers an updater connection for this panel.
 * updateMinMax merges the bounds of every selected element that supplies geometry, formats each
 * axis and hides the panel when the merged box is not valid. addToLayout can instead place the
 * same fields into a caller's grid.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.util.Set;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TriConsumer;

class SelectionEditorPanel$BoundsSect extends SelectionEditorPanel$EditorPanel {

	private guiTextField	d_xBoundsFld;
	private guiTextField	d_yBoundsFld;
	private guiTextField	d_zBoundsFld;

	volatile Thread			d_lastUpdaterThread	= null;

	public SelectionEditorPanel$BoundsSect() {
		setPreferredSize(new Dimension(150, 70));
		d_xBoundsFld = new guiTextField();
		d_yBoundsFld = new guiTextField();
		d_zBoundsFld = new guiTextField();
		d_xBoundsFld.setEditable(false);
		d_yBoundsFld.setEditable(false);
		d_zBoundsFld.setEditable(false);

		// One Dimension object is widened and shared by all three fields; the int compound
		// assignment truncates, so a default width of 101 becomes 131.
		final Dimension prefSize = d_xBoundsFld.getPreferredSize();
		prefSize.width *= 1.3;
		d_xBoundsFld.setPreferredSize(prefSize);
		d_yBoundsFld.setPreferredSize(prefSize);
		d_zBoundsFld.setPreferredSize(prefSize);

		// Passed to each label override as the set of properties that label may override.
		final Set canOverride = Set.of(EgressAgent.LOC);

		final guiUtil.ScenarioComp xBnds = SelectionEditorPanel.lblOverride(this, Intl.intl("X Bounds:"), "", canOverride);
		final guiUtil.ScenarioComp yBnds = SelectionEditorPanel.lblOverride(this, Intl.intl("Y Bounds:"), "", canOverride);
		final guiUtil.ScenarioComp zBnds = SelectionEditorPanel.lblOverride(this, Intl.intl("Z Bounds:"), "", canOverride);

		final GridBagHelper posPsect = new GridBagHelper(this);
		posPsect.rowSpace = 3;
		posPsect.addRow(xBnds, d_xBoundsFld, 1.0, 0);
		posPsect.addRow(yBnds, d_yBoundsFld, 1.0, 0);
		posPsect.addRow(zBnds, d_zBoundsFld, 1.0, 0);

		addConnection(new SelectionEditorPanel$BoundsSect$Updater(this));
	}

	/**
	 * Uses plain text labels instead of the override labels, with row spacing 3 and the current
	 * column spacing; popSpacing restores the caller's spacing afterwards.
	 */
	public void addToLayout(GridBagHelper layout) {
		layout.pushSpacing(layout.colSpace, 3);
		layout.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
		layout.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
		layout.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
		layout.popSpacing();
	}

	final void updateMinMax(Set<ICompElement> objs) {
		// Starts from a newly made box; with null input or no geometry-bearing elements nothing is
		// added, and isValid at the end decides visibility.
		final AABox bnds = new AABox();
		if (objs != null) {
			for (final ICompElement elem : objs) {
				if (elem instanceof IMerlinGeomSrc) {
					bnds.add(((IMerlinGeomSrc) elem).getBounds());
				}
			}
		}

		final Unit storeUnit = Geometry.LENGTH_UNIT;
		final Point3d minPt = bnds.getMin();
		final Point3d maxPt = bnds.getMax();
		final Unit dispUnit = MerlinApp.getApp().getUnitSystem().getLength();

		// A reversed pair gives "<unknown>", a span of at least Double.MAX_VALUE gives
		// "<infinite>", and otherwise both ends are converted from the stored to the display unit;
		// for example, with both units the same, 1.0 and 3.0 become "1.00 <unit>, 3.00 <unit>".
		final BiFunction<Double, Double, String> formatter = (lower, upper) -> {
			if (lower > upper) {
				return Intl.intl("<unknown>");
			} else if (upper - lower >= Double.MAX_VALUE) {
				return Intl.intl("<infinite>");
			} else {
				return String.format("%1.2f %s, %1.2f %s",
						UnitDouble.convert(lower, storeUnit, dispUnit), dispUnit,
						UnitDouble.convert(upper, storeUnit, dispUnit), dispUnit);
			}
		};

		final TriConsumer<guiTextField, Double, Double> updateFld = (fld, lower, higher) -> {
			final String text = formatter.apply(lower, higher);
			fld.setText(text);
			fld.setToolTipText(text);
			// Moves the caret to the start so a text longer than the field shows its beginning.
			fld.setCaretPosition(0);
		};

		updateFld.accept(d_xBoundsFld, minPt.x, maxPt.x);
		updateFld.accept(d_yBoundsFld, minPt.y, maxPt.y);
		updateFld.accept(d_zBoundsFld, minPt.z, maxPt.z);

		// Hides the whole section when the merged box is not valid, for example when nothing had
		// bounds.
		setVisible(bnds.isValid());
	}

	private static final long serialVersionUID = -6736958249381526284L;

}
