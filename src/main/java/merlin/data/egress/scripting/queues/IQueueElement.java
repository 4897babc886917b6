package merlin.data.egress.scripting.queues;

import merlin.data.ICompElement;
import merlin.geom.IMerlinGeomSrc;

/**
 * A member of a queue: a path (with its nodes) or a service point.
 */
public interface IQueueElement extends ICompElement, IMerlinGeomSrc {
}
