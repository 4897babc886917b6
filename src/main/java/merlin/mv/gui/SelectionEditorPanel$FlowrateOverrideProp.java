/*
 * Presents a connector's FLOWRATE property as an on/off override for a checkbox-style editor.
 * Reading maps the stored value to a Boolean, and writing replaces the stored value with a flow
 * rate or null from getNewFlowrate.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/*
 * Returns true if a flow rate override is set; setting true creates a default
 * (limited) flow rate if none exists, setting false removes it.
 */
class SelectionEditorPanel$FlowrateOverrideProp extends CompElementActions.DefProp<Boolean> {
	public SelectionEditorPanel$FlowrateOverrideProp() {
		super(IEgressConnector.FLOWRATE);
	}

	@Override
	protected Object get(MerlinData p_data, Object p_elementID, ICompElement p_elem) {
		Object flowrate = p_elem.getProperty(p_elementID);
		if (flowrate == null)
			return false;
		if (flowrate instanceof IEgressFlowrate)
			return true;
		// Any other non-null stored value is handed back unchanged instead of being turned into a
		// Boolean.
		return flowrate;
	}

	@Override
	protected void set(MerlinData p_data, Object p_elementID, ICompElement p_elem, Boolean b) {

		p_elem.setProperty(p_elementID, getNewFlowrate(p_data, p_elementID, p_elem, b));
	}

	private IEgressFlowrate getNewFlowrate(MerlinData p_data, Object p_elementID, ICompElement p_elem, Boolean b) {
		IEgressFlowrate flowrate;

		// Comparing the Boolean with false unboxes it, so b must not be null. When enabling, an
		// existing flow rate is kept as is, and the cast expects the stored value to be a flow
		// rate or null.
		if (b == false) {
			flowrate = null;
		} else {
			flowrate = (IEgressFlowrate) p_elem.getProperty(p_elementID);

			if (flowrate == null) {
				UnitDouble width = SelectionEditorPanel.getDoorWidth(p_elem);
				
				flowrate = DoorUtil.getFlowrate(p_data.simParams, width);

				// A density-based default is replaced by a Limited flow rate, computed from a
				// fixed density, the door boundary layer in the simulation parameters and the same
				// door width.
				if (flowrate instanceof IEgressFlowrate.FromDensity != false) {
					UnitDouble dens = SIUS.newud(1.32, 12);
					UnitDouble dlFlowrate = DoorUtil.getFlowrate(dens,
							p_data.simParams.get(SimParams.DOOR_BOUNDARY_LAYER), width);

					flowrate = new IEgressFlowrate.Limited(dlFlowrate);
				}
			}
		}

		return flowrate;
	}
}
