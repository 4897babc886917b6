package merlin.io.inferno;

import java.util.List;

import merlin.geom.IMerlinDispProps;

/**
 * A model component that hands geometry to the simulator's mesh.
 */
public interface IInfernoComp {
	/** Adds the component's geometry to the list. */
	void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps props);
}
