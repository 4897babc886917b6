/*
 * Chooses between two candidate positions on a split component, keeping the one nearer the last
 * point in the shared list that stringPullNext fills. Ties favour the closest-distance position,
 * and the list must be non-empty when resolve runs.
 */
package inferno.sim.path;

import inferno.data2.ASplitComponent;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.List;

import javax.vecmath.Point3d;

class StringPullEndResolver implements ASplitComponent.ILocResolver<WingedEdge> {
	final List revPoints;
		
	StringPullEndResolver(List i_revPoints) {
		this.revPoints = i_revPoints;
	}
	
	@Override
	public double resolve(ASplitComponent<WingedEdge> i_component, double i_closestDist, double i_endDist, double i_closestDistSq) {
		assert !revPoints.isEmpty();
		Point3d l_endPt = ((TriPoint)revPoints.get(revPoints.size() - 1)).p;
		Point3d p1 = i_component.get(i_closestDist), p2 = i_component.get(i_endDist);
		return (p1.distanceSquared(l_endPt) <= p2.distanceSquared(l_endPt)) ? i_closestDist : i_endDist;
	}
}
