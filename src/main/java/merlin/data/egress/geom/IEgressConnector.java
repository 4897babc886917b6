package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Collection;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/** 
 * An object that connects two rooms in the sim together, such as a door.
 */
public interface IEgressConnector extends Serializable, IEgressComp {

	/**
	 * Keep this value unchanged: serialization compares it when reading stored data, and a
	 * different number makes that data unreadable.
	 */
	public static final long serialVersionUID = 4477101711640351489L;
	
	/** The flow rate property, which can be overridden per door.{@link IEgressFlowrate} */
	public static final DisplayProp<IEgressFlowrate> FLOWRATE = 
			DisplayProps.build("IEgressConnector.FLOWRATE", IEgressFlowrate.class, null, 
					Intl.intl("Flow Rate"), 
					"<html>" + Intl.intl("If checked, sets a custom flow rate limit for selected doors.<br>" +
										"If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.") + "</html>")
				.attrMarkScenarioSupported().attrToProp();
	
	/** One-way travel direction of this connector.*/
	public static final DisplayProp<EgressDoorDir> TRAVEL_DIR =
			DisplayProps.build("IEgressConnector.ONEWAY_DIR", EgressDoorDir.class, EgressDoorDir.ALL, Intl.intl("One-Way"), "")
				.attrFormatValue((dir)->dir.name)
				.attrMarkScenarioSupported()
				.attrToProp();
				
	/** State of this door*/
	public static final DisplayProp<IVariant<EgressDoorDir>> STATE = 
			DisplayProps.<IVariant<EgressDoorDir>>buildGeneric("IEgressConnector.STATE", IVariant.class, new ConstVariant<>(EgressDoorDir.ALL), 
					Intl.intl("State"), "")
			.attrFormatValue((v)->VariantUtil.describeVariant(v, (dir)->dir.name))
			.attrMarkScenarioSupported()
			.attrToProp();
	
	/** Wait time to get in through the door */
	public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME =
			DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("IEgressConnector.WAIT_TIME", IDistributedVal.class, new ConstantCurve(new UnitDouble(0.0, SI.SECOND)), 
					Intl.intl("Wait Time"), "")
					.attrMarkScenarioSupported()
					.attrToProp();
	
	/** Getter for the components connected to this*/
	public IEgressOccupiable[] getConnectedComps();
	
	/** Whether this connector leads to an exit.*/
	public boolean isExit();
	
	/** Get the unitdouble representing this thing's width.
	 * @return The width.
	 */
	public UnitDouble getUDWidth();
	
	/**
	 * Returns the extra room geometry this connector gives for the given occupiable component,
	 * usually one from getConnectedComps.
	 */
	public EgressRoom getExtraGeom(IEgressOccupiable room);
	
	/** Flow rate limit for this particular door*/
	public IEgressFlowrate getFlowrate();
	
	/** Sets the flow rate limit for this particular door*/
	public void setFlowrate(IEgressFlowrate flowrate);
	
	
	/** Returns the edges shared with the given component.*/
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room);
	
	/** Wait time to get in through this door */
	public IDistributedVal<UnitDouble> getWaitTime();
}
