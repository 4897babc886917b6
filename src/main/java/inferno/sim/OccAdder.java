/*
 * Each batch takes two steps: any number of add calls, then one finish call. Each add draws an id
 * from the KB and parks the occupant in a pending list. Finish hands that list to the KB and
 * empties it.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Places new occupants on the navigation mesh. Occupants made by add get their ids at once but
 * join the KB only when finish is called, so a batch can be built and dropped part way.
 */
public class OccAdder {

	private final Mesh d_mesh;
	/**
	 * Occupants made by add that the KB does not hold yet; emptied by finish.
	 */
	private final List<Occupant> d_added = new ArrayList<>();

	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/**
	 * Makes an occupant at the mesh point vertically nearest loc.
	 * @param name occupant name
	 * @param rseed seed of the occupant's random properties
	 * @param orientSeed seed of its initial orientation
	 * @return the occupant, or null if loc is over no triangle of the mesh
	 */
	public Occupant add(String name, long rseed, long orientSeed, OccProfileSim parentProfile, BehaviorSim behavior,
			Point3d loc, KB kb) {
		TriPoint tp = d_mesh.projectToMesh(loc);
		// A location that projects onto no triangle leaves the KB untouched: no id is drawn.
		if (tp == null || tp.tri == null) {
			return null;
		}
		int id = kb.generateOccId();
		// The occupant is placed at the projected point p, not at loc, and records the current
		// simulation time.
		Occupant occ = new Occupant(id, name, rseed, orientSeed, parentProfile, behavior, tp.tri, tp.p,
				kb.getCurrentSimTime());
		d_added.add(occ);
		return occ;
	}

	/** Adds the occupants made since the last finish to the KB, in the order they were made */
	public void finish(KB kb) {
		for (Occupant occ : d_added) {
			kb.addOcc(occ);
		}
		// Clearing keeps a second finish from adding the same occupants again.
		d_added.clear();
	}
}
