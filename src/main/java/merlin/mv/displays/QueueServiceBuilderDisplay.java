/*
 * Previews a queue service: while the builder is valid it creates an unnamed QueueService at the
 * destination with the builder's wait time, room and room normal, and otherwise it returns null.
 */
package merlin.mv.displays;

import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class QueueServiceBuilderDisplay extends APropsDisplay<QueueServiceBuilder>
{
	public QueueServiceBuilderDisplay(ModelView mv)
	{
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges()
	{
		return new Object[] { QueueServiceBuilder.DEST_CHANGED, QueueServiceBuilder.WAIT_CHANGED, QueueServiceBuilder.VALIDITY };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(QueueServiceBuilder props)
	{
		if(!props.isValid())
			return null;
		
		// The destination is converted to geometry length units before the service is built.
		return new QueueService("", props.getDestination().getPoint3dValue(Geometry.LENGTH_UNIT), props.getWaitTime(), props.getRoom(), props.getRoomNormal());
	}

}
