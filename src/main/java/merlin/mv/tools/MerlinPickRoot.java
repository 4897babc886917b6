/*
 * Entry point for picking over the Merlin model. It holds the data, model view and agent renderer
 * that each session reads, and starts a fresh MerlinPickSession on each beginPicking call. Its
 * static table ranks pickable types for ordering hits.
 */
package merlin.mv.tools;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.mv.ModelView;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;

public class MerlinPickRoot implements IPickRoot
{
	/**
	 * Order sets pick priority: MerlinPickSession.compare uses the index of the first class an
	 * object is an instance of, so handles (index 0) win over corridors (7), and objects matching
	 * none rank after all at 9.
	 */
	static final Class<?>[] PICK_PREFS = 
	{
		IHandle.class, IBehaviorAction.class, Attractor.class, IQueueElement.class,
		OccTarget.class,
		EgressBlockage.class, IEgressConnector.class, 
		EgressCorridor.class, IEgressComp.class
	};
	
	final MerlinData d_data;
	final ModelView d_mv;
	final AgentRenderer d_renderer;
	
	public MerlinPickRoot(MerlinData data, ModelView mv, AgentRenderer renderer)
	{
		d_data = data;
		d_mv = mv;
		d_renderer = renderer;
	}
	
	@Override
	public IPickSession beginPicking()
	{
		return new MerlinPickSession(this);
	}
}
