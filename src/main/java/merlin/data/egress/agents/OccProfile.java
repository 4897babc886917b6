/*
 * Keeps an occupant profile as a sparse map from property keys to values. Reads fall back through
 * a chain of parent profiles and then to each property's default. The static part defines every
 * profile property through ProfileProps builders, with its editor, formatter and per-occupant
 * sampling rule, and the static block gathers them into ALL_PROPS with their dependencies. Writes
 * go through setProperty, remove and setIfNotDefault, which fire change events when local data
 * changes; the composite shape property is split into five component properties. readObject
 * upgrades values stored by older file versions, and the nested value classes are immutable with
 * their own equals and hashCode.
 */
package merlin.data.egress.agents;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;
import common.data.SpeedInSmoke.Data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$PredefFunction;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.StrTagsEditor;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ProfileFunctionEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.ConstValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertyToValEditor;
import merlin.gui.value.UrnToBallEditor;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.colorscheme.ColorValEditor;
import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable.FormattedRenderer;
import thunderheadeng.gui.value.BooleanValEditor;
import thunderheadeng.gui.value.DiscreteValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;
import merlin.data.property.Function1dProp$Var;

/**
 * Holds characteristics and behaviours for a set of occupants.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {

    static final long serialVersionUID = 1L;

    /**
     * Built with a speed-fraction floor of 0.15 and offered as the predefined SFPE choice by every
     * speed-density property. It must stay above the first newFundamentalProp call: static fields
     * initialize in textual order, and a later declaration would still be null when that call
     * reads it.
     */
    private static final IFunction1d SFPE_FUNDAMENTAL_CURVE = getSFPEFundamentalCurve(0.15);

    /**
     * Shows each Boolean in an urn as a localized Yes or No through urnFormatter.
     */
    private static final Function<IUrn<Boolean>, String> YESNO_URN_FORMATTER = urnFormatter(b -> b ? Intl.intl("Yes") : Intl.intl("No"));

    /**
     * Formats a curve in the units chosen for display. It is shared by every curve property built
     * through newCurveProp and by Spacing and OccShape formatting, so it must be initialized
     * before PROP_MAXVEL.
     */
    private static final Function<ICurve, String> CURVE_FORMATTER = (d) -> d.format(MerlinUtil.getDisplayUnitSupplier());

    /**
     * Shared by the deprecated PROP_COMFORT_DIST and the default Spacing of PROP_SPACING, so both
     * start at 0.08 m.
     */
    private static final UnitDouble DEFAULT_COMFORT_DISTANCE = new UnitDouble(0.08, SI.METER);

    /**
     * Maximum length of the filter and animation-tag summaries shown in editors.
     */
    private static final int MAX_STRING_LENGTH = 30;

    /**
     * Unitless piecewise function used as both the starting value and the predefined SFPE choice
     * of the two stair speed-fraction properties.
     */
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.0, 1.0, 0.5, 0.8785714285714287, 0.541, 0.8285714285714285, 0.638, 0.7714285714285716, 0.748, 0.7142857142857143, 1.8, 0.02428571428571429);

    /**
     * Unitless function used as both the starting value and the predefined SFPE choice of the two
     * ramp speed-fraction properties.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE, 0.0, 1.0, 1.0, 1.0);

    /**
     * Parent link exposed as a property. getProperty and setProperty test for it by identity and
     * route it to getProfParent and setProfParent, so it is never stored under a key. The parent
     * is shown by its name.
     */
    public static final DisplayProp<OccProfile> PROP_PROF_PARENT
            = DisplayProps.build("PROP_PROF_PARENT", OccProfile.class, null, Intl.intl("Profile"),
                    Intl.intl("The occupant's profile."))
                    .attrMarkScenarioSupported()
                    .attrFormatValue(p -> MerlinUtil.getName(p)).attrToProp();

    /**
     * getName and setName read and write this property, so a child profile without its own name
     * reports the name it inherits from its parent.
     */
    public static final ProfileProps.UnaryProp<String> PROP_NAME
            = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.NAME",
                    String.class, "", Intl.intl("Name"), "").attrToProp();

    public static final ProfileProps.UnaryProp<String> PROP_DESC = ProfileProps.buildUnaryProp(
            ProfileProps.Group.NONE, "OccProfile.DESC", String.class, "", Intl.intl("Description"), "")
            .attrMarkScenarioSupported().attrToProp();

    /**
     * Maximum speed distribution, constant 1.19 m/s by default; its editor accepts only values
     * above zero. Each occupant draws one value, seeded from the occupant seed XOR the seed given
     * here.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MAXVEL
            = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MAXVEL", 160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)),
                    Intl.intl("Speed"), "", true)
                    .attrValEditor((u, inline) -> new VerboseCurveEditor(5, inline, 15, UnitDoubleVR.above(0.0, SIUS.unit(5), true)))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Level-terrain speed-density function, starting as the SFPE curve with floor 0.15.
     * FromLevelFundamental reads this property for the stair and ramp variants that refer to level
     * terrain.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_FUNDAMENTAL = newFundamentalProp("OccProfile.FUNDAMENTAL",
            Intl.intl("Speed-Density Profile"), Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."),
            Intl.intl("Speed-Density Profile"), getSFPEFundamentalCurve(0.15));

    /**
     * Fraction of maximum speed by stair slope; its predefined SFPE choice is the same function it
     * starts with.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP",
            Intl.intl("Speed Fraction Up"), "<html>" + Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run)."),
            Intl.intl("Stair Speed Fraction Up"), OccProfile.SFPE_STAIR_FUNCTION);

    /**
     * Created with no starting curve and converted to a property holding an IProfileFunction, so
     * the value can be a fixed function or a reference to the level-terrain function.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
            Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up stairs."), Intl.intl("Stair Speed-Density Up"), null).toProfileFunctionProp();

    public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_DOWN
            = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", Intl.intl("Speed Fraction Down"), "<html>" + Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run)."),
                    Intl.intl("Stair Speed Fraction Down"), OccProfile.SFPE_STAIR_FUNCTION);

    /**
     * Built the same way as PROP_STAIR_FUNDAMENTAL_UP, for travel down stairs.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
            Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down stairs."), Intl.intl("Stair Speed-Density Down"), null).toProfileFunctionProp();

    public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP",
            Intl.intl("Speed Fraction Up"), "<html>" + Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope."),
            Intl.intl("Ramp Speed Fraction Up"), OccProfile.SFPE_RAMP_FUNCTION);

    /**
     * Built the same way as PROP_STAIR_FUNDAMENTAL_UP, for travel up ramps.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
            Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up ramps."), Intl.intl("Ramp Speed-Density Up"), null).toProfileFunctionProp();

    public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_DOWN
            = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", Intl.intl("Speed Fraction Down"), "<html>" + Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope."),
                    Intl.intl("Ramp Speed Fraction Down"), OccProfile.SFPE_RAMP_FUNCTION);

    /**
     * Built the same way as PROP_STAIR_FUNDAMENTAL_UP, for travel down ramps.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
            Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down ramps."), Intl.intl("Ramp Speed-Density Down"), null).toProfileFunctionProp();

    /**
     * Starts from the default smoke preset and is shown through SpeedInSmokeConfig.format.
     */
    public static final ProfileProps.UnaryProp<SpeedInSmokeConfig> PROP_SPEED_IN_SMOKE = ProfileProps.buildUnaryProp(
            ProfileProps.Group.ADVANCED, "speedInSmoke", SpeedInSmokeConfig.class, new SpeedInSmokeConfig(Data.DEFAULT),
            Intl.intl("Speed in Smoke"), Intl.intl("Controls the occupant's speed in smoke when using FDS integration."))
            .attrFormatValue(SpeedInSmokeConfig::format)
            .attrValEditor((u, inline) -> new SpeedInSmokeEditor(new Comm()))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Builds a speed-density property in the advanced speed group. Density (variable type 3,
     * bounded below by zero) maps to a fraction of maximum speed limited to 0 through 1. The
     * predefined SFPE choice is always SFPE_FUNDAMENTAL_CURVE, whatever initialCurve is, so
     * properties created with a null starting curve still offer it.
     */
    private static final ProfileProps.ProfileFunction1dProp newFundamentalProp(String key, String name, String shortDescr,
            String longDescr, IFunction1d initialCurve) {

        Function1dProp$PredefFunction[] predefFuncs = new Function1dProp$PredefFunction[1];
        predefFuncs[0] = new Function1dProp$PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), SFPE_FUNDAMENTAL_CURVE);

        ProfileProps.Group dlg = ProfileProps.Group.ADVANCED_SPEED;
        Function1dProp fprop = new Function1dProp(key, dlg.displayStr,
                initialCurve, name, shortDescr, longDescr, null,
                new Function1dProp$Var(Intl.intl("Density"), 3, UnitDoubleVR.above(SIUS.newud(0.0, 3), true)),
                new Function1dProp$Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true)),
                new UnitDouble[]{SIUS.newud(0.0, 3), new UnitDouble(0.0, Unit.ONE), null, null},
                Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predefFuncs);

        return new ProfileProps.ProfileFunction1dProp(dlg, fprop);
    }

    /**
     * Builds a speed-fraction-by-slope property. Unlike newFundamentalProp, both slope and
     * fraction are only bounded below by zero, so fractions above 1 are accepted, and the
     * predefined SFPE choice is initialCurve itself.
     */
    private static final ProfileProps.ProfileFunction1dProp newSlopeProp(String key, String name, String shortDescr,
            String longDescr, IFunction1d initialCurve) {
        Function1dProp$PredefFunction[] predefFuncs = new Function1dProp$PredefFunction[1];
        predefFuncs[0] = new Function1dProp$PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), initialCurve);
        ProfileProps.Group dlg = ProfileProps.Group.ADVANCED_SPEED;
        Function1dProp fprop
                = new Function1dProp(key, dlg.displayStr, initialCurve, name, shortDescr, longDescr, null,
                        new Function1dProp$Var(Intl.intl("Slope"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)),
                        new Function1dProp$Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)),
                        new UnitDouble[]{new UnitDouble(0.0, Unit.ONE), null, new UnitDouble(0.0, Unit.ONE), null},
                        Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predefFuncs);

        return new ProfileProps.ProfileFunction1dProp(dlg, fprop);
    }

    /**
     * Builds a curve-distribution property sampled through sampleDistVal. linkOccSeedWithAnim
     * picks the seed: true uses the occupant seed, false the animation seed, as PROP_INIT_ORIENT
     * does. A sampled value becomes a distribution again by wrapping it in a ConstantCurve.
     */
    public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long defSeed,
            ICurve defCurve, String name, String description, boolean linkOccSeedWithAnim) {
        return ProfileProps.buildDistProp(group, key, defSeed, ICurve.class, UnitDouble.class, defCurve, name, description)
                .attrFormatValue(CURVE_FORMATTER)
                .attrValFromSample(u -> new ConstantCurve(u))
                .attrSampleVal(prop -> (p, dist, occSeed, animSeed) -> sampleDistVal(prop, dist, linkOccSeedWithAnim ? occSeed : animSeed));
    }

    /**
     * Same as the overload above, but it also installs a VerboseCurveEditor for the given variable
     * type. Passing -1 installs a null editor, as the shoulder width and height properties do.
     */
    public static final ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long defSeed,
            ICurve defCurve, String name, String description, boolean linkOccSeedWithAnim, int variableType) {
        return newCurveProp(group, key, defSeed, defCurve, name, description, linkOccSeedWithAnim)
                .attrValEditor(variableType != -1 ? ((u, inline) -> new VerboseCurveEditor(variableType, inline)) : null);
    }

    /**
     * Builds a discrete urn property; draws always use the occupant seed, and a sampled value
     * becomes a one-item Urn again. defUrn is raw and cast unchecked, so its items must be of the
     * given type.
     */
    public static final <T> ProfileProps.DistPropBuilder<T, IUrn<T>> newUrnProp(ProfileProps.Group group, String key, long defSeed,
            Class<T> type, IUrn defUrn, String name, String description) {
        return ProfileProps.buildDistProp(group, key, defSeed, urnType(type), type, (IUrn<T>) defUrn, name, description)
                .attrSampleVal(prop -> (p, d, occSeed, animSeed) -> sampleDistVal(prop, d, occSeed))
                .attrValFromSample(t -> new Urn(new Object[]{t}));
    }

    /**
     * Constant 1.1 s by default; editor variable type 1.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ACCEL_TIME
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.ACCEL_TIME", 3772195293760533400L, cc(1.1, SI.SECOND), Intl.intl("Acceleration Time"),
                    Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."), true, 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * One of the five components that getProperty assembles into PROP_SHAPE, together with height,
     * geometry width, vehicle shape and squeeze factor.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_DIAMETER
            = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.DIAMETER", 70367L, cc(0.4558, SI.METER),
                    Intl.intl("Shoulder Width"), Intl.intl("The occupant diameter used when performing collisions with other occupants."), true, -1)
                    .attrMarkGeometric()
                    .attrToProp();

    /**
     * Has a null default, which the formatter shows as an empty string; also a PROP_SHAPE
     * component.
     */
    public static final ProfileProps.UnaryProp<UnitDouble> PROP_GEOM_DIAMETER
            = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.GEOM_DIAMETER", UnitDouble.class, null,
                    Intl.intl("Geometry Shoulder Width"), Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."))
                    .attrMarkGeometric()
                    .attrFormatValue(ud -> ud == null ? "" : guiUtil.format(ud, 6))
                    .attrToProp();

    /**
     * Curve form of the squeeze factor; PROP_SHAPE and its setter use
     * PROP_MIN_SQUEEZE_FACTOR_CONST instead.
     */
    @Deprecated
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MIN_SQUEEZE_FACTOR
            = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L, cc(0.7, Unit.ONE), Intl.intl("Reduction Factor"),
                    "", true, -1)
                    .attrToProp();

    /**
     * Constant squeeze factor, 0.7 by default; the fifth component of PROP_SHAPE.
     */
    public static final ProfileProps.UnaryProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST
            = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR_CONST", Double.class, 0.7, Intl.intl("Reduction Factor"),
                    Intl.intl("The fraction by which an occupant can reduce their radius to move past others.")).attrToProp();

    /**
     * Point3f is mutable, so values go through attrCloneValue, which clones them. The default is a
     * blue-leaning color.
     */
    public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR
            = ProfileProps.buildUnaryProp(ProfileProps.Group.APPEARANCE, "OccProfile.COLOR", Point3f.class, new Point3f(0.4f, 0.4f, 1.0f),
                    Intl.intl("Color"), Intl.intl("The color of the occupant."))
                    .attrCloneValue(v -> (Point3f) v.clone())
                    .attrValEditor((u, inline) -> ColorValEditor.t3f(Point3f.class))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Urn of 3D models that defaults to the list from getDefaultAvatars and is summarized by
     * formatAvatars.
     */
    public static final ProfileProps.DistProp<IAvatar, IUrn<IAvatar>> PROP_OCCMODEL
            = newUrnProp(ProfileProps.Group.APPEARANCE, "OccProfile.OCCMODEL", 59846346733L, IAvatar.class, new Urn(getDefaultAvatars()),
                    Intl.intl("3D Model"), Intl.intl("The 3D model used to represent the occupant in Results."))
                    .attrFormatValue(OccProfile::formatAvatars)
                    .attrValEditor((u, inline) -> new PropertyToValEditor<>(urnType(IAvatar.class), new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT)))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    private static String formatAvatars(IUrn<IAvatar> urn) {
        Iterator<IAvatar> iter = urn.stream().iterator();
        if (!iter.hasNext()) {
            return Intl.intl("<none>");
        }
        IAvatar a = iter.next();
        if (iter.hasNext()) {
            return Intl.intl("<multiple>");
        } else {
            return a == null ? IAvatar.HIDDEN_NAME : a.getName();
        }
    }

    /**
     * Urn of integer priorities, 0 by default; the editor field is bounded below by zero.
     */
    public static final ProfileProps.DistProp<Integer, IUrn<Integer>> PROP_PRIORITY_LEVEL 
            = newUrnProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.PRIORITY_LEVEL", 691837209914168L, Integer.class, 
                    new Urn(new Integer[] {0}), Intl.intl("Priority Level"), 
                    Intl.intl("The priority of the occupant.  Higher values indicate higher priority."))
                    .attrFormatValue(urnFormatter(i -> Integer.toString(i)))
                    .attrValEditor((u, inline) -> new UrnToBallEditor<>(new ValueFieldEditor<>(Integer.class, MerlinValueFields.intFld(IntVR.above(0, true)))))
                    .attrMarkScenarioSupported()
                    .attrToProp();
    
    /**
     * Constant 1 s by default; drawn per occupant with the occupant seed.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_PERSIST_TIME
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.PERSIST_TIME",
                    4501553410181778L, cc(1, SI.SECOND), Intl.intl("Persist Time"),
                    Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."), 
                    true, 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Constant 1.5 s by default.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COLLISION_RESPONSE_TIME
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.COLLISION_RESPONSE_TIME",
                    2872109906997839L, cc(1.5, SI.SECOND), Intl.intl("Collision Response Time"),
                    Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."),
                    true, 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * For files before VER_0104, readObject moves a local value of this property into
     * PROP_SPACING.
     */
    @Deprecated
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COMFORT_DIST
            = newCurveProp(ProfileProps.Group.NONE, "OccProfile.COMFORT_DIST", 29593671191177727L,
                    new ConstantCurve(DEFAULT_COMFORT_DISTANCE), Intl.intl("Comfort Distance"),
                    "", true, -1).attrToProp();

    /**
     * Sampling calls Spacing.getValue with this property's seed and the occupant seed. That keeps
     * the spacing type and turns the value into a constant, and since the sample is itself a
     * Spacing, valFromSample returns it unchanged.
     */
    public static final ProfileProps.DistProp<Spacing, Spacing> PROP_SPACING
            = ProfileProps.buildDistProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SPACING",
                    685236812626031156L, Spacing.class, Spacing.class,
                    new Spacing(SpacingType.COMFORT_DIST, new ConstantCurve(DEFAULT_COMFORT_DISTANCE)),
                    Intl.intl("Personal Distance"),
                    Intl.intl("Controls the spacing of occupants when queueing or traveling with restricted speed."))
                    .attrValEditor((u, inline) -> new PersonalDistanceEditor(new Comm()))
                    .attrMarkScenarioSupported()
                    .attrValFromSample(s -> s)
                    .attrSampleVal(prop -> (p, spacing, s1, s2) -> spacing.getValue(p, prop.seed, s1))
                    .attrToProp();

    /**
     * 0 m by default; the occupants it applies to come from PROP_SOCIAL_DIST_FILTER.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SOCIAL_DIST
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST", 756474136765175587L,
                    new ConstantCurve(new UnitDouble(0.0, SI.METER)),
                    Intl.intl("Social Distance"), Intl.intl("The preferred distance to other occupants outside the occupant's movement group\n"
                            + "and whom are accepted by <b>Social Distance Occupants</b>."),
                    true).attrValEditor((u, inline) -> new VerboseCurveEditor(0, inline, 15))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Returns ObjsFilter.class typed as ObjsFilter<T>; dummy only fixes T for the compiler and is
     * never read.
     */
    public static <T> Class<ObjsFilter<T>> filterType(Class<T> dummy) {
        return theUtil.makeGeneric(ObjsFilter.class, (ObjsFilter<T>) null);
    }

    /**
     * Tag filter that rejects every tag by default. For files before VER_0165, readObject sets it
     * from the stored social distance.
     */
    public static final ProfileProps.UnaryProp<ObjsFilter<Tag>> PROP_SOCIAL_DIST_FILTER
            = ProfileProps.buildUnaryProp(
                    ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST_FILTER",
                    filterType(Tag.class), ObjsFilter.rejectAll(Tag.class), Intl.intl("Social Distance Occupants"),
                    Intl.intl("Defines which occupants are considered for social distancing. Social distance will only be kept\n"
                            + "from occupants with the specified tags.")
            ).attrValEditor((u, inline) -> {
                // Each call of the supplier builds a fresh tag filter editor. Inline editing uses
                // it directly; otherwise it opens inside an HTML popup whose summary is the filter
                // text cut to MAX_STRING_LENGTH.
                Supplier<IValEditor<ObjsFilter<Tag>>> tagFilter = ()
                        -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class, new TagsEditor(true)));
                return inline ? tagFilter.get() : new PopupValEditor<>(PopupValEditor.Mode.HTML, filterType(Tag.class), Intl.intl("Distance from Occupants with Tags"),
                        tagFilter, filt -> filt.format(MAX_STRING_LENGTH));
            }).attrDependency(prop -> ObjsFilter.newDepCallback(prop, Tag.class))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Unitless fraction, 0.1 by default, with editor variable type 11.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SLOW_FACTOR
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.SLOW_FACTOR", 41361678648555699L,
                    cc(0.1), Intl.intl("Slow Factor"), Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
                            + "allowing the occupant to consider more travel directions."),
                    true, 11)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Constant 1.8288 m by default; a PROP_SHAPE component with no editor of its own (variable
     * type -1).
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_HEIGHT
            = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.HEIGHT", 4823856332702527L,
                    cc(1.8288, SI.METER), Intl.intl("Height"), Intl.intl("The height used when performing collisions with other occupants."), true, -1)
                    .attrMarkGeometric()
                    .attrToProp();

    /**
     * Constant 15 cm by default.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_BOUNDARY_LAYER
            = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.BOUNDARY_LAYER", 265469670362069667L,
                    cc(15.0, SI.CENTI(SI.METER)), Intl.intl("Wall Boundary Layer"),
                    Intl.intl("The distance the occupant tries to maintain with walls."), true, 0)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Returns IUrn.class typed as IUrn<T>; dummy only fixes T and is never read.
     */
    public static <T> Class<IUrn<T>> urnType(Class<T> dummy) {
        return theUtil.makeGeneric(IUrn.class, (IUrn<T>) null);
    }

    /**
     * The group and the flag passed to attrMarkScenarioSupported depend on MerlinApp.isFP();
     * outside it, the property sits in group NONE. readObject wraps a plain Boolean stored under
     * this key into an urn.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_ASSIST
            = newUrnProp(MerlinApp.isFP() ? ProfileProps.Group.MOVEMENT : ProfileProps.Group.NONE, "OccProfile.ASSIST", 9435912272635L, Boolean.class,
                    new Urn(new Boolean[]{false}), Intl.intl("Requires Assistance to Move"),
                    Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."))
                    .attrFormatValue(YESNO_URN_FORMATTER)
                    .attrValEditor((u, inline) -> new UrnToBallEditor<>(new BooleanValEditor()))
                    .attrMarkScenarioSupported(MerlinApp.isFP())
                    .attrToProp();

    /**
     * A plain Boolean stored under this key is wrapped into an urn by readObject. For files before
     * VER_0124, a local value is folded into PROP_RESTRICTED_COMPONENTS.
     */
    @Deprecated
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_CAN_USE_STAIRS
            = newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.CAN_USE_STAIRS", 339744713286479L, Boolean.class,
                    new Urn(new Boolean[]{true}), Intl.intl("Use Stairs"), "")
                    .attrMarkGeometric()
                    .attrToProp();

    /**
     * True by default, and the formatter shows No for true and Yes for false, the reverse of
     * YESNO_URN_FORMATTER. That matches the "Ignore" wording of the label.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS
            = newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, Boolean.class, new Urn(new Boolean[]{true}),
                    Intl.intl("Ignore One-way Door Restrictions"),
                    Intl.intl("Controls whether occupants observe directionality of one-way doors,\nstairs, and ramps. If they ignore it, they will go through in either \ndirection; if not, they will go only in the required direction."))
                    .attrFormatValue(urnFormatter(b -> b ? Intl.intl("No") : Intl.intl("Yes")))
                    .attrValEditor((u, inline) -> new UrnToBallEditor<>(new BooleanValEditor(true)))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * For files before VER_0140, readObject turns the dominant value into a local
     * PROP_ESCALATOR_PREF.
     */
    @Deprecated
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_WALK_ON_ESCALATORS
            = newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, Boolean.class,
                    new Urn(new Boolean[]{false}), Intl.intl("Walk on Escalators"), "")
                    .attrToProp();

    /**
     * Urn of escalator preferences defaulting to STAND_ANYWHERE; each choice is shown by its name
     * with its description as detail.
     */
    public static final ProfileProps.DistProp<EscalatorPreference, IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF
            = newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.ESCALATOR_PREF",
                    -6968375068520378298L, EscalatorPreference.class, new Urn(new EscalatorPreference[]{EscalatorPreference.STAND_ANYWHERE}),
                    Intl.intl("Escalator Preference"), Intl.intl("Controls how occupants use escalators and moving walkways."))
                    .attrFormatValue(urnFormatter(p -> p.name))
                    .attrValEditor((u, inline) -> new UrnToBallEditor<>(new DiscreteValEditor<>(
                            EscalatorPreference.class, p -> new Pair<>(p.name, p.desc), EscalatorPreference.values())))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Unitless cost multiplier, 1.0 by default, for queueing at doors in the current room.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1.0),
                    Intl.intl("Current Room Queue Time"), Intl.intl("This value affects the cost of waiting in a queue at a door in the\noccupant's current room.  Higher values increase a door's cost in\nthis category."),
                    true, 11)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Unitless cost multiplier, 1.0 by default, for travel to doors in the current room.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1.0),
                    Intl.intl("Current Room Travel Time"), Intl.intl("This value affects the cost of traveling to a door in the occupant's\ncurrent room.  Higher values increase a door's cost in this category."),
                    true, 11)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Unitless cost multiplier, 1.0 by default, for travel beyond a door of the current room.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_TAIL_TIME_FACTOR
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1.0),
                    Intl.intl("Global Travel Time"), Intl.intl("This value affects the cost of traveling from a door in the occupant's\ncurrent room to an exit or the occupant's next goal. Higher values increase\na door's cost in this category."),
                    true, 11)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Percentage, 35 % by default. Files before VER_0028 stored a unitless value, which readObject
     * converts.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURR_DOOR_PREF
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35, NonSI.PERCENT),
                    Intl.intl("Current Door Preference"), Intl.intl("This value is used to help occupants stick to their currently chosen\ndoors, preventing excessive switching.  A value of 100 % will cause\noccupants to never switch doors, and a value of 0 % will allow occupants\nto freely change their selected doors."),
                    true, 10)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Constant 35 m by default, with editor variable type 0.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURRENT_ROOM_DIST_PENALTY
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.DIST_TRAVELLED_DOUBLE_DIST",
                    18843351117539L, cc(35, SI.METER), Intl.intl("Current Room Distance Penalty"),
                    Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\nThis value is used as a simple way to model fatigue.  The further an occupant\ntravels in a room, the more the occupant prefers shorter distances over shorter\ntimes.<br>More precisely, every time the occupant travels this distance in the current\nroom, the overall travel time cost will have doubled."),
                    true, 0)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Off by default and shown as Yes or No.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT
            = newUrnProp(ProfileProps.Group.OUTPUT, "OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, Boolean.class,
                    new Urn(new Boolean[]{false}),
                    Intl.intl("Output Detailed Data"),
                    Intl.intl("Whether to enabled printing to a detailed occupant CSV file.\nWARNING: Enabling CSV output for many occupants may use significant computing\nresources and/or disk space during simulation."))
                    .attrFormatValue(YESNO_URN_FORMATTER)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * NONE by default, which OccShape reads as a cylinder body. A weak dependency keeps track of
     * the referenced VehicleShape.
     */
    public static final ProfileProps.UnaryProp<VehicleShape> PROP_VEHICLE_SHAPE
            = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.VEHICLE_SHAPE", VehicleShape.class, VehicleShape.NONE,
                    Intl.intl("Vehicle Shape"), Intl.intl("Shape of the vehicle occupant."))
                    .attrMarkGeometric()
                    .attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, VehicleShape.class, Predicates.alwaysTrue()))
                    .attrToProp();

    /**
     * Composite property with no stored value of its own. getProperty assembles it from five
     * component properties, setProperty splits it back, and the static block marks it as a
     * wrapper. Its default repeats the component defaults: 0.4558 m width, 1.8288 m height, 0.7
     * squeeze. Sampling delegates to OccShape.toOccValue.
     */
    public static final ProfileProps.DistProp<OccShape, OccShape> PROP_SHAPE
            = ProfileProps.buildDistProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.SHAPE", 0L, OccShape.class, OccShape.class,
                    new OccShape(VehicleShape.NONE, cc(0.4558, SI.METER), null, cc(1.8288, SI.METER), 0.7),
                    Intl.intl("Shape"), Intl.intl("Specifies the shape and size of the occupant."))
                    .attrMarkGeometric()
                    .attrValEditor((u, inline) -> new ShapeEditor(u, 15))
                    .attrGetErrors((u, o, shape, p) -> shape.getErrors(u, o, p))
                    .attrDependency(prop -> OccShape.newVehicleDepCallback(prop))
                    .attrValFromSample(s -> s)
                    .attrSampleVal(prop -> (u, shape, s1, s2) -> shape.toOccValue(u, s1, s2))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Role type taken from the legacy data package; no other code here reads it.
     */
    @Deprecated
    public static final ProfileProps.UnaryProp<AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE
            = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.ASSISTED_EVAC_ROLE", AssistedEvacRole.class, AssistedEvacRole.NONE,
                    Intl.intl("Assisted Evacuation Role"), "")
                    .attrMarkGeometric()
                    .attrToProp();

    /**
     * Urn of Booleans, false by default, shown as Yes or No.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE
            = newUrnProp(ProfileProps.Group.MOVEMENT, "OccProfile.REQUIRES_ASSISTANCE", 281103528794162L, Boolean.class, new Urn(new Boolean[]{false}),
                    Intl.intl("Requires Assistance to Move"), Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."))
                    .attrMarkGeometric()
                    .attrFormatValue(YESNO_URN_FORMATTER)
                    .attrValEditor((u, inline) -> new UrnToBallEditor<>(new BooleanValEditor()))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Direction from which PROP_INIT_ORIENT angles are measured.
     */
    public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;
    /**
     * Drawn uniformly between 0 and 2π radians. linkOccSeedWithAnim is false, so the draw uses the
     * animation seed instead of the occupant seed.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_INIT_ORIENT
            = newCurveProp(ProfileProps.Group.NONE, "OccProfile.INIT_ORIENT", 0L,
                    new UniformCurve(new UnitDouble(0.0, SI.RADIAN), new UnitDouble(Math.PI * 2, SI.RADIAN)),
                    Intl.intl("Initial Orientation"), Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"), false)
                    .attrValEditor((u, inline) -> new VerboseCurveEditor(7, inline, UnitDoubleVR.unbounded()))
                    .attrMarkGeometric()
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Defined by its own property class. For files before VER_0124, readObject builds it from the
     * stairs setting and, for root profiles, an elevator setting.
     */
    public static final ProfileProps.UnaryProp<OccProfile$CompRestrictions> PROP_RESTRICTED_COMPONENTS
            = new OccProfile$CompRestrictionsProp();

    /**
     * Constant 0 s by default.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ELEVATOR_WAIT_TIME
            = newCurveProp(ProfileProps.Group.DOOR_CHOICE, "OccProfile.ELEVATOR_WAIT_TIME", 0L, cc(0.0, SI.SECOND),
                    Intl.intl("Elevator Wait Time"),
                    Intl.intl("This value determines for how long occupants wait for an elevator even if there\n"
                            + "is a faster alternative."),
                    true, 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Boolean in group NONE, false by default.
     */
    public static final ProfileProps.UnaryProp<Boolean> PROP_NO_CHANGE
            = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.NO_CHANGE",
                    Boolean.class, false, Intl.intl("No Change"), "").attrToProp();

    /**
     * Constant 1 % by default; the editor limits values to 0 through 100 %.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK
            = newCurveProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_SUSCEPTIBILITY", 574529506091934536L,
                    cc(1.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Seeking)"),
                    Intl.intl("Defines how susceptible an occupant is to trigger objects when seeking. This\n"
                            + "value is multiplied by a trigger's influence to determine the probability\n"
                            + "that an occupant will be influenced by a trigger."),
                    true)
                    .attrValEditor((u, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Uses the same seed as PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, so one occupant draws both values
     * from identically seeded generators. The default differs: 5 %.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE
            = newCurveProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 574529506091934536L,
                    cc(5.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Waiting)"),
                    Intl.intl("Defines how susceptible an occupant is to trigger objects when waiting. This\n"
                            + "value is multiplied by a trigger's influence to determine the probability\n"
                            + "that an occupant will be influenced by a trigger."),
                    true)
                    .attrValEditor((u, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Accepts every trigger by default.
     */
    public static final ProfileProps.UnaryProp<ObjsFilter<Attractor>> PROP_ATTRACTOR_RESTRICTIONS
            = ProfileProps.buildUnaryProp(ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_RESTRICTIONS",
                    filterType(Attractor.class), ObjsFilter.acceptAll(Attractor.class), Intl.intl("Trigger Restrictions"),
                    Intl.intl("Defines which triggers can influence the occupant."))
                    .attrValEditor((u, inline) -> new ObjsFilterEditor<>(new AttractorsFilterEditorComponents(u, false)))
                    .attrDependency(prop -> ObjsFilter.newDepCallback(prop, Attractor.class))
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Reuses MerlinData.TAGS, which the static block collects like any other public static profile
     * property of this class.
     */
    public static final ProfileProps.UnaryProp<Set<Tag>> PROP_TAGS = MerlinData.TAGS;

    /**
     * Built with idle false, so its editors leave out the idle-only animation presets.
     */
    public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_MOVING
            = newAnimTagsProp("OccProfile.MOVE_ANIMS", 1252506382136L, false, Intl.intl("Move Animations"),
                    Intl.intl("Defines which animations to use when the occupants are moving."));

    /**
     * Built with idle true, so its editors offer every animation preset.
     */
    public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_IDLE
            = newAnimTagsProp("OccProfile.IDLE_ANIMS", 113466752117554L, true, Intl.intl("Idle Animations"),
                    Intl.intl("Defines which animations to use when the occupants are idle."));

    /**
     * Every property of this class, filled by the static block.
     */
    public static final PropertyDefs<OccProfile> ALL_PROPS;

    /**
     * When remove shrinks a HashMap d_data below this many entries, the map is replaced by a
     * ListMap.
     */
    private static final int CROSSOVER_SIZE = 5;

    /**
     * getProperty consults the parent when a key is not stored locally; null for a root profile.
     * Several readObject upgrades treat root and child profiles differently.
     */
    private OccProfile d_parent;
    /**
     * Local values by property key. Only keys present here count as defined locally, even when the
     * stored value equals the default or is null.
     */
    private Map<Object, Object> d_data;

    static {
        // The static block must stay below every public static property field: static initializers
        // run in textual order, so a property declared below it would still be null when collected
        // here.
        List<IProfileProp<?, ?>> f
                = theUtil.getAllDeclaredPublicStaticMembers(OccProfile.class, theUtil.makeGeneric(IProfileProp.class, (IProfileProp<?, ?>) null));

        ALL_PROPS
                = new PropertyDefs<>(OccProfile.class, List.of(), f);

        // PROP_SHAPE is a wrapper because its value lives in the five component properties.
        ALL_PROPS.markWrapperProps(PROP_SHAPE);

        // Registers with ALL_PROPS every dependency that each property reports through
        // streamDependencies.
        f.stream().forEach(
                p -> p.streamDependencies().forEach(dep -> ALL_PROPS.registerDependency((Prop) p.asProp(), dep))
        );
    }

    /**
     * Seeds a fresh Random with occ XOR the property seed and draws one value. The same occupant
     * seed always gives the same value for a property, and different property seeds keep the draws
     * apart; for example, occupant seed 5 and property seed 3 give seed 6.
     */
    private static <T, DT extends IDistributedVal<T>> T sampleDistVal(IProfilePropDist<T, DT> prop, DT def,
            long occ) {
        long s = occ ^ prop.getSeed();
        return def.getValue(new Random(s));
    }

    /**
     * Builds an animation tags property: an urn of tag sets defaulting to the DEFAULT_UPRIGHT
     * preset. It installs two editors through getAnimEditor: one for the whole distribution, with
     * presets compared by dist, and one for a single sampled tag set, compared by tags.
     */
    private static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> newAnimTagsProp(String key, long defVal,
            boolean idle, String name, String desc) {
        Function<IUrn<Set<String>>, String> urnFormatter = u -> formatAnimTags(u, MAX_STRING_LENGTH);
        return newUrnProp(ProfileProps.Group.ANIMATION, key, defVal, theUtil.makeGeneric(Set.class, (Set<String>) null),
                PredefAnimTags.DEFAULT_UPRIGHT.dist, name, desc)
                .attrFormatValue(urnFormatter)
                .attrMarkScenarioSupported()
                .attrValEditor((u, inline) -> getAnimEditor(theUtil.makeGeneric(IUrn.class, (IUrn<Set<String>>) null), inline, idle,
                        p -> new ConstValEditor(IUrn.class, p.dist), p -> p.dist,
                        () -> new UrnValEditor(Set.class, Intl.intl("Animation Tags"),
                                Intl.intl("NOTE: Each cell in the Animation Tags column specifies a list of tags "
                                        + "used to find corresponding animations. An animation must contain all the "
                                        + "tags in that cell in order for a match to be made."), 100, new TagsTableCellEditor(),
                                new FormattedRenderer((Set<String> s) -> StringTagsUtil.format(s))),
                        urnFormatter))
                .attrSampledValEditor((u, inline) -> getAnimEditor(theUtil.makeGeneric(Set.class, (Set<String>) null), inline, idle,
                        p -> new ConstValEditor(Set.class, p.tags), p -> p.tags,
                        () -> {
                            StrTagsField f = new StrTagsField(true, Collections.emptySet());
                            // The custom editor for a single sampled set does not accept an empty
                            // tag set.
                            f.setEmptyAllowed(false);
                            return new StrTagsEditor(f);
                        }, OccProfile::formatAnimTags))
                .attrToProp();
    }

    /**
     * Builds a chooser with a <custom> entry first, then one entry for each allowed preset. The
     * custom entry matches any value equal to none of the allowed presets. Each preset entry
     * matches its own value by equality, and choosing it replaces the current value with the
     * preset's. Inline use returns the chooser directly; otherwise the chooser is built lazily
     * inside an HTML popup summarized by formatter.
     */
    private static <T> IValEditor<T> getAnimEditor(Class<T> type, boolean inline, boolean idle,
            Function<PredefAnimTags, IValEditor<T>> valEditor, Function<PredefAnimTags, T> valGetter,
            Supplier<IValEditor<T>> customCreator, Function<T, String> formatter) {
        Function<Boolean, IValEditor<T>> factory = (popup) -> {
            List<MultiValEditor.Entry<T, ? extends T>> entries = new ArrayList<>();

            // idle editors offer every predefined set; move editors skip the idle-only ones
            Predicate<PredefAnimTags> f = idle ? Filters.acceptAll() : t -> !t.idleOnly;

            entries.add(new MultiValEditor.Entry<>(Intl.intl("<custom>"), Intl.intl("Uses custom animations."),
                    customCreator.get(),
                    o -> Stream.of(PredefAnimTags.values()).filter(f).noneMatch(p -> Objects.equals(o, valGetter.apply(p))),
                    () -> true, o -> o));

            Stream.of(PredefAnimTags.values()).filter(f).forEach(p -> {
                T animGroup = valGetter.apply(p);
                entries.add(new MultiValEditor.Entry<>(p.name, idle ? p.idleDescription : p.moveDescription,
                        valEditor.apply(p), o -> Objects.equals(o, animGroup), () -> true, o -> animGroup));
            });

            return new MultiValEditor(IDistributedVal.class, entries, popup);
        };

        if (inline) {
            return factory.apply(false);
        } else {
            return new PopupValEditor<>(PopupValEditor.Mode.HTML, type, Intl.intl("Animation Tags"), () -> factory.apply(true), formatter);
        }
    }

    /**
     * Shows a preset's label when the urn equals a preset distribution; otherwise shows the urn
     * text cut to maxLength.
     */
    private static String formatAnimTags(IUrn<Set<String>> u, int maxLength) {
        for (PredefAnimTags p : PredefAnimTags.values()) {
            if (u.equals(p.dist)) {
                return p.getNameLabel();
            }
        }
        return theUtil.truncate(u.toString(), maxLength);
    }

    /**
     * Same preset lookup for one sampled tag set, but the fallback text is not truncated.
     */
    private static String formatAnimTags(Set<String> s) {
        for (PredefAnimTags p : PredefAnimTags.values()) {
            if (s.equals(p.tags)) {
                return p.getNameLabel();
            }
        }
        return s.toString();
    }

    /**
     * Unitless constant curve.
     */
    private static final ConstantCurve cc(double d) {
        return cc(d, Unit.ONE);
    }

    private static final ConstantCurve cc(double d, Unit un) {
        return new ConstantCurve(new UnitDouble(d, un));
    }

    /**
     * Creates a root profile, with no parent.
     */
    public OccProfile() {
        this(null);
    }

    /**
     * Creates a profile with parent.
     *
     * @param p parent profile
     */
    public OccProfile(OccProfile p) {
        d_parent = p;
        // New profiles start with a ListMap.
        d_data = new ListMap<>();
    }

    @Override
    public OccProfile clone() {
        OccProfile p = (OccProfile) super.clone();
        // Copies the data map and keeps its kind, so setProperty or remove on either profile
        // leaves the other's map alone. The stored values themselves are shared, and d_parent is
        // not touched here.
        p.d_data = d_data instanceof HashMap ? new HashMap<>(d_data) : new ListMap<>(d_data);
        return p;
    }

    @Override
    public Object getRestoreObj() {
        // The clone owns its own map, so later edits to this profile do not reach the snapshot.
        return clone();
    }

    @Override
    public void restoreFrom(Object o) {
        // Objects of any other type are ignored and no event fires.
        if (!(o instanceof OccProfile)) {
            return;
        }
        OccProfile p = (OccProfile) o;
        // Takes the snapshot's map itself, not a copy, then fires one change event even if nothing
        // differs.
        d_data = p.d_data;
        d_parent = p.d_parent;
        changedEvt();
    }

    /**
     * Sets the profile's parent, firing a change event if it differs from the current one.
     *
     * @param p the new parent to set.
     */
    public void setProfParent(OccProfile p) {
        // Compared by identity, so setting the same parent again fires nothing.
        if (d_parent != p) {
            d_parent = p;
            changedEvt();
        }
    }

    /**
     * Get the parent OccProfile.
     *
     * @return parent OccProfile
     */
    public OccProfile getProfParent() {
        return d_parent;
    }

    /**
     * Removes each local value equal to its property's default, with one change event per removal
     * from remove. Afterwards those properties fall back to the parent chain or the default.
     */
    private void clearDefaults() {
        streamProfileProps().filter(prop -> d_data.containsKey(prop.getKey()) && Objects.equals(d_data.get(prop.getKey()), prop.asProp().defVal))
                .forEach(prop -> remove(prop.asProp()));
    }

    /**
     * Keeps the IProfileProp entries of ALL_PROPS in ALL_PROPS order; PropHasher and
     * surrogateHashCode depend on that order.
     */
    public static Stream<IProfileProp<?, ?>> streamProfileProps() {
        return ALL_PROPS.stream().filter(p -> p instanceof IProfileProp)
                .map(p -> (IProfileProp<?, ?>) p);
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // The upgrades below run in this order after the fields are read, and later steps see the
        // results of earlier ones.
        is.defaultReadObject();

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0028)) {
            // Only a local constant curve is converted: a stored value x becomes (1 - x) × 100 %,
            // so 0.65 becomes 35 %, the current default.
            if (isDefinedLocally(PROP_CURR_DOOR_PREF) && (ICurve) getProperty(PROP_CURR_DOOR_PREF) instanceof ConstantCurve) {
                double old = ((ConstantCurve) (ICurve) getProperty(PROP_CURR_DOOR_PREF)).getMax().getValue(Unit.ONE);
                ConstantCurve c = new ConstantCurve(new UnitDouble((1.0 - old) * 100.0, NonSI.PERCENT));
                // Child profiles keep the converted value even if it matches the default. Root
                // profiles store it only when it differs from the default.
                if (d_parent != null) {
                    // setIfNotDefault would delete a child's value that equals the default,
                    // letting the parent's value show through instead, so children always store
                    // the converted value.
                    setProperty(PROP_CURR_DOOR_PREF, c);
                } else {
                    setIfNotDefault(PROP_CURR_DOOR_PREF, c);
                }
            }
        }
        if (d_parent == null && MerlinOIS.isPrior(is, MerlinIO$Version.VER_0107)) {
            // Root profiles from before VER_0107 drop locally stored defaults, so only the
            // differences from the defaults stay local.
            clearDefaults();
        }

        // Runs for every file version: a plain Boolean stored under the stairs or assistance key
        // becomes an InfiniteUrn holding that one value, the urn type these properties now use.
        for (Object tempKey : new Object[]{PROP_CAN_USE_STAIRS.key, PROP_ASSIST.key}) {
            Object temp = d_data.get(tempKey);
            if (temp instanceof Boolean) {
                boolean b = (Boolean) temp;
                IUrn<Boolean> replacement = new InfiniteUrn(new Boolean[]{b});
                d_data.put(tempKey, replacement);
            }
        }

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
            // Before VER_0104 the comfort distance was its own property. It is removed and becomes
            // the value of a COMFORT_DIST Spacing, stored by the same root and child rule as
            // above.
            ICurve old = remove(PROP_COMFORT_DIST);
            Spacing spacing = new Spacing(SpacingType.COMFORT_DIST, old);
            if (d_parent != null) {
                setProperty(PROP_SPACING, spacing);
            } else {
                setIfNotDefault(PROP_SPACING, spacing);
            }
        }

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0116)) {
            // Before VER_0116 the model urn held avatar ids as strings, and they are converted to
            // avatar objects. When nothing is stored, the conversion returns null and the map is
            // left alone.
            IUrn<IAvatar> occ = legacyConvertAvatars((IUrn<String>) d_data.get(PROP_OCCMODEL.key));
            if (occ != null) {
                d_data.put(PROP_OCCMODEL.key, occ);
            }
        }

        // Root profiles from before VER_0109 with no local model get the twelve-model default of
        // that time, not the fourteen-model default from getDefaultAvatars.
        if (d_parent == null && MerlinOIS.isPrior(is, MerlinIO$Version.VER_0109) && !isDefinedLocally(PROP_OCCMODEL)) {
            // avatar set used as the default by files prior to VER_0109
            Collection<IAvatar> selValues = Arrays.asList(
                    bea("BMan0001"),
                    bea("BMan0002"),
                    bea("BMan0003"),
                    bea("BWom0001"),
                    bea("BWom0002"),
                    bea("CMan0001"),
                    bea("CMan0002"),
                    bea("CMan0003"),
                    bea("CMan0012"),
                    bea("CWom0001"),
                    bea("CWom0018"),
                    bea("CWom0019")
            );
            setProperty(PROP_OCCMODEL, new Urn(selValues));
        }

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0124)) {
            // Reads the effective restrictions, inherited or default, as the base to modify.
            OccProfile$CompRestrictions res = getProperty(PROP_RESTRICTED_COMPONENTS);
            boolean set = false;
            if (isDefinedLocally(PROP_CAN_USE_STAIRS)) {
                set = true;
                // The dominant urn value decides. False stores stair info (false, NONE). True with
                // the current mode NONE stores (true, ALL) and drops EgressStair objects from the
                // listed components.
                boolean canUseStairs = UrnUtil.getDominant(getProperty(OccProfile.PROP_CAN_USE_STAIRS));
                if (!canUseStairs) {
                    res = res.modifyTypeInfo(OccProfile$CompRestrictions$Type.STAIR,
                            new OccProfile$CompRestrictions$CompRestrictionsInfo(false, OccProfile$CompRestrictions$Mode.NONE));
                } else if (res.stairInfo.mode == OccProfile$CompRestrictions$Mode.NONE) {
                    // allow all stairs and drop stair objects from the restricted list
                    res = res.modifyTypeInfo(OccProfile$CompRestrictions$Type.STAIR,
                            new OccProfile$CompRestrictions$CompRestrictionsInfo(true, OccProfile$CompRestrictions$Mode.ALL));
                    Set<IMerlinObj> objs = new HashSet<>(res.comps);
                    objs.removeIf(o -> o instanceof EgressStair);
                    res = res.modifyObjs(objs);
                }
            }
            if (getProfParent() == null) {
                // root profiles get elevators disabled
                set = true;
                // Every root profile from those files gets elevator info (false, FROM_BEHAVIOR),
                // whatever its stairs setting.
                res = res.modifyTypeInfo(OccProfile$CompRestrictions$Type.ELEVATOR,
                        new OccProfile$CompRestrictions$CompRestrictionsInfo(false, OccProfile$CompRestrictions$Mode.FROM_BEHAVIOR));
            }
            // Writes only when a branch above changed something, so a child without a local stairs
            // value keeps inheriting the restrictions.
            if (set) {
                setProperty(PROP_RESTRICTED_COMPONENTS, res);
            }
        }

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0140)) {
            // Uses the dominant value, inherited or default included, and stores the result
            // locally on every profile, children too: true gives WALK, false gives STAND_ANYWHERE.
            boolean onEsc = UrnUtil.getDominant(getProperty(PROP_WALK_ON_ESCALATORS));
            setProperty(PROP_ESCALATOR_PREF,
                    (onEsc
                    ? new Urn(new Object[]{EscalatorPreference.WALK})
                    : new Urn(new Object[]{EscalatorPreference.STAND_ANYWHERE}))
            );
        }

        if (MerlinOIS.isPrior(is, MerlinIO$Version.VER_0165) && d_parent == null) {
            ICurve dist = getProperty(PROP_SOCIAL_DIST);
            // Root profiles only. A disabled curve, or the default instance itself (compared by
            // identity), gets a filter of mode NONE and the default distance. Any other distance
            // is kept and gets a filter of mode ALL.
            if (dist instanceof DisabledCurve || dist == PROP_SOCIAL_DIST.defVal) {
                setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
                setProperty(PROP_SOCIAL_DIST, PROP_SOCIAL_DIST.defVal);
            } else {
                setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
            }
        }
    }

    /**
     * A plain Urn contributes its unique ids in the order getUnique fills them. Any other urn
     * keeps its weights, moved onto avatars. Null gives null, which readObject treats as nothing
     * to convert.
     */
    public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> urn) {
        if (urn instanceof Urn) {
            List<String> ids = new ArrayList<>();
            urn.getUnique(ids);
            List<IAvatar> avs = new ArrayList<>(ids.size());
            for (String id : ids) {
                avs.add(bea(id));
            }
            return new Urn<>(avs);
        } else if (urn != null) {
            Map<String, Double> w1 = urn.getWeights();
            Map<IAvatar, Double> w2 = new HashMap<>(w1.size());
            for (Map.Entry<String, Double> e : w1.entrySet()) {
                w2.put(bea(e.getKey()), e.getValue());
            }
            return UrnUtil.newUrn(w2);
        } else {
            return null;
        }
    }

    @Override
    public PropertyDefs<OccProfile> getAllLocalProperties() {
        // Every instance shares the one static definition set.
        return ALL_PROPS;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        // flags is not read; the same set is returned every time.
        return ALL_PROPS.props();
    }

    /**
     * Obtain the social distance occupant filter of legacy data, where the filter was stored with String as its
     * generic type.
     *
     * Only call this for such legacy data; otherwise the returned filter does not have the stated type and a
     * ClassCastException may follow at run time.
     *
     * @return occupant filter with genericType of String
     */
    @Deprecated
    public ObjsFilter<String> getLegacyPre170SocialDistFilter() {
        // Builds a throwaway property with the same key but a String element type. getProperty
        // then returns the local, inherited or reject-all default filter stored under that key,
        // typed as ObjsFilter<String>.
        ProfileProps.UnaryProp<ObjsFilter<String>> prop = ProfileProps.buildUnaryProp(null, (String) PROP_SOCIAL_DIST_FILTER.key,
                filterType(String.class), ObjsFilter.rejectAll(String.class), "", "").attrToProp();
        return getProperty(prop);
    }

    @Override
    public Object getProperty(Object prop) {
        // The parent link is matched by identity. Anything that is not a Prop gives NOT_SUPPORTED.
        if (prop == PROP_PROF_PARENT) {
            return getProfParent();
        } else if (prop instanceof Prop) {
            return getProperty((Prop<?>) prop);
        } else {
            return NOT_SUPPORTED;
        }
    }

    public <T> T getProperty(Prop<T> prop) {
        // PROP_SHAPE is never stored. Each component is resolved through the parent chain on its
        // own, so a child may supply the width while the height comes from its parent.
        if (prop == PROP_SHAPE) {
            return (T) new OccShape(
                    (VehicleShape) getProperty(PROP_VEHICLE_SHAPE),
                    getProperty(PROP_DIAMETER),
                    getProperty(PROP_GEOM_DIAMETER),
                    getProperty(PROP_HEIGHT),
                    getProperty(PROP_MIN_SQUEEZE_FACTOR_CONST)
            );
        }
        // The first profile in the chain that holds the key wins, even when its value is null.
        // Example: a child without PROP_MAXVEL under a parent holding 1.3 m/s gives 1.3 m/s; if no
        // profile holds it, the default 1.19 m/s is returned.
        OccProfile cur = this;
        while (cur != null) {
            if (cur.d_data.containsKey(prop.key)) {
                return (T) cur.d_data.get(prop.key);
            } else {
                cur = cur.d_parent;
            }
        }
        return (T) prop.defVal;
    }

    public boolean isDefinedLocally(Prop<?> prop) {
        if (prop == PROP_SHAPE) {
            // The shape counts as local when any one of its five components is stored locally.
            return isDefinedLocally(PROP_VEHICLE_SHAPE)
                    || isDefinedLocally(PROP_DIAMETER)
                    || isDefinedLocally(PROP_GEOM_DIAMETER)
                    || isDefinedLocally(PROP_HEIGHT)
                    || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST)
                    ;
        } else {
            return d_data.containsKey(prop.key);
        }
    }

    /**
     * Removes the given property from the occupant map, converting to a ListMap if the number of keys drops below
     * CROSSOVER_SIZE. Conversion to a list map does not force a change event. And removal already forces a change event
     * within. if the property is not present, this method is a no-op. Return null if no property to remove.
     *
     * @param <T> type of property
     * @param prop prop to remove.
     * @return removed property
     */
    public <T> T remove(Prop<T> prop) {
        if (prop == PROP_SHAPE) {
            // Returns the assembled shape as it was, then removes all five components between
            // pauseUpdates and resumeUpdates.
            T ret = getProperty(prop);
            pauseUpdates();
            remove(PROP_VEHICLE_SHAPE);
            remove(PROP_DIAMETER);
            remove(PROP_GEOM_DIAMETER);
            remove(PROP_HEIGHT);
            remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
            resumeUpdates();
            return ret;
        } else if (d_data.containsKey(prop.key)) {
            Object ret = d_data.remove(prop.key);
            // Only remove switches the map kind; for example, a HashMap going from 5 to 4 entries
            // becomes a ListMap. setProperty never changes the kind.
            if (d_data.size() < CROSSOVER_SIZE && d_data instanceof HashMap<?, ?>) {
                d_data = new ListMap<>(d_data);
            }
            changedEvt();
            return (T) ret;
        }
        return null;
    }

    /**
     * Removes all the local data, replacing a hash map with an empty list map, and fires a change event if any data
     * was present.
     */
    public void removeAll() {
        // An empty map is left as it is and fires nothing.
        if (!d_data.isEmpty()) {
            if (d_data instanceof HashMap<?, ?>) {
                d_data = new ListMap<>();
            } else {
                d_data.clear();
            }
            changedEvt();
        }
    }

    @Override
    public <T> void setProperty(Object prop, T val) {
        // The parent link goes to setProfParent; a key that is not a Prop is ignored without
        // error.
        if (prop == PROP_PROF_PARENT) {
            setProfParent((OccProfile) val);
        } else if (prop instanceof Prop) {
            setProperty((Prop<T>) prop, val);
        }
    }

    /**
     * A value equal to the default is removed rather than stored. On a child profile that exposes
     * the parent's value, not the default, which is why readObject uses setProperty for children.
     */
    public <T> void setIfNotDefault(Prop<T> prop, T val) {
        if (Objects.equals(prop.defVal, val)) {
            remove(prop);
        } else {
            setProperty(prop, val);
        }
    }

    public <T> boolean setProperty(Prop<T> prop, T val) {
        boolean changed = false;
        // Returns whether anything changed. PROP_SHAPE is matched by key, not identity, and split
        // into its components.
        if (prop.key.equals(PROP_SHAPE.key)) {
            OccShape s = (OccShape) val;
            // A cylinder stores the width, geometry width and height, and stores null under the
            // vehicle shape key.
            if (s.type.equals(VehicleShape$ShapeType.CYLINDER)) {
                changed |= setProperty(PROP_DIAMETER, s.shoulderWidth);
                changed |= setProperty(PROP_GEOM_DIAMETER, s.geomShoulderWidth);
                changed |= setProperty(PROP_HEIGHT, s.height);
                changed |= setProperty(PROP_VEHICLE_SHAPE, null);
            } else {
                // Other shapes store the vehicle shape and remove the cylinder sizes. Those
                // removals fire their own events and do not count toward changed.
                changed |= setProperty(PROP_VEHICLE_SHAPE, s.vehicleShape);
                remove(PROP_DIAMETER);
                remove(PROP_GEOM_DIAMETER);
                remove(PROP_HEIGHT);
            }
            // The squeeze factor is stored for both kinds. One event for PROP_SHAPE fires when any
            // component stored above changed.
            changed |= setProperty(PROP_MIN_SQUEEZE_FACTOR_CONST, s.minSqueezeFactor);
            if (changed) {
                changedEvt(prop);
            }
        } else if (!Objects.equals(d_data.put(prop.key, val), val)) {
            changedEvt(prop);
            changed = true;
        }
        return changed;
    }

    @Override
    public String getName() {
        // Resolved like any property, so an unnamed child shows its parent's name.
        return getProperty(PROP_NAME);
    }

    @Override
    public void setName(String name) {
        setProperty(PROP_NAME, name);
    }

    @Override
    public String toString() {
        return "OccProfile[name=" + getName() + "]";
    }

    /**
     * Counts how many directly set fields there are.
     *
     * @return number of locally set fields
     */
    public int getNumLocal() {
        // Counts stored keys only: inherited values are left out, and PROP_SHAPE counts through
        // whichever of its components are stored.
        return d_data.size();
    }

    private static IAvatar bea(String id) {
        // The id appears twice in the resource path; for example, bea("X") gives "md5/X/X.bea".
        return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", id));
    }

    public static Collection<IAvatar> getDefaultAvatars() {
        // Fourteen models, in a new list on each call.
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
                bea("CWom0019")
        );
    }

    public static <T> Function<IUrn<T>, String> urnFormatter(Function<T, String> f) {
        // Formats each item of the urn with f through format2.
        return u -> u.format2(f);
    }

    final UnitDouble getSpacingVal(long seed1, long seed2) {
        // Only seed1 reaches PROP_SPACING's sampler. The average of the resulting constant curve
        // is the drawn value itself, read according to the spacing type: a distance, a density or
        // an area.
        return toOccValue(PROP_SPACING, seed1, seed2).val.getAvg();
    }

    /**
     * Returns the comfort distance for the given density, reduced by twice the given width and clamped at zero.
     *
     * @param density density
     * @param shoulderWidth width subtracted twice from the distance
     * @return comfort distance
     */
    public static double getComfortDistanceFromDensity(double density, double shoulderWidth){
        // Example: density 1 and shoulder width 0.4558 give 2 / (1 × 1.8612) − 0.9116 ≈ 0.163;
        // density 4 gives 0.5373 − 0.9116, which is negative and is clamped to 0.
        return Math.max((2 / (Math.sqrt(density) * Math.pow(12.0, 0.25))) - (2 * shoulderWidth), 0);
    }

    public <SampledT, DistT> SampledT toOccValue(IProfileProp<SampledT, DistT> prop, long seed1, long seed2) {
        // Passes the effective distribution (local, inherited or default) to the property's own
        // sampler, so equal seeds give equal results.
        return prop.toOccValue(this, getProperty(prop.asProp()), seed1, seed2);
    }

    public static IFunction1d getSFPEFundamentalCurve(double floor) {
        double leftVal = 1.0, leftDensity = 0.55, rightVal = floor;
        double slope = -0.31158486587794304;
        // D = (F − b) / m, with b = 1 − m × 0.55 so the line passes through density 0.55 at
        // fraction 1.0. For floor 0.15, D = −1.0214 / −0.3116 ≈ 3.278.
        double rightDensity = (rightVal - (1 - slope * leftDensity)) / slope; // D = (F - b) / m
        double[] xvals = new double[]{leftDensity, rightDensity};
        double[] yvals = new double[]{leftVal, rightVal};
        // Two entries: fraction 1.0 at density 0.55, and the floor fraction at density D, both in
        // the density units of variable type 3.
        PiecewiseFunction1d.Entry[] entries = new PiecewiseFunction1d.Entry[]{
            new PiecewiseFunction1d.Entry(SIUS.newud(xvals[0], 3), new UnitDouble(yvals[0], Unit.ONE)),
            new PiecewiseFunction1d.Entry(SIUS.newud(xvals[1], 3), new UnitDouble(yvals[1], Unit.ONE)),};
        return new PiecewiseFunction1d(entries);
    }

    public PropHasher getHasher() {
        // Compares every profile property.
        return getHasher(Predicates.alwaysTrue());
    }

    public PropHasher getHasher(Predicate<Prop> pr) {
        return new PropHasher(this, pr);
    }

    public void takeDepSnapshot(DepList<MerlinData> snapshot) {
        // Records into snapshot the dependencies of this profile's values, using the dependencies
        // registered in the static block.
        ALL_PROPS.takeDepSnapshot(this, snapshot);
    }

    private int surrogateHashCode() {
        // Combines the effective values (inherited and default included) of every profile property
        // as 31 × h + hash, starting from 7, in streamProfileProps order.
        return streamProfileProps()
                .mapToInt(prop -> theUtil.hashCode(getProperty(prop)))
                .reduce(7, (h1, h2) -> 31 * h1 + h2);
    }

    /**
     * Compares local data and parents, not effective values. Two profiles with the same effective
     * values but a different split between child and parent are not equal. drivers is passed
     * through to theUtil.equal for each nested comparison.
     */
    public boolean cyclicEquals(Object o, HashSet<UnorderedPair<Object, Object>> drivers) {
        if (o == this) {
            return true;
        } else if (!(o instanceof OccProfile)) {
            return false;
        }
        OccProfile p = (OccProfile) o;

        // Comparing the sizes first skips the per-entry comparison when the counts differ.
        if (getNumLocal() != p.getNumLocal()) {
            return false;
        }
        if (!theUtil.equal(d_parent, p.getProfParent(), drivers)) {
            return false;
        }
        return d_data.entrySet().stream()
                .allMatch(e -> p.d_data.containsKey(e.getKey())
                && theUtil.equal(e.getValue(), p.d_data.get(e.getKey()), drivers));
    }

    /**
     * Builds the editor for stair and ramp speed-density values. A "From Level Terrain" entry
     * comes first, then one entry for each general function editor, with each chosen function
     * wrapped in a ConstProfileFunction. defLevelCurve supplies the level-terrain curve when a
     * user switches away from the level-terrain entry.
     */
    public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileProps.ProfileFunctionProp prop,
            Supplier<IFunction1d> defLevelCurve) {
        List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> base = Function1dEditorFactory.getEntries(prop.fprop, false, defLevelCurve, Function1dEditorFactory.GENERAL_TYPES);
        List<MultiValEditor.Entry<IProfileFunction, ? extends IProfileFunction>> entries = new ArrayList<>(base.size() + 1);
        // Choosing this entry always yields the shared FromLevelFundamental instance.
        entries.add(new MultiValEditor.Entry<>(Intl.intl("From Level Terrain"), Intl.intl("Use the same speed-density function as for level terrain."),
                new FixedValEditor<>(FromLevelFundamental.class, FromLevelFundamental.INSTANCE),
                u -> u != null, () -> true, a -> FromLevelFundamental.INSTANCE));
        for (MultiValEditor.Entry<IFunction1d, ? extends IFunction1d> e : base) {
            // Converts the current value when its entry is chosen. Null converts from nothing; a
            // level-terrain reference converts the current level-terrain curve; a fixed function
            // converts its own curve.
            Function<IProfileFunction, IProfileFunction> init = u -> {
                if (u == null) {
                    return new ConstProfileFunction(e.converter.apply(null));
                } else if (u instanceof FromLevelFundamental) {
                    return new ConstProfileFunction(e.converter.apply(defLevelCurve.get()));
                } else if (u instanceof ConstProfileFunction) {
                    ConstProfileFunction c = (ConstProfileFunction) u;
                    IFunction1d newCurve = e.converter.apply(c.function);
                    // Reuses the same ConstProfileFunction when the converter returns the
                    // identical function.
                    return newCurve == c.function ? c : new ConstProfileFunction(newCurve);
                } else {
                    assert false;
                    return null;
                }
            };
            // The base editor is wrapped in a ProfileFunctionEditor. The entry matches when the
            // wrapped function has the editor's type and passes the base entry's filter.
            entries.add(new MultiValEditor.Entry<>(e.key, e.tooltip, new ProfileFunctionEditor(e.editor),
                    u -> u != null && e.editor.getType().isInstance(((ConstProfileFunction) u).function) && e.filter.test(((ConstProfileFunction) u).function),
                    () -> e.init.getAsBoolean(), init
            ));
        }
        return new MultiValEditor<>(IProfileFunction.class, entries, false);
    }

    /**
     * Yields a speed-density function for a profile: either a fixed function or the profile's
     * level-terrain function. Values are immutable.
     */
    public interface IProfileFunction extends Serializable {

        /**
         * Returns the function for the given profile; null if it depends on a profile and none is
         * given.
         */
        public IFunction1d apply(OccProfile profile);

        /** Returns the text shown for this value. */
        public String format();
    }

    /**
     * Returns the same function for every profile. function must not be null.
     */
    public static class ConstProfileFunction implements IProfileFunction {

        static final long serialVersionUID = 1L;

        public final IFunction1d function;

        public ConstProfileFunction(IFunction1d function) {
            // Kept as given; apply returns this same instance for every profile.
            this.function = function;
        }

        @Override
        public IFunction1d apply(OccProfile profile) {
            return function;
        }

        @Override
        public String format() {
            return function.format(MerlinUtil.getDisplayUnitSupplier());
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the wrapped functions are equal.
            return o == this || (o instanceof ConstProfileFunction)
                    && ((ConstProfileFunction) o).function.equals(function);
        }

        @Override
        public int hashCode() {
            // Derived from the function's hash only, which keeps it consistent with equals.
            return 0x1908f3e ^ function.hashCode();
        }

        @Override
        public String toString() {
            return format();
        }
    }

    /**
     * Uses the profile's level-terrain speed-density function ({@link OccProfile#PROP_FUNDAMENTAL}).
     */
    public static class FromLevelFundamental implements IProfileFunction {

        static final long serialVersionUID = 1L;

        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

        private FromLevelFundamental() {
        }

        @Override
        public IFunction1d apply(OccProfile profile) {
            // A null profile gives null; otherwise the result is the profile's effective
            // PROP_FUNDAMENTAL, inherited or default included.
            return profile == null ? null : profile.getProperty(PROP_FUNDAMENTAL);
        }

        @Override
        public String format() {
            return Intl.intl("From Level Terrain");
        }

        @Override
        public boolean equals(Object o) {
            // Identity is enough because readResolve turns every deserialized copy back into
            // INSTANCE.
            return o == this;
        }

        @Override
        public int hashCode() {
            return 0x2a41f7c3;
        }

        @Override
        public String toString() {
            return format();
        }

        public Object readResolve() throws java.io.ObjectStreamException {
            // Without this, each deserialized value would be a new object that equals would
            // reject.
            return INSTANCE;
        }
    }

    /** How the value of a {@link Spacing} is read. */
    public enum SpacingType {
        /** The value is the distance kept to others. */
        COMFORT_DIST(Intl.intl("Comfort Distance")),
        /** The value is a density, from which the distance is derived. */
        DENSITY(Intl.intl("From Queue Density")),
        /** The value is an area per occupant, from which the distance is derived. */
        AREA(Intl.intl("From Queue Area"));

        /**
         * Label shown in editors, also returned by toString.
         */
        public final String desc;

        private SpacingType(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    /**
     * The personal distance of occupants: a distribution read, according to type, as a distance,
     * a density or an area per occupant. Immutable; val must not be null.
     */
    public static class Spacing implements Serializable {

        static final long serialVersionUID = 1L;

        public final SpacingType type;

        public final ICurve val;

        public Spacing(SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        /**
         * Returns the spacing of one occupant: the same type with the value drawn from the
         * distribution, seeded by the property seed and the occupant seed.
         */
        public Spacing getValue(OccProfile profile, long propSeed, long occSeed) {
            // Seeds with occupant seed XOR property seed, as sampleDistVal does, so a given
            // occupant always draws the same spacing. profile is not read.
            final UnitDouble v = val.getValue(new Random(occSeed ^ propSeed));
            return new Spacing(type, new ConstantCurve(v));
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the type is the same and the curves are equal.
            return o == this || (o instanceof Spacing
                    && ((Spacing) o).type == type
                    && ((Spacing) o).val.equals(val));
        }

        @Override
        public int hashCode() {
            return 0xa234ff3e ^ Objects.hash(type, val);
        }

        /** The type and the value in display units, as shown to the user. */
        public String format() {
            // Uses display units, unlike toString, which prints the curve's own text.
            return String.format("%s: %s", type.desc, CURVE_FORMATTER.apply(val));
        }

        @Override
        public String toString() {
            return String.format("%s=%s", type.desc, val.toString());
        }
    }

    /**
     * How occupants are slowed by smoke: the mode, the visibility threshold and the custom
     * function of visibility. Immutable.
     */
    public static class SpeedInSmokeConfig implements Serializable {

        static final long serialVersionUID = 1L;

        public final SpeedInSmoke.Mode mode;
        public final UnitDouble customFuncVisThreshold;
        public final SpeedInSmoke.FuncType customFuncVisType;
        public final IFunction1d customFuncVis;

        public SpeedInSmokeConfig(SpeedInSmoke.Mode mode, UnitDouble customFuncVisThreshold,
                SpeedInSmoke.FuncType customFuncVisType, IFunction1d customFuncVis) {
            this.mode = mode;
            this.customFuncVisThreshold = customFuncVisThreshold;
            this.customFuncVisType = customFuncVisType;
            this.customFuncVis = customFuncVis;
        }

        /** Builds a configuration from one of the presets. */
        public SpeedInSmokeConfig(Data data) {
            // Converts the preset's custom function into a piecewise function only when the preset
            // has one.
            this(data.mode, data.customFuncVisThreshold, data.customFuncVisType,
                    data.customFuncVis == null ? null : PiecewiseFunction1d.newFunction(data.customFuncVis));
        }

        /** Returns the text shown for this value. */
        public String format() {
            // DISABLED shows only the mode name. Other modes add the threshold when it differs
            // from the default preset, and CUSTOM_VISIBILITY also adds the function type when it
            // differs.
            if (mode == SpeedInSmoke.Mode.DISABLED) {
                return mode.name;
            }
            final StringBuilder sb = new StringBuilder(mode.name);
            if (!Objects.equals(Data.DEFAULT.customFuncVisThreshold, customFuncVisThreshold)) {
                sb.append(String.format(Intl.intl(", threshold=%s"), guiUtil.format(customFuncVisThreshold, 0)));
            }
            if (mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY && !Objects.equals(Data.DEFAULT.customFuncVisType, customFuncVisType)) {
                sb.append(String.format(Intl.intl(", %s"), customFuncVisType));
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SpeedInSmokeConfig)) return false;
            final SpeedInSmokeConfig c = (SpeedInSmokeConfig) o;
            // The mode and function type are compared by identity; the threshold and function are
            // compared with Objects.equals, so nulls are allowed.
            return mode == c.mode && customFuncVisType == c.customFuncVisType
                    && Objects.equals(customFuncVisThreshold, c.customFuncVisThreshold)
                    && Objects.equals(customFuncVis, c.customFuncVis);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, customFuncVisThreshold, customFuncVisType, customFuncVis);
        }

        @Override
        public String toString() {
            return format();
        }
    }

    /**
     * The shape of an occupant: a cylinder (shoulder width, optional geometry shoulder width and
     * height) or the polygon of a vehicle shape. The squeeze factor applies to both. Immutable;
     * the cylinder values are null for a vehicle shape.
     */
    public static class OccShape implements Serializable {

        static final long serialVersionUID = 1L;

        public final VehicleShape$ShapeType type;
        public final VehicleShape vehicleShape;
        public final ICurve shoulderWidth;
        public final UnitDouble geomShoulderWidth;
        public final ICurve height;
        public final Double minSqueezeFactor;

        /**
         * @param vehicleShape the vehicle shape, or {@link VehicleShape#NONE} for a cylinder
         */
        public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height,
                Double minSqueezeFactor) {
            // Only NONE gives a cylinder. A null vehicleShape is not NONE, so it gives POLYGON, a
            // case that getWidth treats like a cylinder.
            this.type = vehicleShape == VehicleShape.NONE ? VehicleShape$ShapeType.CYLINDER : VehicleShape$ShapeType.POLYGON;
            this.vehicleShape = vehicleShape;
            this.shoulderWidth = shoulderWidth;
            this.geomShoulderWidth = geomShoulderWidth;
            this.height = height;
            this.minSqueezeFactor = minSqueezeFactor;
        }

        /**
         * Returns this shape with another vehicle shape. Replacing the vehicle by none gives a
         * cylinder, which takes the default sizes where this shape has none.
         */
        public OccShape modifyVehicleShape(VehicleShape newShape) {
            // Returns this shape unchanged when the vehicle shape is the same.
            if (newShape == vehicleShape) return this;
            if (newShape == VehicleShape.NONE) {
                // Switching to a cylinder fills a missing width or height from the PROP_SHAPE
                // default, so the result always has both sizes.
                final OccShape def = (OccShape) PROP_SHAPE.defVal;
                return new OccShape(newShape,
                        shoulderWidth != null ? shoulderWidth : def.shoulderWidth,
                        geomShoulderWidth,
                        height != null ? height : def.height,
                        minSqueezeFactor);
            }
            return new OccShape(newShape, shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
        }

        /**
         * Returns the widest extent of the occupant: the average shoulder width of a cylinder, or
         * the width across the body of a vehicle shape.
         */
        public UnitDouble getWidth() {
            if (type == VehicleShape$ShapeType.CYLINDER || vehicleShape == null) {
                // Falls back to the default width when none is set, then takes the curve's
                // average.
                final ICurve width = shoulderWidth != null ? shoulderWidth : ((OccShape) PROP_SHAPE.defVal).shoulderWidth;
                return width.getAvg();
            }
            // largest distance between two body points
            final javax.vecmath.Point3d[] pts = vehicleShape.getBodyPoints();
            // Checks every pair of body points, which grows with the square of the point count.
            // Example: the corners of a 2 by 1 rectangle give the diagonal √5 ≈ 2.236.
            double max = 0;
            for (int i = 0; i < pts.length; i++) {
                for (int j = i + 1; j < pts.length; j++) {
                    max = Math.max(max, pts[i].distance(pts[j]));
                }
            }
            return new UnitDouble(max, merlin.geom.Geometry.LENGTH_UNIT);
        }

        /**
         * Returns the shape of one occupant, with the shoulder width and height drawn from their
         * distributions the same way as {@link OccProfile#PROP_DIAMETER} and
         * {@link OccProfile#PROP_HEIGHT} draw them.
         */
        public OccShape toOccValue(OccProfile profile, long occSeed, long animSeed) {
            // Vehicle shapes hold no distributions and are returned unchanged.
            if (type != VehicleShape$ShapeType.CYLINDER) return this;
            // Seeds with the occupant seed XOR each component property's seed, so the drawn values
            // match what PROP_DIAMETER and PROP_HEIGHT would draw for that occupant. animSeed is
            // not used.
            final ICurve w = shoulderWidth == null ? null
                    : new ConstantCurve(shoulderWidth.getValue(new Random(occSeed ^ PROP_DIAMETER.getSeed())));
            final ICurve h = height == null ? null
                    : new ConstantCurve(height.getValue(new Random(occSeed ^ PROP_HEIGHT.getSeed())));
            return new OccShape(vehicleShape, w, geomShoulderWidth, h, minSqueezeFactor);
        }

        /** Reports a vehicle shape that is no longer part of the model. */
        public void getErrors(MerlinData data, IMerlinObj context, java.util.function.Consumer<? super merlin.data.egress.SimError> output) {
            // Reports a critical error only for polygons, and only when model data is given and
            // its vehicle shapes do not contain this one.
            if (type == VehicleShape$ShapeType.POLYGON && data != null && !data.vehicleShapes.containsDeep(vehicleShape)) {
                output.accept(new merlin.data.egress.SimError(merlin.data.egress.SimError.Level.CRITICAL,
                        String.format(Intl.intl("Vehicle shape \"%s\" is not part of the model."), vehicleShape.getName()),
                        Intl.intl("Choose another vehicle shape."), context));
            }
        }

        /** Tracks the vehicle shape referenced by a shape property. */
        public static thunderheadeng.dependencies.DepCallback<MerlinData, ICompElement, OccShape, VehicleShape> newVehicleDepCallback(
                ProfileProps.DistProp<OccShape, OccShape> prop) {
            // The first function yields the referenced vehicle shape, if any, and the second
            // accepts every vehicle shape. The third rebuilds the held shape around the
            // replacement it receives through modifyVehicleShape.
            return Dependencies.newDependency(prop, DLink.WEAK, VehicleShape.class,
                    (data, held, shape) -> shape == null || shape.vehicleShape == null ? Stream.empty() : Stream.of(shape.vehicleShape),
                    (VehicleShape v) -> true,
                    (data, held, shape, old, rep) -> shape == null ? null : shape.modifyVehicleShape(rep));
        }

        /** Returns the text shown for this value. */
        public String format() {
            // A polygon shows the vehicle's name. A cylinder shows its width and height only when
            // they are set.
            if (type == VehicleShape$ShapeType.POLYGON) {
                return vehicleShape.getName();
            }
            final StringBuilder sb = new StringBuilder(Intl.intl("Cylinder"));
            if (shoulderWidth != null) sb.append(String.format(Intl.intl(", width=%s"), CURVE_FORMATTER.apply(shoulderWidth)));
            if (height != null) sb.append(String.format(Intl.intl(", height=%s"), CURVE_FORMATTER.apply(height)));
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof OccShape)) return false;
            final OccShape s = (OccShape) o;
            // The vehicle shape is compared by identity; the other fields are compared with
            // Objects.equals.
            return type == s.type && vehicleShape == s.vehicleShape
                    && Objects.equals(shoulderWidth, s.shoulderWidth)
                    && Objects.equals(geomShoulderWidth, s.geomShoulderWidth)
                    && Objects.equals(height, s.height)
                    && Objects.equals(minSqueezeFactor, s.minSqueezeFactor);
        }

        @Override
        public int hashCode() {
            // Uses the identity hash of the vehicle shape, matching the identity test in equals.
            return Objects.hash(type, System.identityHashCode(vehicleShape), shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
        }

        @Override
        public String toString() {
            return format();
        }
    }

    /**
     * Map key comparing profiles by the effective values of their profile properties (inherited
     * ones included), limited to the properties the filter accepts. The values are read when the
     * hasher is created.
     */
    public static class PropHasher {
        /**
         * Effective values, in streamProfileProps order, of the properties the filter accepts.
         */
        private final List<Object> d_values;

        public PropHasher(OccProfile profile, Predicate<Prop> filter) {
            d_values = new ArrayList<>();
            // Reads the values once, here, so later edits to the profile do not change this
            // hasher's hash or equality.
            streamProfileProps()
                    .filter(prop -> filter.test(prop.asProp()))
                    .forEach(prop -> d_values.add(profile.getProperty(prop)));
        }

        @Override
        public int hashCode() {
            // Combines the values as 31 × h + hash, starting from 7, the same scheme as
            // surrogateHashCode.
            int h = 7;
            for (Object v : d_values) {
                h = 31 * h + theUtil.hashCode(v);
            }
            return h;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the value lists match element by element, which assumes both hashers used
            // the same filter.
            return o == this || (o instanceof PropHasher && ((PropHasher) o).d_values.equals(d_values));
        }
    }

    /**
     * Stands in for a profile property when one is written to a stream: only its key is stored,
     * and reading it back gives the property with that key.
     */
    public static class SerializedProp implements Serializable {

        static final long serialVersionUID = 1L;

        /**
         * Only the key is written to the stream.
         */
        private final Object d_key;

        public SerializedProp(Object key) {
            d_key = key;
        }

        private Object readResolve() throws java.io.ObjectStreamException {
            // Returns the property registered in ALL_PROPS under the stored key, so the reader
            // gets the shared property object, not a copy.
            return ALL_PROPS.getProp(d_key);
        }
    }
}
