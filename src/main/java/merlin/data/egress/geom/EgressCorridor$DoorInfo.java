/*
 * Per-door state of a corridor: the full edge the door sits on, an optional width cap, an
 * open/closed state stored as a Boolean variant, a flow rate, and the connected room. Setters fire
 * changedEvt only when a value actually changes, and changedEvt forwards to the owning corridor.
 * Property access via setProperty and getProperty matches keys by identity. convertToDoor and
 * getActualWidth choose between the corridor's two door edges by checking whether this instance is
 * its d_door1.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;

public class EgressCorridor$DoorInfo extends NamedMerlinObj implements Serializable, Cloneable, ICompElement, ISurrogate {
	static final long serialVersionUID = 1L;

	/**
	 * Editable width property, defaulting to 48 inches; in getProperty it returns the stored
	 * width, while EgressDoor.WIDTH returns the actual width.
	 */
	public final static DisplayProp<UnitDouble> WIDTH = DisplayProps.build(
			"DoorInfo.WIDTH", new UnitDouble(48., NonSI.INCH), Intl.intl("Width"), "", 6).attrToProp();

	/**
	 * EgressDoor.WIDTH is listed here but setProperty ignores it, so it is effectively read-only.
	 */
	public final static PropertyDefs<EgressCorridor$DoorInfo> PROP_TYPES = new PropertyDefs<>(EgressCorridor$DoorInfo.class, List.of(),
			EgressDoor.WIDTH,
			WIDTH,
			IEgressConnector.STATE, IEgressConnector.FLOWRATE
	);

	/**
	 * Owner that receives change events; it is null on a clone made without a parent.
	 */
	@SkipDep
	private EgressCorridor corridor;

	/**
	 * Stores full length edge, doesn't store the door edge itself.
	 */
	LineSeg attachedEdge;

	/**
	 * A null value stands for EgressCorridor.DOOR_STAIR_WIDTH; getWidth restores that default and
	 * setWidth stores null for it.
	 */
	UnitDouble width;
	/**
	 * Stored as a Boolean variant; getState and setState convert to and from the EgressDoorDir
	 * form.
	 */
	private IVariant<Boolean> state;
	private IEgressFlowrate flowrate;
	/**
	 * Connected room; clone sets this to null.
	 */
	@SkipDep
	IEgressOccupiable conn;

	public EgressCorridor$DoorInfo(EgressCorridor corridor, LineSeg edge, UnitDouble width, IVariant<Boolean> state,
			IEgressFlowrate flowrate, IEgressOccupiable room) {
		this.corridor = corridor;
		this.attachedEdge = edge;
		this.width = width;
		this.state = state;
		this.flowrate = flowrate;
		this.conn = room;
	}

	/**
	 * Requires the exact same class, then compares only width, state and flow rate; edge, owner
	 * and room are ignored.
	 */
	public boolean surrogateEquals(Object object) {
		if (object == this) {
			return true;
		}

		if (object == null || !object.getClass().equals(getClass())) {
			return false;
		}

		final EgressCorridor$DoorInfo dd = (EgressCorridor$DoorInfo) object;

		return Objects.equals(dd.width, width) && //
				dd.state.equals(state) && //
				Objects.equals(dd.flowrate, flowrate);
	}

	@Override
	public boolean changedEvt(Object... extra) {
		// Returns false when there is no owner, so changes made on an unparented clone are not
		// reported.
		return corridor != null ? corridor.changedEvt(extra) : false;
	}

	/**
	 * Copies the edge and the three values but keeps this instance's corridor and room, then fires
	 * one change event.
	 */
	public void restoreFrom(EgressCorridor$DoorInfo di) {
		this.attachedEdge = di.attachedEdge;
		this.width = di.width;
		this.state = di.state;
		this.flowrate = di.flowrate;
		changedEvt();
	}

	@Override
	public EgressCorridor$DoorInfo clone() {
		return clone(null);
	}

	/**
	 * A shallow copy that is re-parented to newParent and detached from its room.
	 */
	public EgressCorridor$DoorInfo clone(EgressCorridor newParent) {
		EgressCorridor$DoorInfo c = (EgressCorridor$DoorInfo) super.clone();
		c.corridor = newParent;
		c.conn = null;
		return c;
	}

	@Override
	public PropertyDefs<EgressCorridor$DoorInfo> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	public UnitDouble getWidth() {
		return this.width == null ? EgressCorridor.DOOR_STAIR_WIDTH : width;
	}

	public void setWidth(UnitDouble value) {
		// The comparison is by reference, so only the DOOR_STAIR_WIDTH instance itself is turned
		// back into null; an equal but separate value is stored as given.
		this.width = value == EgressCorridor.DOOR_STAIR_WIDTH ? null : value;
		changedEvt();
	}

	public void setState(IVariant<EgressDoorDir> value) {
		// The comparison happens on the Boolean form, so a value that converts to the current
		// state fires no event.
		IVariant<Boolean> newState = EgressDoorDir.getBooleanEgressDoorDirVariant(value);

		if (this.state.equals(newState)) {
			return;
		}

		this.state = newState;
		changedEvt();
	}

	public IVariant<EgressDoorDir> getState() {
		return EgressDoorDir.getEgressDoorDirBooleanVariant(state);
	}

	public LineSeg getEdge() {
		return attachedEdge;
	}

	public IEgressFlowrate getFlowrate() {
		return flowrate;
	}

	public void setFlowrate(IEgressFlowrate flowrate) {
		if (Objects.equals(flowrate, this.flowrate)) {
			return;
		}
		this.flowrate = flowrate;
		changedEvt();
	}

	public IEgressOccupiable getRoom() {
		return conn;
	}

	public EgressDoor convertToDoor(EgressCorridor corr, String newName, boolean preserveResultId) {
		// what make the bounds?
		LineSeg edge;
		long resultsId;
		// Door 1 takes boundary points 0-1 and its results id; any other instance is treated as
		// door 2 and takes points 2-3.
		if (this == corr.d_door1) {
			edge = new LineSeg(corr.d_boundary[0], corr.d_boundary[1]);
			resultsId = corr.d_door1ResultsId;
		} else {
			edge = new LineSeg(corr.d_boundary[2], corr.d_boundary[3]);
			resultsId = corr.d_door2ResultsId;
		}

		// possible we aren't restricted by bounds.
		UnitDouble w = getActualWidth(corr);
		// The strut outline is built around the door edge using the capped width converted to
		// Geometry.LENGTH_UNIT.
		Point3d[] strutBounds = StrutUtil.calcStrutBoundary(edge, new StrutUtil.StrutParam(0.5, w.get(Geometry.LENGTH_UNIT)));

		// edge is stored as non adjusted
		// rawState is correct
		EgressDoor ed = new EgressDoor(newName, false, conn, corr, EgressCorridor.convert(edge), EgressCorridor.convert(edge), strutBounds);
		if (preserveResultId) {
			ed.setResultsId(resultsId);
		}
		ed.setRawState(EgressDoor.convertState(state, null));
		// The corridor's direction is refitted to this door edge before being written into the new
		// door's state.
		applyDirVec(ed, EgressDoorDir.adjustForDoor(corr.getDirectionVec(), edge));
		ed.setFlowrate(flowrate);
		return ed;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void applyDirVec(EgressDoor door, Vector2d newval) {
		// A null direction leaves the converted state as it is.
		if (newval == null) {
			return;
		}
		List entries = VariantUtil.getDiscreteValues(door.getRawState(), true);
		List newEntries = new ArrayList<>(entries.size());
		for (DiscreteVariant.Entry entry : (List<DiscreteVariant.Entry>) entries) {
			DiscreteVariant.Entry newEntry;
			// Only entries whose value is exactly the CONNECTOR_OPEN instance are replaced with a
			// state carrying the new direction; each entry keeps its t, and all other entries pass
			// through unchanged.
			if (entry.val == EgressConnectorState.CONNECTOR_OPEN) {
				EgressConnectorState newval0 = new EgressConnectorState(false, false, newval);
				newEntry = new DiscreteVariant.Entry<>(entry.t, newval0);
			} else {
				newEntry = entry;
			}
			newEntries.add(newEntry);
		}
		door.setRawState(VariantUtil.newVariant(newEntries));
	}

	public UnitDouble getActualWidth() {
		return getActualWidth(corridor);
	}

	public UnitDouble getActualWidth(EgressCorridor ec) {
		double l;
		// The span of the matching boundary edge, capped by the stored width. For example, an edge
		// 1.5 long with a width of 1.0 gives 1.0, and with a null width gives 1.5.
		if (this == ec.d_door1) {
			l = ec.d_boundary[0].distance(ec.d_boundary[1]);
		} else {
			l = ec.d_boundary[2].distance(ec.d_boundary[3]);
		}

		UnitDouble distance = new UnitDouble(l, Geometry.LENGTH_UNIT);
		if (this.width == null) {
			return distance;
		} else {
			return UnitDouble.min(distance, this.width);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object prop, T value) {
		// Properties that are not handled here, including EgressDoor.WIDTH, are silently ignored.
		if (prop == WIDTH) {
			setWidth((UnitDouble) value);
		} else if (prop == IEgressConnector.STATE) {
			setState((IVariant<EgressDoorDir>) value);
		} else if (prop == IEgressConnector.FLOWRATE) {
			setFlowrate((IEgressFlowrate) value);
		}
	}

	@Override
	public Object getProperty(Object prop) {
		if (prop == WIDTH) {
			return getWidth();
		} else if (prop == EgressDoor.WIDTH) {
			return getActualWidth();
		} else if (prop == IEgressConnector.STATE) {
			return getState();
		} else if (prop == IEgressConnector.FLOWRATE) {
			return getFlowrate();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	@Override
	public String toString() {
		return String.format(Intl.intl("Width: %1$s Flow Rate: %2$s State: %3$s"),
				getWidth() == EgressCorridor.DOOR_STAIR_WIDTH ? Intl.intl("STAIR_WIDTH") : EgressDoor.WIDTH.formatValue(corridor, getWidth()),
				IEgressConnector.FLOWRATE.formatValue(corridor, getFlowrate()),
				IEgressConnector.STATE.formatValue(corridor, getState())
		);
	}

}
