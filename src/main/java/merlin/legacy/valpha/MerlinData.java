/*
 * Legacy project data that is read through Java serialization and then swapped for a current
 * merlin.data.MerlinData. readResolve copies the stored selection, sim params, name generators and
 * agents into the new object. It rebuilds the scene geometry tree as GeomComposites and files each
 * egress component from the old navigation mesh under a floor chosen by elevation. The Mediator
 * and IMerlinObj methods are stubs, because this object only exists until the stream replaces it.
 */
package merlin.legacy.valpha;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.UnitDouble;

/** legacy main data obj, used to import older project files;
 * resolves to a merlin.data.MerlinData on deserialization
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	/**
	 * Has to stay 1 so that streams written with this class still deserialize.
	 */
	public static final long serialVersionUID = 1L;
	//stored data that get serialized-----------------------------------------

	/**scene geometry*/
	public Composite<ImportedGeom> sceneGeom;

	/** egress navigation mesh, where all rooms, doors, and stairs get stored*/
	public Composite<IEgressComp> navMesh;

	/**agent info*/
	public EgressAgentComp agents;

	/* generators to auto-generate names */
	public INameGenerator roomNameGen, doorNameGen;
	public IOccNameGen occNameGen;

	public MerlinSelectionModel selection;
	public SimParams simParams;
	//end stored data

	/**not supported*/
	@Override
	public Object clone() {
		assert(false);//should never get to this
		return null;
	}

	@Override
	public boolean changedEvt(Object... params) {
		return false;
	}

	@Override
	public boolean isComposite() {
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return null;
	}

	@Override
	public void setDomain(merlin.data.MerlinData parent, IMerlinObj oldParent) { /* empty */ }

	@Override
	public merlin.data.MerlinData getDomain() {
		return null;
	}

	@Override
	public void setDomain(merlin.data.MerlinData parent) { /* empty */ }

	/**
	 * Wraps the raw elevation in Geometry.LENGTH_UNIT so that the lookup compares values in the
	 * same units the floors use.
	 */
	private Floor getFloor(merlin.data.MerlinData data, double zElev) {
		return getFloor(data, new UnitDouble(zElev, Geometry.LENGTH_UNIT));
	}

	/** returns the floor at the given elevation, creating and adding it if missing */
	private Floor getFloor(merlin.data.MerlinData data, UnitDouble zElev) {
    	// A floor created here is added to data.floors, so a later component at a matching
    	// elevation reuses it. For example, two rooms with min z 0.0 share one floor, and a stair
    	// whose bottom door sits at z 3.0 creates a second floor.
    	Floor floor = data.floors.getFloor(zElev);
    	if (floor == null) {
    		floor = new Floor(zElev);
    		data.floors.add(floor);
    	}
    	return floor;
	}

	/**
	 * Recursive copy: each nested Composite becomes a nested GeomComposite with the same name, and
	 * leaf elements are added as the same instances.
	 */
	private GeomComposite<ICompElement> convertToGeomComp(Composite<? extends ICompElement> comp) {
		GeomComposite<ICompElement> gcomp = new GeomComposite<>(comp.getName());
		for (ICompElement elem : comp.getMembers()) {
			if (elem instanceof Composite) {
				gcomp.add(convertToGeomComp((Composite<?>) elem));
			} else {
				gcomp.add(elem);
			}
		}
		return gcomp;
	}

	/**
	 * Serialization calls this after the fields are read, and the returned object takes the place
	 * of this one in the stream.
	 */
	private Object readResolve() throws ObjectStreamException {

		merlin.data.MerlinData ret = new merlin.data.MerlinData(false);
		ret.sceneGeom = convertToGeomComp(sceneGeom);
    	ret.selection = selection;
    	ret.simParams = simParams;

    	ret.occNameGen = occNameGen;
    	ret.roomNameGen = roomNameGen;

    	ret.agents = agents;


    	// A stair is placed by the z of its bottom door edge's p1 rather than its lowest bound,
    	// and every other component by the min z of its bounds.
    	for (IEgressComp comp : navMesh.getDeepMembers(IEgressComp.class)) {
    		if (comp instanceof EgressStair) {
    			double zElev = ((EgressStair) comp).getBottomDoor().getEdge().p1.z;
    			getFloor(ret, zElev).add(comp);
    		} else {
    			double zElev = comp.getBounds().getMinZ();
    			getFloor(ret, zElev).add(comp);
    		}
    	}

		return ret;
	}


}
