package merlin.util;

import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.gui.NewOccSourcePanel;

/**
 * Properties for the new occ source tool
 */

public class OccSourceProps extends RectBuilder
{
	/**
	 * Current state for the new occ source tool.
	 */
	public NewOccSourcePanel.NewOccSourcePanelOptions state = NewOccSourcePanel.NewOccSourcePanelOptions.FROM_RECTANGLE;
	
	/**
	 * Selected component, either an {@link EgressDoor} or an {@link IEgressOccupiable}
	 */
	public IEgressComp component;
	
	public OccSourceProps(final MerlinData data, final WorkingPlane plane, final PlanarGeomBuilder.IGeomBuilder delegate)
	{
		super(data, plane, delegate);
	}
	
	/**
	 * Changes the state without firing an event.
	 */
	public void setState(final NewOccSourcePanel.NewOccSourcePanelOptions o)
	{
		state = o;
	}
	
	/**
	 * Fired when {@link #component} is set
	 */

	public static final Object COMP_SET = "OccSourceProps.COMP_SET";
	
	/**
	 * Only doors and occupiables are stored. Any other value, null included, leaves component
	 * unchanged, fires no event and trips the assertion when assertions are enabled.
	 */
	public void setComp(final IEgressComp comp)
	{
		if (comp instanceof EgressDoor)
		{
			component = (EgressDoor)comp;
			// Fired after the assignment, so listeners read the new component.
			firePropChanged(COMP_SET);
		}
		else if (comp instanceof IEgressOccupiable)
		{
			component = (IEgressOccupiable)comp;
			firePropChanged(COMP_SET);
		}
		else
		{
			assert false;
		}
	}
}
