package merlin.data.egress.geom;

import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;

/**
 * A component that occupants can occupy, such as a room.
 */
public interface IEgressOccupiable extends IEgressComp {

	/** area of the room*/
	public static final DisplayProp<UnitDouble> AREA = 
			DisplayProps.build("IEgressOccupiable.AREA", null, Intl.intl("Area"), "", 4).attrToProp();
	
	/* occupant count of the room*/
	public static final DisplayProp<UnitDouble> OCC_COUNT =
			DisplayProps.build("IEgressOccupiable.OCC_COUNT", null, Intl.intl("Pers"), "", 9).attrToProp();
	
	/** Speed modifier applied to all agents in this room. */
	public static final DisplayProp<SpeedModifier> SPEED_MODIFIER =
			DisplayProps.build("IEgressOccupiable.SPEED_MODIFIER", SpeedModifier.class, SpeedModifier.IDENTITY,
					Intl.intl("Speed Modifier"), Intl.intl("Modifier applied to the speed of occupants in the room."))
			.attrMarkScenarioSupported().attrToProp();
	

	/** Key used when any occupancy-related property changes (occupants, waypoints, or enabling/disabling) */
	public static final Object OCCUPANCY_CHANGED = "IEgressOccupiable.OCCUPANCY_CHANGED";
	

	/**Occupant capacity property*/
	public static final DisplayProp<IOccCount> PROP_CAPACITY =
			DisplayProps.build("AEgressComp.CAPACITY", IOccCount.class, new ConstOccCount(50),
					Intl.intl("Capacity"), Intl.intl("If checked, sets a custom capacity limit for selected components.<br>"
							+ "If unchecked, no capacity limit is used for selected components."))
			.attrMarkScenarioSupported().attrToProp();
	
	/**Whether occupancy capacity property is enabled for this comp*/
	public static final DisplayProp<Boolean> PROP_CAPACITY_ENABLED =
			DisplayProps.build("AEgressComp.CAPACITY_ENABLED", false, 
					Intl.intl("Capacity Enabled"), 
					Intl.intl("Whether or not to enforce the set Capacity."))
				.attrFormatValue((b) -> {return (b) ? Intl.intl("Enabled") : Intl.intl("Disabled");})
				.attrMarkScenarioSupported()
				.attrToProp();
	
	
	/**
	 * @return Area of the room
	 */
	public UnitDouble getArea();

	/** Returns an object that contains room occupancy, so it knows when an occupant arrives or leaves this room */
	public Occupancy getOccupancy();
	
	/** Returns true if the given location is walkable.*/
	public boolean isWalkable(Point3d location);
	
	/** Whether occupants can occupy this object*/
	public boolean getOccupantsAllowed();
	
	/** Gets the set of occupants in this room */
	public Set<EgressAgent> getOccupants();
	
	/** Gets the set of waypoints in this room */
	public Set<GotoWaypoint> getWaypoints();

	/**
	 * The occupant limit for this component. The PROP_CAPACITY_ENABLED description says it is
	 * enforced only when getCapacityEnabled is true, so the stored count can be non-default while
	 * unused.
	 */
	public IOccCount getCapacity();

	/**
	 * Replaces the capacity count. This does not turn enforcement on; use setCapacityEnabled for
	 * that.
	 */
	public void setCapacity(IOccCount count);

	/**
	 * Whether the capacity from getCapacity is enforced. The property default is false.
	 */
	public boolean getCapacityEnabled();

	/**
	 * Turns capacity enforcement on or off and keeps the stored count, so switching back on
	 * restores the earlier limit.
	 */
	public void setCapacityEnabled(boolean newVal);

	/**
	 * The geometry model whose edges getBoundaryEdgeFilter selects when they are converted to
	 * lines. isModelCached reports whether this model is cached.
	 */
	public Model getModel();
	
	/** Gets the predicate used for finding the edges of this class that the model converts to lines
	 * @return Edge predicate
	 */
	public default Predicate<Edge> getBoundaryEdgeFilter() {
		// An edge counts as a boundary only if it borders at least one face and is part of group
		// 1. Loose edges with no faces are always left out, whatever their group.
		return (edge) -> edge.faces.size() > 0 && edge.partOfGroup(1);
	}
	
	/** Returns true if the model is cached*/
	public boolean isModelCached();
	
	/**The geometry node linked to this room*/
	@Override
	public IGeomNode getGeom();
}
