/*
 * Holds one candidate direction with per-Behavior cost and max-speed slots, indexed by ordinal,
 * which NavigateMeshData.addData fills while keeping the totals.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Vector3d;

public class DirData  implements Serializable {
	private static final long serialVersionUID = -4973692966721874827L;
	public Vector3d dir;
	public double[] costs;
	public double[] maxSpeeds; 
	public double totalCost;
	public double totalMaxSpeed;
	final NavigateMeshData owner;
	public DirData(NavigateMeshData owner, Vector3d dir) {
		this.owner=owner;
		this.totalMaxSpeed = Double.POSITIVE_INFINITY;
		this.dir = dir;

		costs = new double[Behavior.values().length];
		maxSpeeds = new double[Behavior.values().length];
		// NaN marks an unscored behavior; addData tests this for ADDITIONAL.
		Arrays.fill(costs, Double.NaN);
		Arrays.fill(maxSpeeds, Double.NaN);
	}
}
