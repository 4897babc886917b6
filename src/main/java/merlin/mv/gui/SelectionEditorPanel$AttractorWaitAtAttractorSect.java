/*
 * Builds the wait-at-attractor section with a wait radius field and a distributed wait-time panel.
 * The whole section is shown only while the selection's behavior is the wait-at-attractor
 * behavior. The section keeps the data model so it can read that behavior again whenever it is
 * bound to new objects or receives an update event.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Set;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;

/** Effect: Wait at Attractor. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AttractorWaitAtAttractorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;
	private final MerlinData d_md;

	public SelectionEditorPanel$AttractorWaitAtAttractorSect(final MerlinData md) {
		d_md = md;

		final CompactDistributedValPnl wait_pvp = new CompactDistributedValPnl(Attractor.WAIT_TIME.getNameWithColon(),1);
		addConnection(new SelectionEditorPanel$CurveConn<>(Attractor.WAIT_TIME, wait_pvp));

		final guiUtil.ScenarioComp wait_radius_lbl = SelectionEditorPanel.lblOverride(this, Attractor.WAIT_TIME);
		final MerlinUDF wait_radius_fld = new MerlinUDF(0, DoubleVR.above(0.0,false));
		addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Attractor.WAIT_RADIUS), wait_radius_fld));

		final guiUtil.ScenarioComp wait_radius_lbl2 = SelectionEditorPanel.lblOverride(this, Attractor.WAIT_RADIUS);

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;

		h.addRow(wait_radius_lbl2, wait_radius_fld, 1.0);
		// The label built for WAIT_TIME sits in the second row, beside the wait-time panel.
		h.addRow(wait_radius_lbl, wait_pvp, 1.0);
	}

	public static boolean testProps(final Set<Object> props) {
		return props.contains(Attractor.WAIT_TIME) && props.contains(Attractor.WAIT_RADIUS);
	}

	/**
	 * Reads BEHAVIOR across the objects. The section stays visible only when the result is the
	 * very WAIT_AT_ATTRACTOR_BEHAVIOR instance, checked by identity, so any other result hides it.
	 */
	private final void updateState(final Collection<ICompElement> objs) {
		final Object b = new CompElementActions.DefProp<>(Attractor.BEHAVIOR).get(d_md, objs);
		final boolean vis = b == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
		setVisible(vis);
	}

	@Override
	public void bind(final Collection<ICompElement> objs) {
		// Visibility is set after the superclass has bound the objects, and set again after each
		// update from getObjects.
		super.bind(objs);
		updateState(objs);
	}

	@Override
	public void update(final Events e) {
		super.update(e);
		updateState(getObjects());
	}
}
