/*
 * Supplies a connector's flow rate for editing and fills in a default when none is stored.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;

/*
 * Returns flow rate or default flow rate if the property is NULL
 */
class SelectionEditorPanel$FlowrateProp extends CompElementActions.DefProp<IEgressFlowrate> {
	public SelectionEditorPanel$FlowrateProp() {
		super(IEgressConnector.FLOWRATE);
	}

	@Override
	protected Object get(MerlinData p_data, Object p_elementID, ICompElement p_elem) {
		Object property = p_elem.getProperty(p_elementID);
		// Non-null values that are not flow rates pass through unchanged.
		if (property != null && !(property instanceof IEgressFlowrate))
			return property;
		IEgressFlowrate flowrate = (IEgressFlowrate) property;
		if (flowrate == null) {
			// The data is only needed for the default, which comes from the simulation parameters
			// and the element's door width.
			assert p_data != null;
			flowrate = DoorUtil.getFlowrate(p_data.simParams, SelectionEditorPanel.getDoorWidth(p_elem));
		}
		return flowrate;
	}
}
