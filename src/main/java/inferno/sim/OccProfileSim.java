/*
 * Defines an occupant profile as a map of locally set values over a fixed catalogue of static
 * property descriptors, each with its own default. Reading a property returns the local value, or
 * the descriptor's default when none is set. Applying the profile to an occupant walks
 * ALL_OCC_PROPS and samples each distribution with a seed built from a caller-given st and the
 * property's own seed. The result is written into occupant fields through callbacks made by the
 * static apply helpers. The stair and ramp speeds are assembled from four sub-props whenever they
 * are read. Static helpers also build the default speed-density curve and derive comfort distances
 * from densities.
 */
package inferno.sim;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Equality and hashing use only the local values, so a profile that sets a key to its default
 * differs from one that leaves the key unset.
 */
public class OccProfileSim implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Default slope-speed function for both stair directions; newSlopeProp also offers it as the
     * SFPE choice.
     */
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.0, 1.0, 0.5, 0.8785714285714287, 0.541, 0.8285714285714285, 0.638, 0.7714285714285716, 0.748, 0.7142857142857143, 1.8, 0.02428571428571429);
    /**
     * Default for both ramp directions, likewise offered as the SFPE choice.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.0, 1.0, 1.0, 1.0);

    public static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);

    /**
     * A plain Prop, not an IOccProp, so it stays in the profile and is never applied to occupants.
     */
    public static final OccProfileSim$Prop<String> PROP_NAME
            = new OccProfileSim$Prop<>("OccProfile.NAME", "", String.class);

    public static final OccProfileSim$Prop<String> PROP_DESC
            = new OccProfileSim$Prop<>("OccProfile.DESC", "", String.class);

    /**
     * Default is a constant 1.19 m/s; the sampled value is stored on the occupant as a float in
     * m/s.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_MAXVEL
            = new OccProfileSim$OccProp<>("OccProfile.MAXVEL", 160705858904975L,
                    cc(1.19, SI.METER.divide(SI.SECOND)),
                    ICurve.class, SPEED_UNIT,
                    applyDistUdoubleToOcc(SPEED_UNIT, (o, d) -> o.maxVel = (float) d),
                    (kb, o) -> new UnitDouble(o.maxVel, SPEED_UNIT));

    /**
     * Default is the SFPE curve built with maxDensity 0.15. The stair and ramp speed-density props
     * fall back to this function through FromLevelFundamental.
     */
    public static final OccProfileSim$Function1dProp PROP_FUNDAMENTAL
            = newFundamentalProp(
                    "OccProfile.FUNDAMENTAL",
                    "Speed-Density Profile",
                    "Modifies an occupant's maximum speed as a function of local occupant density.",
                    getSFPEFundamentalCurve(0.15),
                    (o, c) -> o.fundamental = c,
                    o -> o.fundamental);

    /**
     * In modify, the first flag is true for the speed-fraction props and false for the
     * speed-density ones, and the second flag is true for up. Each setter replaces the occupant's
     * stairSpeed or rampSpeed with the result of modify.
     */
    public static final OccProfileSim$Function1dProp PROP_STAIR_SPEED_UP
            = newSlopeProp(
                    "OccProfile.SPEED_STAIR_UP",
                    "Speed Fraction Up",
                    "<html>Modifies an occupant's maximum speed up stairs as a function<br>"
                    + "of stair slope (tread rise/tread run).",
                    SFPE_STAIR_FUNCTION,
                    (o, c) -> o.stairSpeed = o.stairSpeed.modify(true, true, c),
                    o -> o.stairSpeed.upSpeed);

    /**
     * The wrapped prop has a null default, but the wrapper's own default is
     * FromLevelFundamental.INSTANCE. A profile that leaves this unset therefore uses its general
     * speed-density function.
     */
    public static final OccProfileSim$ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP
            = new OccProfileSim$ProfileFunctionProp(
                    newFundamentalProp(
                            "OccProfile.FUNDAMENTAL_STAIR_UP",
                            "Speed-Density Up",
                            "The speed-density function to use when the occupant travels up stairs.",
                            null,
                            (o, c) -> o.stairSpeed = o.stairSpeed.modify(false, true, c),
                            o -> o.stairSpeed.upFundamental));

    public static final OccProfileSim$Function1dProp PROP_STAIR_SPEED_DOWN
            = newSlopeProp("OccProfile.SPEED_STAIR_DOWN",
                    "Speed Fraction Down",
                    "<html>Modifies an occupant's maximum speed down stairs as a function<br>"
                    + "of stair slope (tread rise/tread run).",
                    SFPE_STAIR_FUNCTION,
                    (o, c) -> o.stairSpeed = o.stairSpeed.modify(true, false, c),
                    o -> o.stairSpeed.downSpeed);

    public static final OccProfileSim$ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN
            = new OccProfileSim$ProfileFunctionProp(
                    newFundamentalProp(
                            "OccProfile.FUNDAMENTAL_STAIR_DOWN",
                            "Speed-Density Down",
                            "The speed-density function to use when the occupant travels down stairs.",
                            null,
                            (o, c) -> o.stairSpeed = o.stairSpeed.modify(false, false, c),
                            o -> o.stairSpeed.downFundamental));

    /**
     * Read through the special case in getProperty, which builds a SlopeSpeed from these four
     * parts and shares equal instances.
     */
    public static final OccProfileSim$SlopeSpeedProp PROP_STAIR_SPEED
            = new OccProfileSim$SlopeSpeedProp(
                    PROP_STAIR_SPEED_UP,
                    PROP_STAIR_FUNDAMENTAL_UP,
                    PROP_STAIR_SPEED_DOWN,
                    PROP_STAIR_FUNDAMENTAL_DOWN,
                    (o, v) -> o.stairSpeed = v,
                    (o) -> o.stairSpeed);

    public static final OccProfileSim$Function1dProp PROP_RAMP_SPEED_UP
            = newSlopeProp("OccProfile.SPEED_RAMP_UP",
                    "Speed Fraction Up",
                    "<html>Modifies an occupant's maximum speed up ramps as a function<br>"
                    + "of ramp slope.",
                    SFPE_RAMP_FUNCTION,
                    (o, c) -> o.rampSpeed = o.rampSpeed.modify(true, true, c),
                    o -> o.rampSpeed.upSpeed);

    public static final OccProfileSim$ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP
            = new OccProfileSim$ProfileFunctionProp(
                    newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
                            "Speed-Density Up",
                            "The speed-density function to use when the occupant travels up ramps.",
                            null,
                            (o, c) -> o.rampSpeed = o.rampSpeed.modify(false, true, c),
                            o -> o.rampSpeed.upFundamental));

    public static final OccProfileSim$Function1dProp PROP_RAMP_SPEED_DOWN
            = newSlopeProp("OccProfile.SPEED_RAMP_DOWN",
                    "Speed Fraction Down",
                    "<html>Modifies an occupant's maximum speed down ramps as a function<br>"
                    + "of ramp slope.",
                    SFPE_RAMP_FUNCTION,
                    (o, c) -> o.rampSpeed = o.rampSpeed.modify(true, false, c),
                    o -> o.rampSpeed.downSpeed);

    public static final OccProfileSim$ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN
            = new OccProfileSim$ProfileFunctionProp(
                    newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
                            "Speed-Density Down",
                            "The speed-density function to use when the occupant travels down ramps.",
                            null,
                            (o, c) -> o.rampSpeed = o.rampSpeed.modify(false, false, c),
                            o -> o.rampSpeed.downFundamental));

    public static final OccProfileSim$SlopeSpeedProp PROP_RAMP_SPEED
            = new OccProfileSim$SlopeSpeedProp(
                    PROP_RAMP_SPEED_UP,
                    PROP_RAMP_FUNDAMENTAL_UP,
                    PROP_RAMP_SPEED_DOWN,
                    PROP_RAMP_FUNDAMENTAL_DOWN,
                    (o, v) -> o.rampSpeed = v,
                    (o) -> o.rampSpeed);

    /**
     * Copied onto the occupant as one object, without sampling.
     */
    public static final OccProfileSim$OccProp<SpeedInSmokeSim> PROP_SPEED_IN_SMOKE
            = new OccProfileSim$OccProp<>("speedInSmoke",
                    new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT),
                    SpeedInSmokeSim.class, SI.METER.divide(SI.SECOND),
                    (r, p, a, o, st, k) -> o.smokeSpeed = a,
                    (kb, o) -> o.smokeSpeed);

    /**
     * Stored as the reciprocal: the default 1.1 s gives an accelFactor of about 0.909 per second,
     * and the getter inverts it back. A zero time gives an infinite float factor.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_ACCEL_TIME
            = new OccProfileSim$OccProp<>("OccProfile.ACCEL_TIME",
                    3772195293760533400L, cc(1.1, SI.SECOND), ICurve.class,
                    SI.SECOND,
                    applyDistUdoubleToOcc(SI.SECOND, (o, d) -> o.accelFactor = 1 / (float) d),
                    (kb, o) -> new UnitDouble(1 / o.accelFactor, SI.SECOND));

    /**
     * Default is a cylinder with a 0.4558 m shoulder width, 1.8288 m height and no geometric
     * width. sortOccProps moves this prop to the front because PROP_SPACING reads the body radius
     * it produces.
     */
    public static final OccProfileSim$OccProp<OccProfileSim$IShapeGen> PROP_SHAPE
            = new OccProfileSim$OccProp<>("OccProfile.SHAPE",
                    new OccProfileSim$CylShapeGen(cc(0.4558, SI.METER), null, cc(1.8288, SI.METER)),
                    OccProfileSim$IShapeGen.class, null,
                    (r, p, g, o, st, k) -> o.bodyShape = g.generateShape(o, r, st, k),
                    (kb, o) -> o.bodyShape,
                    OccProfileSim$PropOption.GEOMETRY, OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * A null value sets the factor to 1.0, which matches the nullValue given to NullableProp.
     */
    public static final OccProfileSim$OccProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST
            = new OccProfileSim$NullableProp<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST",
                    9424230529086L, 0.7, Double.class, null,
                    (r, p, d, o, st, k) -> o.minSqueezeFactor = (d != null) ? d.floatValue() : 1.0f,
                    (kb, o) -> o.minSqueezeFactor,
                    1.0);

    /**
     * Each colour component goes through theUtil.toCCb to build the byte colour.
     */
    public static final OccProfileSim$OccProp<Point3f> PROP_COLOR
            = new OccProfileSim$OccProp<>("OccProfile.COLOR",
                    new Point3f(0.4f, 0.4f, 1f), Point3f.class, null,
                    (r, p, c, o, st, k) -> o.visColor = new Color3b(theUtil.toCCb(c.x),
                    theUtil.toCCb(c.y), theUtil.toCCb(c.z)),
                    (kb, o) -> o.visColor, OccProfileSim$PropOption.SKIP_PARAM);

    /**
     * Expands a model name into its asset path, e.g. BMan0001 becomes md5/BMan0001/BMan0001.bea.
     */
    private static String bea(String base) {
        return String.format("md5/%1$s/%1$s.bea", base);
    }

    /**
     * Same names as getDefault3dModels, each turned into a path by bea.
     */
    public static Collection<String> getDefaultAvatars() {
        return Arrays.asList(
                bea("BMan0001"),
                bea("BMan0002"),
                bea("BMan0003"),
                bea("BMan0012"),
                bea("BWom0001"),
                bea("BWom0002"),
                bea("BWom0011"),
                bea("CMan0001"),
                bea("CMan0002"),
                bea("CMan0003"),
                bea("CMan0012"),
                bea("CWom0001"),
                bea("CWom0018"),
                bea("CWom0019"));
    }

    private static final ConstantCurve cc(double dval) {
        return cc(dval, Unit.ONE);
    }

    /**
     * Wraps one value and unit as a constant distribution; the one-argument form is dimensionless.
     */
    private static final ConstantCurve cc(double dval, Unit unit) {
        return new ConstantCurve(new UnitDouble(dval, unit));
    }

    /**
     * The default urn holds every default avatar path, and one is drawn per occupant with this
     * prop's seed.
     */
    public static final OccProfileSim$OccProp<IUrn<String>> PROP_OCCMODEL
            = new OccProfileSim$OccProp<>("OccProfile.OCCMODEL",
                    59846346733L,
                    new Urn<>(getDefaultAvatars()),
                    IUrn.class, null,
                    applyDistToOcc((o, m) -> o.avatar = m),
                    (kb, o) -> o.avatar);

    public static final OccProfileSim$OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL
            = new OccProfileSim$OccProp<>("OccProfile.PRIORITY_LEVEL",
                    691837209914168L,
                    new Urn<>(0),
                    IUrn.class, null,
                    (r, p, c, o, st, k) -> {
                        // The level is drawn with the prop's seed. r is then reseeded from st and
                        // a second fixed value to draw a fraction between 0 and 1, which
                        // OccPriority.init combines with the level. The getter reports only the
                        // level.
                        int level = getDistVal(c, p.seed, r, st);
                        IDistributedVal<UnitDouble> freq = new UniformCurve(new UnitDouble(0, Unit.ONE), new UnitDouble(1, Unit.ONE));
                        r.setSeed(st ^ 0x245AFE234E32L);
                        double f = freq.getValue(r).getValue(Unit.ONE);
                        o.priority = OccPriority.init(level, f);
                    },
                    (kb, o) -> OccPriority.getLevel(o.priority));

    /**
     * Default 1.0 s, stored as a float in seconds.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_PERSIST_TIME
            = new OccProfileSim$OccProp<>("OccProfile.PERSIST_TIME",
                    4501553410181778L, cc(1.0, SI.SECOND), ICurve.class, SI.SECOND,
                    applyDistUdoubleToOcc(SI.SECOND, (o, d) -> o.persistTime = (float) d),
                    (kb, o) -> new UnitDouble(o.persistTime, SI.SECOND));

    /**
     * Default 1.5 s, handled like PROP_PERSIST_TIME.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME
            = new OccProfileSim$OccProp<>("OccProfile.COLLISION_RESPONSE_TIME",
                    2872109906997839L, cc(1.5, SI.SECOND), ICurve.class, SI.SECOND,
                    applyDistUdoubleToOcc(SI.SECOND, (o, d) -> o.collisionResponseTime = (float) d),
                    (kb, o) -> new UnitDouble(o.collisionResponseTime, SI.SECOND));

    /**
     * The spacing type converts the sampled spacing using the radius of o.bodyShape, so the shape
     * must already be applied. With the default 0.08 m comfort distance the radius is ignored, and
     * comfortDist becomes 0.08.
     */
    public static final OccProfileSim$OccProp<OccProfileSim$Spacing> PROP_SPACING
            = new OccProfileSim$OccProp<>("OccProfile.PROP_SPACING",
                    685236812626031156L, new OccProfileSim$Spacing(OccProfileSim$SpacingType.COMFORT_DIST, cc(0.08, SI.METER)),
                    OccProfileSim$Spacing.class, SI.METER, (r, p, s, o, st, k) -> {
                        IDistributedVal<UnitDouble> val = (IDistributedVal<UnitDouble>) s.val;
                        UnitDouble d = getDistVal(val, p.seed, r, st);
                        o.comfortDist = (float) s.type.comfortDist
                                .get(new UnitDouble(o.bodyShape.getOccRadius(), SI.METER), d)
                                .get(SI.METER);
                    },
                    (kb, o) -> new UnitDouble(o.comfortDist, SI.METER));

    /**
     * The default NaN means unset, and the getter reports NaN as null.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_SOCIAL_DIST
            = new OccProfileSim$OccProp<>("OccProfile.PROP_SOCIAL_DIST",
                    756474136765175587L, cc(Double.NaN, SI.METER), ICurve.class, SI.METER,
                    applyDistUdoubleToOcc(SI.METER, (o, d) -> o.socialDist = (float) d),
                    (kb, o) -> (Float.isNaN(o.socialDist)) ? null : new UnitDouble(o.socialDist, SI.METER));

    /**
     * Applied directly; the default predicate matches no occupant.
     */
    public static final OccProfileSim$OccProp<Predicate<Occupant>> PROP_SOCIAL_DIST_FILTER
            = new OccProfileSim$OccProp<>("OccProfile.PROP_SOCIAL_DIST_FILTER",
                    1068669139343184650L, Predicates.alwaysFalse(), Predicate.class, Unit.ONE,
                    applyDirectToOcc((o, f) -> o.socialDistFilter = f),
                    (kb, o) -> o.socialDistFilter);

    /**
     * Dimensionless with a default of 0.1; the getter returns the raw float rather than a
     * UnitDouble.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_SLOW_FACTOR = new OccProfileSim$OccProp<>("OccProfile.SLOW_FACTOR",
            41361678648555699L, cc(0.1),
            ICurve.class, null,
            applyDistUdoubleToOcc(Unit.ONE, (o, t) -> o.slowFactor = (float) t),
            (kb, o) -> o.slowFactor);

    /**
     * Shown in centimetres but stored in metres, so the default 15 cm is written as 0.15.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProfileSim$OccProp<>("OccProfile.BOUNDARY_LAYER",
            265469670362069667L, cc(15, SI.CENTI(SI.METER)),
            ICurve.class, SI.CENTI(SI.METER),
            applyDistUdoubleToOcc(SI.METER, (o, t) -> o.boundaryLayer = (float) t),
            (kb, o) -> new UnitDouble(o.boundaryLayer, SI.METER));

    /**
     * Drawn per occupant from a boolean urn that defaults to false.
     */
    public static final OccProfileSim$OccProp<IUrn<Boolean>> PROP_ASSIST
            = new OccProfileSim$OccProp<>("OccProfile.ASSIST",
                    9435912272635L,
                    new Urn<>(false),
                    IUrn.class, null,
                    applyDistToOcc((o, b) -> o.reqAssistedBy = b),
                    (kb, o) -> o.reqAssistedBy,
                    OccProfileSim$PropOption.SKIP_PARAM, OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * Defaults to true for every occupant.
     */
    public static final OccProfileSim$OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS
            = new OccProfileSim$OccProp<>("OccProfile.OBEY_ONEWAY_DOORS",
                    1527562427425878947L, new Urn<>(true), IUrn.class, null,
                    applyDistToOcc((o, b) -> o.obeyOnewayDoors = b),
                    (kb, o) -> o.obeyOnewayDoors, OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * The default urn holds only STAND_ANYWHERE, so every occupant gets it unless a local value is
     * set.
     */
    public static final OccProfileSim$OccProp<IUrn<EscalatorPreference>>
            PROP_ESCALATOR_PREF
            = new OccProfileSim$OccProp<>("OccProfile.ESCALATOR_PREF",
                    -6968375068520378298L, new Urn<>(EscalatorPreference.STAND_ANYWHERE),
                    IUrn.class, null, applyDistToOcc((o, p) -> o.movingTerrainPref = p),
                    (kb, o) -> o.movingTerrainPref, OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * Defaults to 1; the sampled dimensionless value is stored unchanged.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR
            = new OccProfileSim$OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR",
                    725907575970042L, cc(1),
                    ICurve.class, null,
                    applyDistUdoubleToOcc(Unit.ONE, (o, f) -> o.localQueueTimeFactor = f),
                    (kb, o) -> o.localQueueTimeFactor);

    /**
     * Handled the same way as the queue time factor.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR
            = new OccProfileSim$OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR",
                    625208248450526L, cc(1),
                    ICurve.class, null,
                    applyDistUdoubleToOcc(Unit.ONE, (o, f) -> o.localTravelTimeFactor = f),
                    (kb, o) -> o.localTravelTimeFactor);

    public static final OccProfileSim$OccProp<ICurve> PROP_TAIL_TIME_FACTOR
            = new OccProfileSim$OccProp<>("OccProfile.TAIL_TIME_FACTOR",
                    686610875145200458L, cc(1),
                    ICurve.class, null,
                    applyDistUdoubleToOcc(Unit.ONE, (o, f) -> o.tailTimeFactor = f),
                    (kb, o) -> o.tailTimeFactor);

    /**
     * Stored as one minus the preference, clamped to the range 0 to 1: the default 35% reads as
     * 0.35 and is stored as 0.65. The getter returns 1 minus the factor as a plain fraction, here
     * 0.35.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_CURR_DOOR_PREF
            = new OccProfileSim$OccProp<>("OccProfile.CURR_DOOR_PREF",
                    9478288431L, cc(35, NonSI.PERCENT),
                    ICurve.class, NonSI.PERCENT,
                    applyDistUdoubleToOcc(Unit.ONE, (o, f)
                            -> o.currDoorFactor = Util.clampT(1 - f, 0.0, 1.0)),
                    (kb, o) -> new UnitDouble(1 - o.currDoorFactor, Unit.ONE));

    /**
     * Stores ln 2 divided by the distance, so the default 35 m gives about 0.0198 per metre. Zero
     * maps to zero in both directions, which keeps both conversions from dividing by zero.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY
            = new OccProfileSim$OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST",
                    18843351117539L, cc(35, SI.METER),
                    ICurve.class, SI.METER,
                    applyDistUdoubleToOcc(SI.METER, (o, f) -> o.distTravelledFactor
                            = (f == 0) ? 0.0 : Math.log(2) / f),
                    (kb, o) -> new UnitDouble(o.distTravelledFactor == 0.0 ? 0.0
                            : Math.log(2) / o.distTravelledFactor, SI.METER));

    /**
     * Stored as an int flag: 1 for true and 0 for false.
     */
    public static final OccProfileSim$OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT
            = new OccProfileSim$OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT",
                    14614216L,
                    new Urn<>(false),
                    IUrn.class, null,
                    applyDistToOcc((o, b) -> o.outputTimeHistory = b ? 1 : 0),
                    (kb, o) -> o.outputTimeHistory != 0,
                    OccProfileSim$PropOption.SKIP_PARAM);

    /**
     * Marked GEOMETRY and AFFECTS_PATH, like PROP_SHAPE.
     */
    public static final OccProfileSim$OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE
            = new OccProfileSim$OccProp<>("OccProfile.REQUIRES_ASSISTANCE",
                    281103528794162L,
                    new Urn<>(false),
                    IUrn.class, null,
                    applyDistToOcc((o, b) -> o.requiresAssistance = b),
                    (kb, o) -> o.requiresAssistance,
                    OccProfileSim$PropOption.GEOMETRY, OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * Zero-angle direction used both when applying and when reading the initial orientation.
     */
    public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;

    /**
     * Uses seed 0. The drawn angle rotates a copy of INIT_ORIENT_REF in the plane about the
     * origin. The getter measures the angle back from +x around +z, and values are displayed in
     * degrees.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_INIT_ORIENT
            = new OccProfileSim$OccProp<>("OccProfile.INIT_ORIENT",
                    new UniformCurve(
                            new UnitDouble(0, SI.RADIAN),
                            new UnitDouble(2.0 * Math.PI, SI.RADIAN)),
                    ICurve.class, NonSI.DEGREE_ANGLE,
                    applyDistUdoubleToOcc(SI.RADIAN, (o, d) -> {
                        Vector3d v = new Vector3d(INIT_ORIENT_REF);
                        Inter.rotateTuple2D(v, (float) d, new Point3d(0, 0, 0));
                        o.orient = v;
                    }),
                    (kb, o) -> new UnitDouble(Util3D.angle0To2PI(INIT_ORIENT_REF, o.orient,
                            GeomConstants.VEC3D_ZPOS), SI.RADIAN),
                    OccProfileSim$PropOption.GEOMETRY);

    /**
     * A plain Float copied as-is; the default is 0.1 s.
     */
    public static final OccProfileSim$OccProp<Float> PROP_REAC_TIME
            = new OccProfileSim$OccProp<>("OccProfile.REAC_TIME", 0.1f, Float.class,
                    SI.SECOND, applyDirectToOcc((o, f) -> o.reacTime = f),
                    (kb, o) -> new UnitDouble(o.reacTime, SI.SECOND),
                    OccProfileSim$PropOption.SKIP_PARAM);

    public static final OccProfileSim$OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED
            = new OccProfileSim$OccProp<>("OccProfile.REMOVE_WHEN_FINISHED",
                    new Urn<>(true), IUrn.class, null,
                    applyDistToOcc((o, b) -> o.removeWhenFinished = b),
                    (kb, o) -> o.removeWhenFinished,
                    OccProfileSim$PropOption.SKIP_PARAM);

    /**
     * Applied as-is, so every occupant of a profile without a local value receives the same
     * default CompRestrictions object.
     */
    public static final OccProfileSim$OccProp<OccProfileSim$CompRestrictions>
            PROP_RESTRICTED_COMPONENTS
            = new OccProfileSim$OccProp<>("OccProfile.RESTRICTED_COMPONENTS",
                    new OccProfileSim$CompRestrictions(), OccProfileSim$CompRestrictions.class, null,
                    applyDirectToOcc((o, c) -> o.compRestrictions = c),
                    (kb, o) -> o.compRestrictions,
                    OccProfileSim$PropOption.GEOMETRY, OccProfileSim$PropOption.SKIP_PARAM,
                    OccProfileSim$PropOption.AFFECTS_PATH);

    /**
     * Creates a new ElevatorWaitTime for each occupant. The default 0 s makes canWait false from
     * the start, because canWait requires remaining time above zero.
     */
    public static final OccProfileSim$OccProp<ICurve> PROP_ELEVATOR_WAIT_TIME
            = new OccProfileSim$OccProp<>("OccProfile.ELEVATOR_WAIT_TIME",
                    new ConstantCurve(new UnitDouble(0.0, SI.SECOND)),
                    ICurve.class, SI.SECOND,
                    applyDistUdoubleToOcc(SI.SECOND,
                            (o, d) -> o.elevatorWaitTime = new OccProfileSim$ElevatorWaitTime(d)),
                    (kb, o) -> new UnitDouble(o.elevatorWaitTime.maxWaitTime, SI.SECOND));

    /**
     * A plain Prop marked SKIP_PARAM, never applied to occupants.
     */
    public static final OccProfileSim$Prop<Boolean> PROP_NO_CHANGE
            = new OccProfileSim$Prop<>("OccProfile.NO_CHANGE", false, Boolean.class,
                    OccProfileSim$PropOption.SKIP_PARAM);

    /**
     * Defaults are percentages stored as fractions: 5% becomes 0.05 and 1% becomes 0.01.
     */
    private static final IDistributedVal<UnitDouble> DEF_ATTRACTOR_SUSCEPTIBILITY_IDLE = cc(5, NonSI.PERCENT);
    private static final IDistributedVal<UnitDouble> DEF_ATTRACTOR_SUSCEPTIBILITY_SEEK = cc(1, NonSI.PERCENT);

    public static final OccProfileSim$OccProp<IDistributedVal<UnitDouble>> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK
            = new OccProfileSim$OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY",
                    574529506091934536L, DEF_ATTRACTOR_SUSCEPTIBILITY_SEEK, IDistributedVal.class, Unit.ONE,
                    applyDistUdoubleToOcc(Unit.ONE, (o, d) -> o.attractorSuscSeek = (float) d),
                    (kb, o) -> o.attractorSuscSeek);

    /**
     * Shares the seek prop's seed, so for a given st both draws start from the same random state.
     */
    public static final OccProfileSim$OccProp<IDistributedVal<UnitDouble>> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE
            = new OccProfileSim$OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE",
                    574529506091934536L, DEF_ATTRACTOR_SUSCEPTIBILITY_IDLE, IDistributedVal.class, Unit.ONE,
                    applyDistUdoubleToOcc(Unit.ONE, (o, d) -> o.attractorSuscIdle = (float) d),
                    (kb, o) -> o.attractorSuscIdle);

    /**
     * The default predicate allows every attractor and is applied without sampling.
     */
    public static final OccProfileSim$OccProp<Predicate<AttractorSim>> PROP_ATTRACTOR_RESTRICTIONS
            = new OccProfileSim$OccProp<>("OccProfile.ATTRACTOR_RESTRICTIONS",
                    Predicates.alwaysTrue(), Predicate.class, Unit.ONE,
                    applyDirectToOcc((o, p) -> o.allowedAttractors = p),
                    (kb, o) -> o.allowedAttractors);

    /**
     * Applied through the knowledge base, which replaces the occupant's clearable tags; the getter
     * also asks the knowledge base. The default draws the empty set.
     */
    public static final OccProfileSim$OccProp<IUrn<Set<Tag>>> PROP_TAGS
            = new OccProfileSim$OccProp<>("OccProfile.TAGS", 1063700865834L,
                    new Urn<>(Collections.singleton(Collections.emptySet())),
                    IUrn.class, null,
                    applyDistToOcc2((kb, o, t) -> kb.replaceClearableTags(o, t)),
                    (kb, o) -> kb.getTags(o));

    /**
     * One urn instance shared as the default of both animation props.
     */
    private static final IUrn<Set<String>> DEFAULT_ANIM_TAGS
            = new Urn<>(Collections.singleton(CommonAnimTags.DEFAULT_UPRIGHT.tags));

    public static final OccProfileSim$OccProp<IUrn<Set<String>>> PROP_ANIMS_MOVING
            = new OccProfileSim$OccProp<>("OccProfile.MOVE_ANIMS",
                    1252506382136L, DEFAULT_ANIM_TAGS, IUrn.class, null,
                    applyDistToOcc2((kb, o, t) -> o.animTagsMoving = t),
                    (kb, o) -> o.animTagsMoving);

    public static final OccProfileSim$OccProp<IUrn<Set<String>>> PROP_ANIMS_IDLE
            = new OccProfileSim$OccProp<>("OccProfile.IDLE_ANIMS",
                    113466752117554L, DEFAULT_ANIM_TAGS, IUrn.class, null,
                    applyDistToOcc2((kb, o, t) -> o.animTagsIdling = t),
                    (kb, o) -> o.animTagsIdling);

    /**
     * Static fields initialise in textual order, so any prop declared below this line would still
     * be null when this list is built. New props must be declared above it.
     */
    public static final List<IPropertySet.Prop<?>> PROFILE_PROPS
            = IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class);

    /**
     * Keyed by each prop's key; when two props share a key, the later one replaces the earlier.
     */
    public static final Map<Object, IPropertySet.Prop<?>> PROFILE_PROPS_MAP
            = getAllPropTypesMap(PROFILE_PROPS);

    public static final List<OccProfileSim$IOccProp<?>> ALL_OCC_PROPS;

    static {
        // Keeps only the IOccProp entries, which leaves out PROP_NAME, PROP_DESC and
        // PROP_NO_CHANGE, and passes them through a set before copying them into a sortable list.
        Set<OccProfileSim$IOccProp<?>> props = theUtil.map(theUtil.<OccProfileSim$IOccProp<?>>filter(PROFILE_PROPS, OccProfileSim$IOccProp.class), c -> c);
        ALL_OCC_PROPS = new ArrayList<>(props);
        sortOccProps(ALL_OCC_PROPS);
    }

    // Shape has to be applied before spacing, which depends on the occupant radius
    public static void sortOccProps(List<? extends OccProfileSim$IOccProp<?>> list) {
        // Shape sorts first, so before spacing; every other pair compares as equal.
        Collections.sort(list, (op1, op2) -> Integer.compare(
                op1 == PROP_SHAPE ? -1 : 0,
                op2 == PROP_SHAPE ? -1 : 0));
    }

    /**
     * Local values keyed by prop key; only explicitly set keys appear here.
     */
    private Map<Object, Object> d_data = new ListMap<>();

    /**
     * Shared generator for fresh prop seeds.
     */
    private static final Random s_curveSeedGen = new Random();

    public static long newSeed() {
        return theUtil.randomSeed(s_curveSeedGen);
    }

    @Override
    public boolean equals(Object o) {
        return o == this
                || (o instanceof OccProfileSim)
                && ((OccProfileSim) o).d_data.equals(d_data);
    }

    @Override
    public int hashCode() {
        return d_data.hashCode();
    }

    private static LinkedHashMap<Object, IPropertySet.Prop<?>> getAllPropTypesMap(Collection<IPropertySet.Prop<?>> propTypes) {
        LinkedHashMap<Object, IPropertySet.Prop<?>> map = new LinkedHashMap<>();
        for (IPropertySet.Prop<?> p : propTypes) {
            map.put(p.key, p);
        }
        return map;
    }

    /**
     * Casts to the library Prop so that the local-or-default lookup in getProperty applies.
     */
    public <T> T getProp(OccProfileSim$IOccProp<T> key) {
        assert (key instanceof IPropertySet.Prop<?>);
        // Every IOccProp declared here is also a library Prop; any other implementation yields
        // null when assertions are off.
        if (key instanceof IPropertySet.Prop<?>) {
            return getProperty((IPropertySet.Prop<T>) key);
        } else {
            return null;
        }
    }

    public <T> boolean isDefined(OccProfileSim$IOccProp<T> key) {
        assert (key instanceof IPropertySet.Prop<?>);
        if (!(key instanceof IPropertySet.Prop<?>)) {
            return false;
        }
        return isDefined((IPropertySet.Prop<T>) key);
    }

    /**
     * Counts only local values, so a prop that merely has a default is not defined.
     */
    public <T> boolean isDefined(IPropertySet.Prop<T> key) {
        return d_data.containsKey(key.key);
    }

    /**
     * Overload for OccProp arguments, routed to the Prop version.
     */
    public <T> boolean isDefined(OccProfileSim$OccProp<T> key) {
        return isDefined((IPropertySet.Prop) key);
    }

    public <T> T getProperty(IPropertySet.Prop<T> key) {
        // Stair and ramp speeds are never stored whole. Each read builds a SlopeSpeed from the two
        // fraction functions and the two speed-density choices, resolved against this profile.
        if (key instanceof OccProfileSim$SlopeSpeedProp) {
            OccProfileSim$SlopeSpeedProp p = (OccProfileSim$SlopeSpeedProp) key;
            SlopeSpeed ss = new SlopeSpeed(
                    getProperty(p.fracUpProp),
                    getProperty(p.fundUpProp).apply(this),
                    getProperty(p.fracDownProp),
                    getProperty(p.fundDownProp).apply(this));

            // share equal SlopeSpeed instances
            synchronized (s_slopeSpeedMap) {
                // Returns an equal instance already created by any profile, so profiles with the
                // same settings share one SlopeSpeed. The map is guarded by its own lock.
                SlopeSpeed ss2 = s_slopeSpeedMap.putIfAbsent(ss, ss);
                if (ss2 != null) {
                    ss = ss2;
                }
            }
            return (T) ss;

        } else if (d_data.containsKey(key.key)) {
            // A key set locally to null returns null here rather than the default.
            return (T) d_data.get(key.key);

        } else {
            return (T) key.defVal;
        }
    }

    private static final WeakHashMap<SlopeSpeed, SlopeSpeed> s_slopeSpeedMap = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void applyToOcc(Occupant o, Random r, long st, OccProfileSim$IOccProp<T> key, KB kb) {
        assert (key instanceof IPropertySet.Prop<?>);
        // Reads the effective value, local or default, and lets the prop write it to the occupant.
        key.apply(o, r, st,
                getProperty((IPropertySet.Prop<T>) key), kb);
    }

    public void applyToOcc(Occupant o, Random r, long st, Predicate<? super OccProfileSim$IOccProp<?>> includeFilter, KB kb) {
        // Runs in ALL_OCC_PROPS order, which puts PROP_SHAPE ahead of PROP_SPACING; the filter
        // selects which props apply.
        ALL_OCC_PROPS.stream()
                .filter(includeFilter)
                .forEach(p -> applyToOcc(o, r, st, p, kb));
    }

    /**
     * Samples this profile's effective distribution for key, using key's own seed.
     */
    public <T> T getDistVal(OccProfileSim$Prop<? extends IDistributedVal<T>> key, Random r, long st) {
        return getDistVal(getProperty(key), key.seed, r, st);
    }

    /**
     * A null distribution gives null. Reseeding with st XOR seed makes each prop's draw depend
     * only on the distribution and those two numbers, not on earlier draws. Props can therefore be
     * applied in any order or subset and still give an occupant the same values.
     */
    public static <T> T getDistVal(IDistributedVal<T> val, long seed, Random r, long st) {
        if (val == null) {
            return null;
        }
        r.setSeed(st ^ seed);
        return val.getValue(r);
    }

    /**
     * Draws with the same seed as the apply step of PROP_SPACING, so for one st it matches the
     * spacing value given to the occupant.
     */
    public UnitDouble getSpacingVal(Random r, long st) {
        OccProfileSim$Spacing s = getProperty(PROP_SPACING);
        assert (s != null);
        IDistributedVal<UnitDouble> val = (IDistributedVal<UnitDouble>) s.val;
        r.setSeed(st ^ PROP_SPACING.seed);
        return val.getValue(r);
    }

    /**
     * Converts the spacing value with the profile's spacing type and the given radius.
     */
    public UnitDouble getComfortDistance(Random r, long st, UnitDouble radius) {
        OccProfileSim$Spacing s = getProperty(OccProfileSim.PROP_SPACING);
        UnitDouble d = getSpacingVal(r, st);
        return s.type.comfortDist.get(radius, d);
    }

    /**
     * Keys that are not Props are ignored without error.
     */
    public <T> void setProperty(Object key, T val) {
        if (key instanceof IPropertySet.Prop<?>) {
            setProperty((IPropertySet.Prop<T>) key, val);
        }
    }

    /**
     * Overwrites any local value; storing null hides the default, as described in getProperty.
     */
    public <T> void setProperty(IPropertySet.Prop<T> key, T val) {
        d_data.put(key.key, val);
    }

    public String getName() {
        return getProperty(PROP_NAME);
    }

    public void setName(String newName) {
        setProperty(PROP_NAME, newName);
    }

    @Override
    public String toString() {
        return "OccProfile[name=" + getName() + "]";
    }

    /**
     * Number of locally set values, not of all props.
     */
    public int getNumLocal() {
        return d_data.size();
    }

    /**
     * Same names as getDefaultAvatars, without the path expansion.
     */
    public static Collection<String> getDefault3dModels() {
        return Arrays.asList(
                "BMan0001",
                "BMan0002",
                "BMan0003",
                "BMan0012",
                "BWom0001",
                "BWom0002",
                "BWom0011",
                "CMan0001",
                "CMan0002",
                "CMan0003",
                "CMan0012",
                "CWom0001",
                "CWom0018",
                "CWom0019");
    }

    private static <T extends IDistributedVal<UnitDouble>> OccProfileSim$ApplyToOcc<T> applyDistUdoubleToOcc(Unit unit, OccProfileSim$ApplyDoubleToOcc consumer) {
        // Samples the distribution with the prop's seed and passes the value, in the given unit,
        // to the consumer. A null sample is passed on as NaN.
        return (r, p, a, o, st, k) -> {
            UnitDouble d = getDistVal((IDistributedVal<UnitDouble>) a, p.seed, r, st);
            consumer.accept(o, (d != null) ? d.get(unit) : Double.NaN);
        };
    }

    private static <T extends IDistributedVal<UnitDouble>> OccProfileSim$ApplyToOcc<T> applyNullableCurveToOcc(Unit unit, OccProfileSim$ApplyDoubleToOcc consumer) {
        return (r, p, a, o, st, k) -> {
            consumer.accept(o, (a != null)
                    ? getDistVal((IDistributedVal<UnitDouble>) a, p.seed, r, st).get(unit) : Double.NaN);
        };
    }

    /**
     * No sampling: the stored value goes straight to the consumer, and r, st and the knowledge
     * base are unused.
     */
    private static <T> OccProfileSim$ApplyToOcc<T> applyDirectToOcc(BiConsumer<Occupant, T> consumer) {
        return (r, p, a, o, st, k) -> consumer.accept(o, a);
    }

    /**
     * Samples with the prop's seed and passes the drawn item to the consumer.
     */
    private static <T, T2 extends IDistributedVal<T>> OccProfileSim$ApplyToOcc<T2> applyDistToOcc(BiConsumer<Occupant, T> consumer) {
        return (r, p, a, o, st, k) -> {
            consumer.accept(o, getDistVal(a, p.seed, r, st));
        };
    }

    /**
     * Like applyDistToOcc, but also hands the knowledge base to the consumer.
     */
    private static <T, T2 extends IDistributedVal<T>> OccProfileSim$ApplyToOcc<T2> applyDistToOcc2(TriConsumer<KB, Occupant, T> consumer) {
        return (r, p, a, o, st, k) -> {
            consumer.accept(k, o, getDistVal(a, p.seed, r, st));
        };
    }

    /**
     * The first two bounds slots are zero. The predefined SFPE entry is the default fundamental
     * curve with maxDensity 0.15.
     */
    private static OccProfileSim$Function1dProp newFundamentalProp(String key, String name, String shortDesc,
            IFunction1d def, BiConsumer<Occupant, IFunction1d> apply,
            Function<Occupant, IFunction1d> get) {
        return new OccProfileSim$Function1dProp(key, def, apply, get, name, shortDesc,
                new UnitDouble[]{new UnitDouble(0, Unit.ONE),
                    new UnitDouble(0, Unit.ONE), null, null},
                new Pair<>("SFPE", getSFPEFundamentalCurve(0.15)));
    }

    /**
     * Here the first and third bounds slots are zero, and the SFPE entry is the given default
     * itself.
     */
    private static OccProfileSim$Function1dProp newSlopeProp(String key, String name, String shortDesc,
            IFunction1d def, BiConsumer<Occupant, IFunction1d> apply,
            Function<Occupant, IFunction1d> get) {
        return new OccProfileSim$Function1dProp(key, def, apply, get, name, shortDesc,
                new UnitDouble[]{new UnitDouble(0, Unit.ONE),
                    null, new UnitDouble(0, Unit.ONE), null},
                new Pair<>("SFPE", def));
    }

    /**
     * Returns the gap between bodies, never negative. 2 / (√density · 12^¼) is the centre spacing
     * of a triangular lattice with that density, and both radii are subtracted from it. Density 1
     * per m² and radius 0.2279 m give 1.0746 − 0.4558 ≈ 0.619 m.
     */
    static double getComfortDistanceFromDensity(double density, double occRadius) {
        return Math.max((2.0 / (Math.sqrt(density) * Math.pow(12, 0.25)))
                - 2 * occRadius, 0.0);
    }

    /**
     * Empty when the prop is not one of this class's own Prop types, such as a Function1dProp.
     */
    public static <T> Optional<OccProfileSim$Prop<T>> toProfProp(IPropertySet.Prop<T> profProp) {
        return (profProp instanceof OccProfileSim$Prop<?>) ? Optional.of((OccProfileSim$Prop) profProp) : Optional.empty();
    }

    /**
     * Builds a two-point function that pairs density 0.55 with 1 and a computed end density with
     * maxDensity. The end point lies on the line of slope m through (0.55, 1), solving 1 + m·(x −
     * 0.55) = maxDensity; with maxDensity 0.15 the end density is about 3.28.
     */
    public static IFunction1d getSFPEFundamentalCurve(double maxDensity) {
        double slopeToSecondSection = 0.266;

        double b1 = 1;
        final double densityTo44 = 0.55;
        double m = -0.31158486587794304;
        double densityUpTo = (maxDensity - (b1 - m * densityTo44)) / m;
        return new PiecewiseFunction1d(
                new double[]{densityTo44, densityUpTo},
                new double[]{b1, maxDensity},
                false);
    }

    /**
     * Both width queries go to the profile's effective shape generator, whether local or default.
     */
    public double[] getOccWidthRange(boolean geomOnly) {
        OccProfileSim$IShapeGen shaper = getProperty(PROP_SHAPE);
        return shaper.getWidthRange(geomOnly);
    }

    public void getAllOccWidths(boolean geomOnly, DoubleConsumer consumer) {
        OccProfileSim$IShapeGen shaper = getProperty(PROP_SHAPE);
        shaper.getAllWidths(geomOnly, consumer);
    }
}
