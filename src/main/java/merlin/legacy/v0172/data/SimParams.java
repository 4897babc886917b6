/*
 * Reads serialized simulation settings and turns them into a merlin.data.SimParams. During
 * deserialization, readObject first lets defaultReadObject read what the stream holds. It then
 * fills fields that older streams lack, either by checking the stream's format with
 * MerlinOIS.isPrior or by testing for null or zero. readResolve copies each field into a new
 * merlin.data.SimParams through setIfNotNull and returns that, so readers get the new type rather
 * than this class. Java serialization does not run this class's field initializers, so the
 * defaults below apply only to instances built with new.
 */
package merlin.legacy.v0172.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.SimParams.NavMeshRefinement;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

public class SimParams implements Serializable {
	
	static final long serialVersionUID = 8116442157363966490L;
	
	private boolean runTimeMaxFlag = true;
	
	/**
	 * 60 * 60.0 gives 3600 seconds.
	 */
	private UnitDouble runTimeMax = new UnitDouble(60*60.0, SI.SECOND);

	private boolean showVis = false;
	
	/**
	 * Still read by readObject to choose navmeshRefinement when the stream has no value for that
	 * field.
	 */
	@Deprecated
	private boolean maxEdgeLengthFlag = false;
	
	/**
	 * Null after deserialization when the stream lacks it; readObject then derives it from
	 * maxEdgeLengthFlag and maxTriangleArea.
	 */
	private NavMeshRefinement navmeshRefinement = NavMeshRefinement.NONE;
	
	// m

	private UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);
	
	private double minAngle = 0;
	
	/** m^2 */
	
	private UnitDouble maxTriangleArea = new UnitDouble(2, SI.METER.pow(2));
	
	
	
	// s
	
	private UnitDouble dtSim = new UnitDouble(1. / 40, SI.SECOND);
	
	private UnitDouble dtVis = new UnitDouble(.25, SI.SECOND);
	
	private UnitDouble dtStatus = new UnitDouble(.5, SI.SECOND);
	
	private UnitDouble dtCSV = new UnitDouble(1., SI.SECOND);
	
	private UnitDouble dtSnapshot = new UnitDouble(120., SI.SECOND);
	
	/**
	 * 0.1 s for new instances, but readObject sets 0 s for streams that isPrior reports as older
	 * than VER_0004.
	 */
	private UnitDouble dtSteerUpdate = new UnitDouble(.1, SI.SECOND);

	private boolean handleCollisions = true;
	
	private boolean forceSeparation = false;

	private boolean reactiveSteering = true;
	
	private boolean useProfileFundamental = false;
	
	private boolean useAdvancedProfileSpeeds = false;
	
	private double minSFPEVelFrac = .15;
	
	@Deprecated

	private boolean inertia = true;
	
	private boolean useDoorQueues = false;
	
	/** 1 / (s m) */
	@Deprecated
	private UnitDouble specificFlowrateMax = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND)
		.divide(SI.METER));

	/**
	 * Same 1 / (s m) unit and 1.32 value as the field above it.
	 */
	private UnitDouble specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND)
		.divide(SI.METER));

	private boolean wallSlide = true;
	
	private boolean printPerformance = false;

	/** pers^-2 */
	private UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(3));
	
	/** mm */

	private UnitDouble doorBoundaryLayer = new UnitDouble(150, SI.MILLI(SI.METER));

	/** [0,1] to multiply current flowrates by */
	
	private double minFlowrateFactor = .1;
	
	private boolean doorFlowDensityFlag = true;
	
	/** pers^-2 */
	@Deprecated
	private UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));

	/** pers^-2 */
	@Deprecated

	private UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));

	/** elevator size factor */
	@Deprecated
	private double elevatorSizeFactor = .6;

	/** persons per m^2 */
	@Deprecated
	private UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
	
	/** in */

	private UnitDouble maxTrimError = new UnitDouble(1., NonSI.INCH);

	private UnitDouble lowSpeedThreshold = new UnitDouble(.25, SI.METER.divide(SI.SECOND));
	
	private UnitDouble lowSpeedAveragingTime = new UnitDouble(10., SI.SECOND);
	
	private boolean occCSVFileAsOne = true;
	
	private boolean writeJsonFiles = false;

	/** whether or not to write the occupant parameters file */
	
	private boolean writeOccParamsFile = true;
	
	/**
	 * readObject turns this on for streams before VER_0136 whenever the social_distance system
	 * property is set.
	 */
	private boolean socialDistanceEnable = false;
	
	private UnitDouble socialDistance = new UnitDouble(2., SI.METER);
	
	private boolean measurementRegionSeekSpeed = true;
	
	/**
	 * readObject treats 0 as absent and restores .1, so a stored 0 never survives deserialization;
	 * the same holds for faceError.
	 */
	private double edgeError = .1;
	
	private double faceError = .1;
	
	private boolean smvDataEnable = false;
	
	@Deprecated
	private boolean smvSmokeSlowEnable = false;
	
	/**
	 * Null by default, and setIfNotNull then leaves the target's own file name unchanged.
	 */
	private String smvDataFileName = null;
	
	private UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
	
	private boolean enableVehicleLateralMovementVis = false;
	
	private UnitDouble attractorDefaultIdleTime = new UnitDouble(15, NonSI.MINUTE);
	
	private UnitDouble occTargetConflictResolveTime = new UnitDouble(5, SI.SECOND);
	
	/**
	 * 1/4d is 0.25 s; the d suffix makes this a double division, since integer 1/4 would be 0.
	 */
	private UnitDouble dynamicTargetSearchDt = new UnitDouble(1/4d, SI.SECOND);

	/**
	 * Fields missing from a stream come back as null, false or 0, so each step after
	 * defaultReadObject replaces such a gap with a default.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		
		// Runs before maxTriangleArea is defaulted below, so the test sees what the stream held. A
		// true flag gives EDGE_LENGTH; a false flag with an area present gives TRIANGLE_AREA;
		// otherwise the result is NONE.
		if (navmeshRefinement == null)
			navmeshRefinement = maxEdgeLengthFlag
				? NavMeshRefinement.EDGE_LENGTH
				: maxTriangleArea != null
					? NavMeshRefinement.TRIANGLE_AREA
					: NavMeshRefinement.NONE;
		
		// The default comes from a fresh merlin.data.SimParams, so both classes use the same
		// value.
		if (maxTriangleArea == null)
			maxTriangleArea = new merlin.data.SimParams().get(merlin.data.SimParams.MAX_TRIANGLE_AREA);
		
		// time-based steering update setting added
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0004))
			dtSteerUpdate = new UnitDouble(0, SI.SECOND);
		
		// max trim error added
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0007))
			maxTrimError = new UnitDouble(1, NonSI.INCH);
		
		// elevator size factor
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0021))
			elevatorSizeFactor = .6;
		
		// elevator fill density
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0022))
			elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

		// min sfpe vel fraction
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0105)) {
			minSFPEVelFrac = .15;
			useProfileFundamental = false;
		}

		// min flowrate factor
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0120)) {
			minFlowrateFactor = .1;
		}
			
		// A missing boolean reads as false, so this restores true for streams before VER_0135.
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0135))
			writeOccParamsFile = true;

		// For streams before VER_0136, the system property decides whether distancing starts
		// enabled and at what distance.
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0136)) {
			socialDistanceEnable = false;
			socialDistance = new UnitDouble(2., SI.METER);
			if (System.getProperty("social_distance") != null) {
				socialDistanceEnable = true;
				try {
					// For example, "3" gives 3 m, while "75" or "0" fail the range check and keep
					// 2 m but stay enabled.
					double d = Double.parseDouble(System.getProperty("social_distance"));
					if (0 < d && d < 50)
						socialDistance = new UnitDouble(d, SI.METER);
				} catch (Exception e2) {
					// A non-numeric value only prints the stack trace; distancing stays enabled at
					// 2 m.
					e2.printStackTrace();
				}
			}
		}
		
		// Only the presence of the property matters, so any value, even "false", turns separation
		// on.
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0137))
			forceSeparation = System.getProperty("ASeek.FORCE_SEPARATION") != null;

//		Backwards compatibility -- set default values for added props
		
		if (MerlinOIS.isPrior(stream, MerlinIO$Version.VER_0138))
			smvSmokeSlowEnable = false;

		if (hypoxiaLimit == null)
			hypoxiaLimit =  new UnitDouble(19.5, NonSI.PERCENT);
		
		// Zero stands for a missing field here, so a stored 0 also becomes .1.
		if (faceError == 0)
			faceError = .1;
		
		if (edgeError == 0)
			edgeError = .1;
		
		// Each null check from here on builds a new merlin.data.SimParams just to read one default
		// from it.
		if (attractorDefaultIdleTime == null)
			attractorDefaultIdleTime =	new merlin.data.SimParams()
			.get(merlin.data.SimParams.ATTRACTOR_DEFAULT_IDLE_TIME);
		
		if (occTargetConflictResolveTime == null)
			occTargetConflictResolveTime = new merlin.data.SimParams().get(merlin.data.SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME);
		
		if (dynamicTargetSearchDt == null)
			dynamicTargetSearchDt = new merlin.data.SimParams().get(merlin.data.SimParams.DYNAMIC_TARGET_SEARCH_DT);
		
		if (lowSpeedAveragingTime == null)
			lowSpeedAveragingTime = new merlin.data.SimParams().get(merlin.data.SimParams.LOW_SPEED_AVERAGING_TIME);

	}
	
	/**
	 * Primitive fields are boxed on the way in and are never null, so they are always set. Only
	 * null reference fields, such as a null smvDataFileName, leave p's own value in place.
	 */
	private <T> void setIfNotNull(merlin.data.SimParams p, IPropertySet.Prop<T> prop, T t) {
		if (t == null)
			return;
		p.set(prop, t);
	}
	
	/**
	 * Java serialization hands back this method's result in place of the deserialized object, so
	 * readers receive a merlin.data.SimParams. It relies on readObject having filled the gaps
	 * first.
	 */
	public Object readResolve() {
		merlin.data.SimParams p = new merlin.data.SimParams();
		setIfNotNull(p, merlin.data.SimParams.RUNTIME_MAX_FLAG, runTimeMaxFlag);
		setIfNotNull(p, merlin.data.SimParams.RUNTIME_MAX, runTimeMax);
		setIfNotNull(p, merlin.data.SimParams.SHOW_RUNTIME_VIS, showVis);
		setIfNotNull(p, merlin.data.SimParams.NAVMESH_REFINEMENT, navmeshRefinement);
		setIfNotNull(p, merlin.data.SimParams.MAX_EDGE_LENGTH, maxEdgeLength);
		// minAngle is stored as a plain number and wrapped as degrees here, so a stored 0 becomes
		// 0 degrees.
		setIfNotNull(p, merlin.data.SimParams.MIN_ANGLE, new UnitDouble(minAngle, NonSI.DEGREE_ANGLE));
		setIfNotNull(p, merlin.data.SimParams.MAX_TRIANGLE_AREA, maxTriangleArea);
		setIfNotNull(p, merlin.data.SimParams.DT_SIM, dtSim);
		setIfNotNull(p, merlin.data.SimParams.DT_VIS, dtVis);
		setIfNotNull(p, merlin.data.SimParams.DT_STATUS, dtStatus);
		setIfNotNull(p, merlin.data.SimParams.DT_CSV, dtCSV);
		setIfNotNull(p, merlin.data.SimParams.DT_SNAPSHOT, dtSnapshot);
		setIfNotNull(p, merlin.data.SimParams.DT_STEER_UPDATE, dtSteerUpdate);
		setIfNotNull(p, merlin.data.SimParams.HANDLE_COLLISIONS, handleCollisions);
		setIfNotNull(p, merlin.data.SimParams.FORCE_SEPARATION, forceSeparation);
		setIfNotNull(p, merlin.data.SimParams.REACTIVE_STEERING, reactiveSteering);
		setIfNotNull(p, merlin.data.SimParams.USE_PROFILE_FUNDAMENTAL, useProfileFundamental);
		setIfNotNull(p, merlin.data.SimParams.USE_ADVANCED_PROFILE_SPEEDS, useAdvancedProfileSpeeds);
		setIfNotNull(p, merlin.data.SimParams.MIN_SFPE_VELOCITY_FRACTION, minSFPEVelFrac);
		setIfNotNull(p, merlin.data.SimParams.INERTIA, inertia);
		setIfNotNull(p, merlin.data.SimParams.USE_DOOR_QUEUES, useDoorQueues);
		setIfNotNull(p, merlin.data.SimParams.SPECIFIC_FLOW_STEERING, specificFlowSteering);
		setIfNotNull(p, merlin.data.SimParams.DENSITY_MAX, densityMax);
		setIfNotNull(p, merlin.data.SimParams.DOOR_BOUNDARY_LAYER, doorBoundaryLayer);
		setIfNotNull(p, merlin.data.SimParams.MIN_FLOWRATE_FACTOR, minFlowrateFactor);
		setIfNotNull(p, merlin.data.SimParams.DOOR_FLOW_DENSITY_FLAG, doorFlowDensityFlag);
		setIfNotNull(p, merlin.data.SimParams.ELEVATOR_SIZE_FACTOR, elevatorSizeFactor);
		setIfNotNull(p, merlin.data.SimParams.MAX_TRIM_ERROR, maxTrimError);
		setIfNotNull(p, merlin.data.SimParams.LOW_SPEED_THRESHOLD, lowSpeedThreshold);
		setIfNotNull(p, merlin.data.SimParams.LOW_SPEED_AVERAGING_TIME, lowSpeedAveragingTime);
		setIfNotNull(p, merlin.data.SimParams.OCC_CSV_FILE_MERGE, occCSVFileAsOne);
		setIfNotNull(p, merlin.data.SimParams.WRITE_JSON_FILES, writeJsonFiles);
		setIfNotNull(p, merlin.data.SimParams.WRITE_OCCUPANT_PARAMS_FILE, writeOccParamsFile);
		setIfNotNull(p, merlin.data.SimParams.WRITE_SOCIAL_DISTANCE, socialDistanceEnable);
		setIfNotNull(p, merlin.data.SimParams.SOCIAL_DISTANCE, socialDistance);
		setIfNotNull(p, merlin.data.SimParams.MEASUREMENT_REGION_SEEK_SPEED, measurementRegionSeekSpeed);
		setIfNotNull(p, merlin.data.SimParams.EDGE_ERROR, edgeError);
		setIfNotNull(p, merlin.data.SimParams.FACE_ERROR, faceError);
		setIfNotNull(p, merlin.data.SimParams.SMV_DATA_ENABLE, smvDataEnable);
		setIfNotNull(p, merlin.data.SimParams.SMV_SMOKE_SLOW_ENABLE, smvSmokeSlowEnable);
		setIfNotNull(p, merlin.data.SimParams.SMV_DATA_FILE_NAME, smvDataFileName);
		setIfNotNull(p, merlin.data.SimParams.HYPOXIA_LIMIT, hypoxiaLimit);
		setIfNotNull(p, merlin.data.SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, enableVehicleLateralMovementVis);
		setIfNotNull(p, merlin.data.SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, attractorDefaultIdleTime);
		setIfNotNull(p, merlin.data.SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME, occTargetConflictResolveTime);
		setIfNotNull(p, merlin.data.SimParams.DYNAMIC_TARGET_SEARCH_DT, dynamicTargetSearchDt);
		return p;
	}

}
