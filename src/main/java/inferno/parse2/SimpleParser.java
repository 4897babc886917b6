/*
 * Turns the text input into a Param and an initialized KB. run reads every line into memory and
 * makes two passes. The first applies only the [param] lines, so the KB can be built with the
 * file's parameters. The second sends each line to a handler chosen by its current section.
 * Materials, vertices, tags, counters, cameras, distributions, functions and JSON data are
 * converted at once; the rest are kept as raw strings in ParseData. buildKB converts those kept
 * strings in dependency order, using list positions or written indexes to link objects. The
 * identity map d_lineNs ties each kept string back to its input line, so a late error still
 * reports where the text came from.
 */
package inferno.parse2;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;
import common.data.WaitMode;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.DoorDir;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.MeasurementRegion;
import inferno.data2.MeshBuilder;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.QBalancingType;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.SpeedModifier;
import inferno.data2.SpeedModifier$Type;
import inferno.data2.Tag;
import inferno.data2.Tag$Options;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.ChangeTagGoal$Op;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.CreateAttractorGoal$LocationMode;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.OccTargetGoal$DistancePref;
import inferno.data2.ai.OccTargetGoal$PriorityPref;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.elevator.ElevatorParserTxt;
import inferno.elevator.ITimeEstimate;
import inferno.elevator.ITimeEstimate$Specific;
import inferno.io.InputFileVersion;
import inferno.sim.BehaviorSim;
import inferno.sim.EngineOp$AddBlockage;
import inferno.sim.EngineOp$RemoveBlockage;
import inferno.sim.EngineOp$SetAttractorInfluence;
import inferno.sim.EngineOp$SetBlockageSpeedModifier;
import inferno.sim.EngineOp$SetDoorState;
import inferno.sim.EngineOp$SetSpeedModifier;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IDoorFlowrate$Fixed;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.OccProfileSim$ConstProfileFunction;
import inferno.sim.OccProfileSim$CylShapeGen;
import inferno.sim.OccProfileSim$FromLevelFundamental;
import inferno.sim.OccProfileSim$Function1dProp;
import inferno.sim.OccProfileSim$IOccProp;
import inferno.sim.OccProfileSim$IShapeGen;
import inferno.sim.OccProfileSim$NullableProp;
import inferno.sim.OccProfileSim$PolyShapeGen;
import inferno.sim.OccProfileSim$Prop;
import inferno.sim.OccProfileSim$ProfileFunctionProp;
import inferno.sim.OccProfileSim$Spacing;
import inferno.sim.OccProfileSim$SpacingType;
import inferno.sim.OccProfileSim$UnitDoubleOccProp;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.DistributedOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.occsource.RandomizedOccSourceFlowrate;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Reads the simulator's text input (as written by merlin.actions.WriteMesh) into a KB and Param.
 * Lines are first sorted into their sections; finishParsing then builds the KB in the order the
 * objects depend on one another (nodes, mesh, elevators, behaviors, attractors, profiles,
 * occupants, groups, goals, sources) and initializes it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SimpleParser
{
  /** lengths, times and speeds in the file are in these units */
  private static final Unit LENGTH_UNIT = SI.METER;
  // Used for the constant elevator wait-time curves that parseOcc builds from a single number.
  private static final Unit TIME_UNIT = SI.SECOND;
  private static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);

  /** Sections that carry no State of their own. */
  private static final String SECTION_NODEDISP = "nodedisp";
  private static final String SECTION_TEXCOORDS = "texcoords";
  private static final String SECTION_COMPOSITES = "composites";
  private static final String SECTION_HIERARCHY = "hierarchy";

  /** Occupant-source flowrates by their "type" key. */
  private static final Map<String, SimpleParser$FlowrateParser> FLOWRATE_PARSERS = new HashMap<>();
  static {
    // Each entry turns an occSourceFlowrate JSON object into a flowrate. parseOccSource picks the
    // entry by the object's "type" value. A type missing from this map becomes an IOException that
    // lists these three keys.
    FLOWRATE_PARSERS.put("auc", AUCOccSourceFlowrate::fromJson);
    FLOWRATE_PARSERS.put("distributed", DistributedOccSourceFlowrate::fromJson);
    FLOWRATE_PARSERS.put("randomized", RandomizedOccSourceFlowrate::fromJson);
  }

  // run reads this stream to its end but never closes it, so the caller still owns it.
  private final InputStream d_in;
  // May be null. The Param directory then falls back to ".", parameters get no base directory, and
  // relative texture paths stay relative to the working directory.
  private final File d_inDir;
  private final String d_name;

  // Created at the start of run, so it stays null until run is called.
  private Param d_param;
  // Created in run after the first pass, once all [param] lines have been applied. It is null
  // before that.
  private KB d_kb;

  // Updated by setLast while lines are streamed and by at() while kept lines are built. This lets
  // an IOException be matched to the input line that caused it.
  private int d_lastLineN = 0;
  private String d_lastLine = "";
  /** line numbers of the lines kept for later, by identity */
  private final Map<String, Integer> d_lineNs = new java.util.IdentityHashMap<>();
  // Set from the [version] section after its range check. It stays 0 when the file has no version
  // line.
  private int d_version = 0;

  /** display entries of [nodedisp]: color and material */
  private final Map<Integer, Pair<Color, Material>> d_nodeDisps = new HashMap<>();
  /** texture coordinates of [texcoords] */
  private final List<Point2f> d_texCoords = new ArrayList<>();
  /** [param] lines, applied once the section ends */
  private final List<String> d_paramLines = new ArrayList<>();
  /** lines of the sections that are read only once everything else is known */
  private final List<String> d_counterLines = new ArrayList<>();
  private final List<String> d_compRestrictionLines = new ArrayList<>();

  // Only stores its arguments. Nothing is read until run.
  public SimpleParser(InputStream in, File inDir, String name)
  {
    d_in = in;
    d_inDir = inDir;
    d_name = name;
  }

  // Null before run. After a successful run it holds every [param] value of the file.
  public Param getParam()
  {
    return d_param;
  }

  // Null before run. After a successful run, finishParsing has already initialized this KB.
  public KB getKB()
  {
    return d_kb;
  }

  /** number (1-based) of the line read last */
  public int getLastLineN()
  {
    // While buildKB converts kept lines, at() sets this from d_lineNs. A failure there still names
    // the kept line's own number, not the last line of the file.
    return d_lastLineN;
  }

  /** text of the line read last */
  public String getLastLine()
  {
    return d_lastLine;
  }

  /**
   * Reads the whole input. A malformed line throws an IOException naming what was expected;
   * getLastLineN and getLastLine then tell where.
   */
  public void run() throws IOException
  {
    // The Param's directory is the input folder, or "." when none was given.
    String dir = d_inDir != null ? d_inDir.getPath() : new File(".").getPath();
    d_param = new Param(d_name, "<default>", dir);

    // Decoded as UTF-8. All lines are kept in memory because the file is scanned twice.
    BufferedReader reader = new BufferedReader(new InputStreamReader(d_in, StandardCharsets.UTF_8));
    // Each entry pairs a line with its 1-based number, so both passes can report positions.
    List<Pair<Integer, String>> lines = new ArrayList<>();
    String line;
    int n = 0;
    while ((line = reader.readLine()) != null) {
      n++;
      lines.add(new Pair<>(n, line));
    }

    // Pass 1: [param] first, so the KB is built with the file's parameters.
    SimpleParser$State state = SimpleParser$State.UNKNOWN;
    // Only the second pass sets this. It holds the name of a section that has no State, so
    // parseOtherLine can handle nodedisp and the like.
    String other = null;
    // Headers still switch the state in this pass, so [param] sections are found wherever they
    // appear. Only their lines update the last-line position.
    for (Pair<Integer, String> l : lines) {
      String s = l.v2.trim();
      if (isSectionHeader(s)) {
        String sec = sectionName(s);
        state = toState(sec);
        continue;
      }
      // Blank lines inside [param] are skipped. Every other section is ignored until the second
      // pass.
      if (state == SimpleParser$State.PARAM && !s.isEmpty()) {
        setLast(l);
        parseParamLine(s);
      }
    }

    // The KB is built only after every [param] line has been applied, because its constructor
    // takes the Param. A [param] section placed after the data sections therefore still counts.
    d_kb = new KB(d_param);
    // Collects the immediately parsed objects and the kept raw lines that buildKB works through.
    SimpleParser$ParseData data = new SimpleParser$ParseData(d_kb);

    // Pass 2: every other section.
    state = SimpleParser$State.UNKNOWN;
    // Second pass: the state is reset, so a line before the first header lands in parseOtherLine
    // with no section name and fails there.
    for (Pair<Integer, String> l : lines) {
      // Set before the blank check, so an error report always points at the line just read.
      setLast(l);
      String s = l.v2.trim();
      if (s.isEmpty()) continue;
      // The key is the trimmed instance s, the same object that parseLine stores in ParseData's
      // lists. The identity map therefore finds each kept line's own number later, even when two
      // lines have equal text.
      d_lineNs.put(s, l.v1);
      if (isSectionHeader(s)) {
        String sec = sectionName(s);
        state = toState(sec);
        // A recognized section clears the name. An unrecognized one keeps it, so parseOtherLine
        // can accept nodedisp, texcoords, composites and hierarchy and reject anything else.
        other = (state == SimpleParser$State.UNKNOWN) ? sec : null;
        continue;
      }
      try {
        if (state == SimpleParser$State.UNKNOWN) {
          parseOtherLine(other, s);
        } else {
          parseLine(state, s, data);
        }
      } catch (ClassCastException | NullPointerException e) {
        // A JSON value of an unexpected type (a failed cast), or a missing key that yields null,
        // becomes an IOException. getLastLine then still names the line being parsed.
        throw new IOException("Expected a well-formed entry (" + e + ")", e);
      }
    }

    // Deferred work happens here: the kept lines are turned into KB objects and the KB is
    // initialized.
    finishParsing(data);
  }

  private void setLast(Pair<Integer, String> l)
  {
    // Records the line being read so getLastLineN and getLastLine can report it.
    d_lastLineN = l.v1;
    d_lastLine = l.v2;
  }

  /** marks s, a line kept for later, as the line being read */
  private void at(String s)
  {
    // The number is looked up by identity. For a string that was never stored, the previous line
    // number remains while the text changes.
    d_lastLine = s;
    Integer n = d_lineNs.get(s);
    if (n != null) d_lastLineN = n;
  }

  private static boolean isSectionHeader(String s)
  {
    // Any trimmed line that starts with '[' and ends with ']' with no further '[' counts as a
    // header. "[nodes]" is one, and "[a[b]" is not.
    return s.startsWith("[") && s.endsWith("]") && s.length() >= 2 && s.indexOf('[', 1) < 0;
  }

  private static String sectionName(String s)
  {
    // Worked example: "[ Nodes ]" becomes "nodes". Locale.US keeps the lower-casing independent of
    // the default locale.
    return s.substring(1, s.length() - 1).trim().toLowerCase(Locale.US);
  }

  private static SimpleParser$State toState(String sec)
  {
    // This is a linear search over the State tokens. UNKNOWN is excluded so that no section name
    // can select it.
    for (SimpleParser$State st : SimpleParser$State.values()) {
      if (st != SimpleParser$State.UNKNOWN && st.token.equals(sec)) return st;
    }
    return SimpleParser$State.UNKNOWN;
  }

  /**
   * Sections without a State: node displays and texture coordinates are needed for the mesh;
   * composites and the hierarchy only concern the results viewer and are not part of the KB.
   */
  private void parseOtherLine(String section, String s) throws IOException
  {
    // Format: "N: r g b a matIx", with the colour components as floats in 0..1. The material index
    // refers to the [materials] lines read earlier in the file. A negative or too-large index
    // gives no material.
    if (SECTION_NODEDISP.equals(section)) {
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      int ix = expectIndex(it);
      float[] c = new float[4];
      for (int i = 0; i < 4; i++) c[i] = (float)expectDouble(it, "color component");
      int matIx = expectInt(it, "material index");
      Material mat = matIx >= 0 && matIx < d_mats.size() ? d_mats.get(matIx) : null;
      // Keyed by the written index, because parseNode looks displays up by that number rather than
      // by position.
      d_nodeDisps.put(ix, new Pair<>(new Color(c[0], c[1], c[2], c[3]), mat));
    } else if (SECTION_TEXCOORDS.equals(section)) {
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      // The index token is only checked. Texture coordinates are numbered by their order in the
      // file, and that order is what navmesh uv indexes refer to.
      expectIndex(it);
      float u = (float)expectDouble(it, "texture coordinate u");
      float v = (float)expectDouble(it, "texture coordinate v");
      d_texCoords.add(new Point2f(u, v));
    } else if (SECTION_COMPOSITES.equals(section) || SECTION_HIERARCHY.equals(section)) {
      // results-viewer data, not simulated
    } else {
      // Reached for a line in an unrecognized section, or for a line before any header, where
      // section is null.
      throw new IOException(String.format("Expected a [section] heading before this line%s",
          section != null ? " (unknown section [" + section + "])" : ""));
    }
  }

  /** materials are needed by [nodedisp], which comes before ParseData's lists are read */
  private List<Material> d_mats = new ArrayList<>();

  private void parseLine(SimpleParser$State state, String s, SimpleParser$ParseData data) throws IOException
  {
    switch (state) {
    // The version must be an integer.
    case VERSION:
      try {
        d_version = Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
        throw new IOException("Expected a version number, got: " + s);
      }
      // The version must lie from VERSION_001 through CURR_VERSION, both included.
      if (d_version < InputFileVersion.VERSION_001 || d_version > InputFileVersion.CURR_VERSION) {
        throw new IOException("Expected a version from " + InputFileVersion.VERSION_001 + " to " + InputFileVersion.CURR_VERSION
            + ", got: " + d_version);
      }
      break;
    case PARAM:
      // Each [param] line was already applied in the first pass, so it is not set twice.
      break; // read in the first pass
    case MATERIALS: {
      JSONObject json = getJsonLine(s, true);
      // A material's index is its position among the [materials] lines.
      Material m = parseMaterial(json);
      data.mats.add(m);
      // Shares the list with parseOtherLine, so [nodedisp] lines that follow can use the materials
      // read so far.
      d_mats = data.mats;
      break;
    }
    case VERTS: {
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      // Vertices are numbered by their order in the file. MeshBuilder receives this list, so
      // triangle and edge vertex indexes refer to that order.
      expectIndex(it);
      double x = expectDouble(it, "vertex x");
      double y = expectDouble(it, "vertex y");
      double z = expectDouble(it, "vertex z");
      data.pList.add(new Point3d(x, y, z));
      break;
    }
    // This and the similar cases below only keep the line. buildKB converts it once the objects it
    // names exist.
    case NODES: data.nodeLines.add(s); break;
    case DOORS: data.doorLines.add(s); break;
    case STAIRS: data.stairLines.add(s); break;
    case OCCS: data.occLines.add(s); break;
    case NAVMESH: data.navTriLines.add(s); break;
    case GEOMMESH: data.geomTriLines.add(s); break;
    case PROFILES: data.profLines.add(s); break;
    case BEHAVIORS: data.behaviorLines.add(s); break;
    case TAGS: {
      // read at once: later sections (distributions among them) name these tags
      data.tagLines.add(s);
      // Tags are built at once because distributions parsed in this same pass may name them.
      JSONObject json = getJsonLine(s, true);
      java.util.EnumSet<Tag$Options> opts = java.util.EnumSet.noneOf(Tag$Options.class);
      for (Tag$Options o : Tag$Options.values()) {
        // An option is on only when the JSON holds its lower-case name with the boolean true. The
        // string "true" does not count.
        if (Boolean.TRUE.equals(json.get(o.name().toLowerCase(Locale.US)))) opts.add(o);
      }
      String name = (String)json.get("name");
      if (name == null) throw new IOException("Expected a tag name in: " + s);
      Object desc = json.get("desc");
      // Without "desc", the tag's description is its name.
      data.tags.add(new Tag(name, desc != null ? desc.toString() : name, opts));
      break;
    }
    case EDGES: data.edgeLines.add(s); break;
    case FLOORS: {
      // floors are known to the simulator by their index only (elevator levels)
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      // The floor line is checked for shape (index, name, z), but nothing is stored.
      expectIndex(it);
      expectToken(it, "floor name");
      expectDouble(it, "floor z");
      break;
    }
    case ELEVATORS: data.elevatorLines.add(s); break;
    case ELEVATOR_DISCHARGE: data.elevatorDischargeLines.add(s); break;
    case ELEVATOR_LEVEL_DATA: data.elevatorLevelDataLines.add(s); break;
    case ELEVATOR_LINKS: data.elevatorLinkLines.add(s); break;
    case ELEVATOR_PRIORITY: data.elevatorPriorityLines.add(s); break;
    case ELEVATOR_TIMING_MODELS: data.elevatorTimingModels.add(s); break;
    case QUEUE_BASE: data.baseQueuesLines.add(s); break;
    case QUEUE_META: data.metaQueues.add(s); break;
    case BLOCKAGES: data.blockagesLines.add(s); break;
    // A camera's id is the count of cameras already added, so ids follow file order.
    case CAMERAS: d_kb.addCamera(parseCamera(s, d_kb.getCameras().size())); break;
    case EVENTS: data.evtLines.add(s); break;
    // Each [json] line may add density regions or scripts. Any other content is kept as meta data.
    case JSON: parseJSON(d_kb, s); break;
    case META: d_kb.addMetaData(getJsonLine(s, false)); break;
    // A distribution's index is its position in this section. A urn of tags needs [tags] to come
    // earlier in the file.
    case DISTRIBUTIONS: data.distributions.add(parseDistribution(getJsonLine(s, true), data)); break;
    case FUNCTIONS: data.functions.add(parseFunction(getJsonLine(s, true))); break;
    case ASSISTED_EVAC_TEAMS: data.aeGoalsLines.add(s); break;
    case OCCSHAPES: data.occShapeLines.add(s); break;
    case OCC_SOURCES: data.occSourcesLines.add(s); break;
    case COUNTERS: {
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      expectIndex(it);
      String v = expectToken(it, "counter value");
      try {
        // Stored as an exact BigDecimal, so counter arithmetic in goals is free of rounding.
        // Counters are numbered by order.
        data.counters.add(new Counter(new BigDecimal(v)));
      } catch (NumberFormatException e) {
        throw new IOException("Expected a counter value, got: " + v);
      }
      break;
    }
    case GROUPS: data.occGroupLines.add(s); break;
    case GROUP_TEMPLATES: data.occGroupTypeLines.add(s); break;
    case COMPONENT_RESTRICTIONS: data.compRestrictionsLines.add(s); break;
    case ATTRACTORS: data.attractorLines.add(s); break;
    case ATTRACTOR_RESTRICTIONS: data.attrRestrictionLines.add(s); break;
    case OCCTARGETS: data.occTargetLines.add(s); break;
    case ANIMATEDGEOMS: {
      JSONObject json = getJsonLine(s, true);
      // The "id" key is required. A missing name or annotatedName gives null.
      d_kb.addAnimatedGeom(new AnimatedGeom((String)json.get("name"), (String)json.get("annotatedName"),
          expectLong(json, "id")));
      break;
    }
    default:
      // Reached for a State that has no case in this switch.
      throw new IOException("Unexpected line in section [" + state.token + "]");
    }
  }

  private void parseParamLine(String s) throws IOException
  {
    // The key ends at the first whitespace. A quoted value keeps only its first token, unescaped:
    // `key "a b" c` gives the value "a b". An unquoted value keeps the whole rest: "key 1 2" gives
    // "1 2".
    int sp = indexOfWhitespace(s);
    if (sp < 0) throw new IOException("Expected a parameter name and value, got: " + s);
    String key = s.substring(0, sp);
    String val = s.substring(sp).trim();
    if (val.startsWith("\"")) {
      List<String> t = tokenize(val);
      val = t.isEmpty() ? "" : t.get(0);
    }
    try {
      // The absolute input directory is passed along for resolving relative values. Any runtime
      // failure inside Param.set is reported as an IOException.
      d_param.set(key, val, d_inDir != null ? d_inDir.getAbsolutePath() : null);
    } catch (RuntimeException e) {
      throw new IOException("Expected a known parameter with a valid value, got: " + s, e);
    }
  }

  private static int indexOfWhitespace(String s)
  {
    // Returns -1 when there is no whitespace, and callers treat that as "no separate value".
    for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return i;
    return -1;
  }

  /**
   * Builds the KB from the collected lines. Subclasses may adjust the KB (getKB) before calling
   * this.
   */
  public void finishParsing(SimpleParser$ParseData data) throws IOException
  {
    // Cast and null failures inside buildKB become IOExceptions, with the position set by the last
    // at() call.
    try {
      buildKB(data);
    } catch (ClassCastException | NullPointerException e) {
      throw new IOException("Expected a well-formed entry (" + e + ")", e);
    }
    // the text input is run as read: callers take the KB straight from the parser (a .pth KB is
    // initialized by its caller instead)
    d_kb.init(EmptyTaskProgress.INSTANCE);
  }

  private void buildKB(SimpleParser$ParseData data) throws IOException
  {
    // Local alias of the KB that run created.
    KB kb = d_kb;
    // Tags may be created while building, and all of them are committed to the KB at the end of
    // buildKB.
    SimpleParser$TagGenerator tags = data.tags;

    // || nodes
    List<ANode> nodes = new ArrayList<>();
    // Nodes are parsed into a list before being added, so every later reference to a node is its
    // position in [nodes].
    for (String s : data.nodeLines) {
      at(s);
      nodes.add(parseNode(s, tags));
    }
    // All nodes are added before doors and stairs, which look rooms up by index.
    for (ANode n : nodes) kb.addNode(n);

    // || doors and stairs
    for (String s : data.doorLines) {
      at(s);
      // Door lines go before the mesh because they refer to rooms by node index.
      parseDoor(s, nodes, data);
    }
    for (String s : data.stairLines) {
      at(s);
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      expectIndex(it);
      // Format: "N: nodeIx rise tread". The stair data is attached to the node itself.
      ANode n = getIx(nodes, expectInt(it, "stair node index"), "stair node");
      double rise = expectDouble(it, "stair rise");
      double tread = expectDouble(it, "stair tread");
      n.createStairData(kb, rise, tread);
    }

    // || navigation mesh
    data.navmb = new MeshBuilder(data.pList);
    for (String s : data.navTriLines) {
      at(s);
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      expectIndex(it);
      // Format: "N: nodeIx terrain v1 v2 v3 [t1 t2 t3]". The vertex indexes refer to the [verts]
      // order.
      ANode n = getIx(nodes, expectInt(it, "triangle node index"), "triangle node");
      Tri.Terrain terrain = parseTerrain(expectToken(it, "terrain (open, stair, ramp)"));
      int i1 = expectInt(it, "vertex index");
      int i2 = expectInt(it, "vertex index");
      int i3 = expectInt(it, "vertex index");
      Point2f[] uv = null;
      // Once any token follows the three vertices, exactly three texture-coordinate indexes must
      // follow. Fewer tokens make expectInt fail.
      if (it.hasMore()) {
        uv = new Point2f[3];
        for (int i = 0; i < 3; i++) uv[i] = getIx(d_texCoords, expectInt(it, "texture coordinate index"), "texture coordinate");
      }
      data.navmb.addTri(n, terrain, i1, i2, i3, uv);
    }
    for (String s : data.edgeLines) {
      at(s);
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
      expectIndex(it);
      String type = expectToken(it, "edge type (door, boundary, exit_door)");
      // "door" and "exit_door" need a node index and then two vertex indexes. "boundary" needs
      // only the two vertices.
      switch (type) {
      case "door": {
        ANode n = getIx(nodes, expectInt(it, "door node index"), "door node");
        data.navmb.addDoorEdge(n, expectInt(it, "vertex index"), expectInt(it, "vertex index"));
        break;
      }
      case "exit_door": {
        ANode n = getIx(nodes, expectInt(it, "door node index"), "door node");
        data.navmb.addExitDoorEdge(n, expectInt(it, "vertex index"), expectInt(it, "vertex index"));
        break;
      }
      case "boundary":
        data.navmb.addBoundaryEdge(expectInt(it, "vertex index"), expectInt(it, "vertex index"));
        break;
      default:
        throw new IOException("Expected an edge type (door, boundary, exit_door), got: " + type);
      }
    }
    // Mesh check problems are collected and counted on stderr. Parsing goes on anyway.
    List<MeshBuilder.Error> meshErrors = new ArrayList<>();
    // Everything below that places a point on the navigation mesh through findTriPoint needs this
    // mesh. That covers queues, targets, attractors, occupants and goals.
    kb.setMesh(data.navmb.finish(d_param, meshErrors, new ConstantUnitSrc(LENGTH_UNIT)));
    if (!meshErrors.isEmpty()) System.err.println("[SimpleParser] navigation mesh check found " + meshErrors.size() + " issue(s)");

    // || blockages
    for (String s : data.blockagesLines) {
      at(s);
      // A blockage's id is the count already added. Events later name blockages by that position.
      kb.addBlockage(parseBlockage(s, kb.getBlockages().size(), data));
    }

    // || elevators
    ElevatorParserTxt.parse(d_param, kb.getElevatorModel(), nodes, data.elevatorLines, data.elevatorDischargeLines,
        data.elevatorLevelDataLines, data.elevatorPriorityLines, data.elevatorLinkLines, data.elevatorTimingModels);
    // Elevators are parsed after the mesh because their search connections are built from its
    // triangles.
    kb.getElevatorModel().initTriSearchConnections(kb.getMesh().getTris());
    // Every node works out its elevator restrictions once the elevator model is complete.
    for (ANode n : nodes) n.calcElevatorRestrictions(kb.getElevatorModel());

    // || queues
    List<QMetaQueue> queues = new ArrayList<>();
    // Queues come before goals, which name them by index.
    parseQueues(data, queues);

    // || assisted evacuation teams
    List<AssistedEvacTeam> teams = new ArrayList<>();
    // Maps a team's index to its name, or to null for "NA". Profiles use it through
    // ParseProfileInfo.
    HashMap<Integer, String> aeTeamNameMap = new HashMap<>();
    for (String s : data.aeGoalsLines) {
      at(s);
      // A team's index is its position. parseAETeam also records the team's assist order in
      // d_aeOrders.
      teams.add(parseAETeam(s, teams.size(), aeTeamNameMap));
    }
    kb.setAssistedEvacTeams(teams);

    // || occupant targets
    for (String s : data.occTargetLines) {
      at(s);
      JSONObject json = getJsonLine(s, true);
      // An occupant target's location is snapped or projected onto the mesh. Its orientation is
      // optional.
      Point3d loc = toPoint3d(json.get("loc"), "occupant target location");
      Vector3d orient = json.get("orient") != null ? new Vector3d(toPoint3d(json.get("orient"), "orientation")) : null;
      OccTarget t = new OccTarget(expectInt(json, "id"), (String)json.get("name"), findTriPoint(loc), orient,
          expectDouble(json, "priority"));
      data.occTargets.add(t);
      kb.getOccTargets().add(t);
    }
    // initTargets runs only after all targets have been added.
    kb.getOccTargets().initTargets();

    // || behaviors: created empty; goals are added once everything they name exists
    List<JSONObject> behaviorJsons = new ArrayList<>();
    for (String s : data.behaviorLines) {
      at(s);
      JSONObject json = getJsonLine(s, true);
      behaviorJsons.add(json);
      // Behaviors start without goals so that attractors, profiles and sources can name them by
      // index now. Their goals name attractors, profiles and groups that do not exist yet.
      data.behaviors.add(new BehaviorSim((String)json.get("name"), toColor(json.get("color")), Collections.emptyList()));
    }

    // || attractors
    for (String s : data.attractorLines) {
      at(s);
      // Attractors are numbered by order. Filters, goals and events refer to that position.
      AttractorSim a = parseAttractor(getJsonLine(s, true), nodes, data);
      data.attractors.add(a);
      kb.addAttractor(a);
    }

    // || attractor filters and component restrictions
    Map<Integer, Predicate<AttractorSim>> attrFiltersMap = new HashMap<>();
    for (String s : data.attrRestrictionLines) {
      at(s);
      // Filters are keyed by the written "N:" index, not by order, because profiles and occupants
      // name them by that number.
      int ix = lineIndex(s);
      attrFiltersMap.put(ix, parseAttractorFilter(getJsonLine(s, true), data.attractors));
    }
    Map<Integer, OccProfileSim$CompRestrictions> compRestrictionsMap = new HashMap<>();
    for (String s : data.compRestrictionsLines) {
      at(s);
      // Component restrictions are keyed by the written index as well.
      int ix = lineIndex(s);
      JSONObject json = getJsonLine(s, true);
      Set<ANode> rnodes = new LinkedHashSet<>();
      JSONArray comps = (JSONArray)json.get("components");
      if (comps != null) for (Object o : comps) rnodes.add(getIx(nodes, toInt(o, "component index"), "component"));
      // Only the action "reject" rejects. Any other value, or none, builds a restriction that is
      // not a rejection.
      boolean reject = "reject".equals(json.get("action"));
      boolean fromBehavior = Boolean.TRUE.equals(json.get("elevators-from-behavior"));
      compRestrictionsMap.put(ix, new OccProfileSim$CompRestrictions(rnodes, reject, fromBehavior));
    }

    // || occupant shapes
    List<OccProfileSim$IShapeGen> occShapes = new ArrayList<>();
    for (String s : data.occShapeLines) {
      at(s);
      // Shapes are numbered by their order in the section.
      occShapes.add(parseShape(s, data));
    }

    // Bundles the lookups that profile and occupant values refer to by index.
    SimpleParser$ParseProfileInfo profInfo = new SimpleParser$ParseProfileInfo(data.functions, data.distributions,
        occShapes, aeTeamNameMap, compRestrictionsMap, attrFiltersMap, tags);

    // || profiles
    for (String s : data.profLines) {
      at(s);
      // Profiles are numbered by order. Occupants, urns and group templates name them by that
      // position.
      data.profiles.add(parseProfile(getJsonLine(s, true), profInfo));
    }

    // || occupants
    OccAdder adder = new OccAdder(kb.getMesh());
    SimpleParser$OccPropParser propParser = new SimpleParser$OccPropParser(kb, data.attractors);
    Map<Integer, Occupant> occById = new HashMap<>();
    for (String s : data.occLines) {
      at(s);
      // occById uses the written "id" when present, otherwise the id the adder gave. Groups look
      // their members up by that id.
      Occupant occ = parseOcc(getJsonLine(s, true), adder, propParser, data, profInfo);
      if (occ != null) occById.put(occ.id, occ);
    }
    adder.finish(kb);

    // AE teams assist occupants in the listed order
    for (int i = 0; i < teams.size(); i++) {
      // A team whose order is empty ("NA") keeps the order it had.
      List<Integer> order = d_aeOrders.get(i);
      if (order != null && !order.isEmpty()) teams.get(i).setAssistOrder(order);
    }

    // || groups and group templates
    List<OccGroup> groups = new ArrayList<>();
    for (String s : data.occGroupLines) {
      at(s);
      // A group's id is its position, and join_group goals match on that id.
      groups.add(parseGroup(getJsonLine(s, true), groups.size(), occById));
    }
    kb.addOccupantGroups(groups);
    List<OccGroupType> groupTypes = new ArrayList<>();
    List<Integer> typeIds = groupTemplateIds(data);
    for (String s : data.occGroupTypeLines) {
      at(s);
      // Worked example: sources naming template IDs {4, 7} and two template lines give the ids 4
      // and 7. With three template lines the list is null, and the ids are 0, 1 and 2.
      int id = typeIds != null ? typeIds.get(groupTypes.size()) : groupTypes.size();
      groupTypes.add(parseGroupType(getJsonLine(s, true), id, data));
    }
    kb.setOccupantGroupTypes(groupTypes);

    // || goals
    SimpleParser$ParseGoalInfo goalInfo = new SimpleParser$ParseGoalInfo(profInfo, teams, data.counters, tags, groups,
        groupTypes, data.occTargets, data.attractors, data.profiles, data.behaviors);
    for (int i = 0; i < behaviorJsons.size(); i++) {
      JSONObject json = behaviorJsons.get(i);
      // Errors in a behavior's script are reported against the behavior's own line.
      at(data.behaviorLines.get(i));
      Object script = json.get("script");
      List<IGoal> goals = new ArrayList<>();
      if (script != null) {
        // Goals are separated by ';' outside quotes, and each goal is parsed on its own.
        for (String g : splitScript(script.toString())) {
          IGoal goal = parseGoal(g, nodes, queues, goalInfo);
          if (goal != null) goals.add(goal);
        }
      }
      // Each behavior gets a read-only goal list in script order.
      data.behaviors.get(i).initGoals(Collections.unmodifiableList(goals));
    }

    // || occupant sources
    for (String s : data.occSourcesLines) {
      at(s);
      // Sources need the group templates because their urns name templates by ID.
      kb.addOccSource(parseOccSource(getJsonLine(s, true), nodes, data, groupTypes));
    }

    // || events
    for (String s : data.evtLines) {
      at(s);
      // Events come last because they name blockages, nodes and attractors by index.
      parseEvent(s, nodes, data);
    }

    // Commits the tags made while building to the KB, including tags first named in scripts or
    // filters.
    tags.commitToKb(kb);
  }

  /** assist orders of the AE teams, by team index */
  private final Map<Integer, List<Integer>> d_aeOrders = new HashMap<>();

  // ------------------------------------------------------------------ sections

  private ANode parseNode(String s, SimpleParser$TagGenerator tags) throws IOException
  {
    // Format: "N: name dispIx animId resultsId annotated" followed by "count C", "dens D" and
    // "tags ( ... )" pairs in any order.
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
    expectIndex(it);
    String name = expectToken(it, "node name");
    int dispIx = expectInt(it, "node display index");
    int animId = expectInt(it, "node animation id");
    long resultsId = expectLong(it, "node results id");
    String annotated = expectToken(it, "node annotated name");
    ANode n = new ANode(name, annotated);
    n.setResultsID(resultsId);
    // A negative animation id or display index means none.
    if (animId >= 0) n.setAnimationId(animId);
    if (dispIx >= 0) {
      Pair<Color, Material> disp = d_nodeDisps.get(dispIx);
      // A non-negative display index must match a [nodedisp] index read earlier.
      if (disp == null) throw new IOException("Expected a [nodedisp] entry " + dispIx);
      n.setColor(disp.v1);
      n.setMaterial(disp.v2);
    }
    while (it.hasMore()) {
      String key = it.next();
      if ("count".equals(key)) {
        // When count and dens both appear, the later one sets the capacity.
        n.setCapacity(new ANode.Count(expectInt(it, "capacity count")));
      } else if ("dens".equals(key)) {
        n.setCapacity(new ANode.Density(expectDouble(it, "capacity density"), n));
      } else if ("tags".equals(key)) {
        // Duplicate tags are dropped while the first order is kept. An empty list is replaced by
        // the shared empty list.
        List<Tag> l = new ArrayList<>(new LinkedIdentityHashSet<>(parseTagList(it, tags)));
        n.setOccTags(l.isEmpty() ? Collections.emptyList() : l);
      } else {
        throw new IOException("Expected count, dens or tags, got: " + key);
      }
    }
    return n;
  }

  private void parseDoor(String s, List<ANode> nodes, SimpleParser$ParseData data) throws IOException
  {
    // Format: "N: nodeIx width room1 room2 [flow] [dir] [waitDist]". "-" stands for no room or no
    // value. To give a later optional field, every earlier one must be written, as "-" if empty.
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
    expectIndex(it);
    ANode n = getIx(nodes, expectInt(it, "door node index"), "door node");
    double width = expectDouble(it, "door width");
    String r1 = expectToken(it, "first room index or -");
    String r2 = expectToken(it, "second room index or -");
    // A door with "-" on one side connects to only one room.
    ANode n1 = "-".equals(r1) ? null : getIx(nodes, parseIntTok(r1, "room index"), "room");
    ANode n2 = "-".equals(r2) ? null : getIx(nodes, parseIntTok(r2, "room index"), "room");
    IDoorFlowrate flow = null;
    DoorDir dir = null;
    IDistributedVal wait = null;
    if (it.hasMore()) {
      String f = it.next();
      if (!"-".equals(f)) {
        double rate = parseDoubleTok(f, "door flowrate");
        // A flowrate that parses to infinity, such as "Infinity", means unlimited flow. Any other
        // number is a fixed rate.
        flow = Double.isInfinite(rate) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate$Fixed(rate);
      }
    }
    if (it.hasMore()) {
      String d = it.next();
      // "dir+" is positive and "dir-" is its opposite. "-" leaves the direction unset.
      if ("dir+".equals(d)) dir = DoorDir.POSITIVE;
      else if ("dir-".equals(d)) dir = DoorDir.POSITIVE.opposite();
      else if (!"-".equals(d)) throw new IOException("Expected dir+, dir- or -, got: " + d);
    }
    if (it.hasMore()) {
      String w = it.next();
      // The index refers to the distributions in [distributions] order.
      if (!"-".equals(w)) wait = getIx(data.distributions, parseIntTok(w, "wait time distribution index"), "distribution");
    }
    // Queue data is created before the direction is set, and the direction is set only when one
    // was given.
    n.createDoorQueueData(d_kb, d_param, n1, n2, flow, width, wait);
    if (dir != null) n.setDoorDir(dir);
  }

  private static Tri.Terrain parseTerrain(String t) throws IOException
  {
    switch (t) {
    case "open": return Tri.Terrain.OPEN;
    case "stair": return Tri.Terrain.STAIR;
    case "ramp": return Tri.Terrain.RAMP;
    default: throw new IOException("Expected a terrain (open, stair, ramp), got: " + t);
    }
  }

  private Material parseMaterial(JSONObject json) throws IOException
  {
    // Width and height default to 1 when absent.
    double w = json.get("width") != null ? expectDouble(json, "width") : 1;
    double h = json.get("height") != null ? expectDouble(json, "height") : 1;
    List<Object> vals = new ArrayList<>();
    // Only properties with a key in the JSON are set. The rest keep the MatAttrs defaults.
    for (IMatAttrs.MatProp<?> p : IMatAttrs.ALL) {
      Object v = json.get(p.strKey);
      if (v == null) continue;
      Object val;
      if (v instanceof JSONArray) {
        float[] c = toFloats((JSONArray)v, "material color");
        // An array becomes a colour, with alpha 1 when only three components are given.
        val = new Color(c[0], c[1], c[2], c.length > 3 ? c[3] : 1f);
      } else if (p == IMatAttrs.DIFFUSE_TEX || p == IMatAttrs.SPECULAR_TEX) {
        File f = new File(v.toString());
        // A relative texture path is taken against the input directory when there is one.
        if (!f.isAbsolute() && d_inDir != null) f = new File(d_inDir, v.toString());
        val = Texture.repeated(ImageManager.getImage(f.getPath()), null);
      } else if (v instanceof Number) {
        val = ((Number)v).doubleValue();
      } else {
        val = v;
      }
      // MatAttrs receives a flat list of alternating properties and values.
      vals.add(p);
      vals.add(val);
    }
    return new Material(new MatAttrs(vals), w, h);
  }

  private Camera parseCamera(String s, int id) throws IOException
  {
    // Format: "N: name type fov ( loc ) ( ref ) ( up ) zoom ( zx zy ) security", then for security
    // cameras an optional "( ptz ) ( pan ) ( tilt ) ( zoom )".
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
    expectIndex(it);
    Camera c = new Camera(id);
    c.set(Camera.PROP_NAME, expectToken(it, "camera name"));
    String type = expectToken(it, "camera type (2D, 3D)");
    // Any type other than "2D" gives a perspective camera.
    c.set(Camera.PROP_TYPE, "2D".equals(type) ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE);
    c.set(Camera.PROP_FOV, expectDouble(it, "camera field of view"));
    c.set(Camera.PROP_LOC, expectTuple3d(it, "camera location"));
    c.set(Camera.PROP_REF, expectTuple3d(it, "camera reference point"));
    c.set(Camera.PROP_UP, new Vector3d(expectTuple3d(it, "camera up vector")));
    c.set(Camera.PROP_ZOOM, expectDouble(it, "camera zoom"));
    expectParen(it, "(");
    double zx = expectDouble(it, "camera zoom x");
    double zy = expectDouble(it, "camera zoom y");
    expectParen(it, ")");
    c.set(Camera.PROP_ZOOM_LOC, new Point2d(zx, zy));
    // Any non-zero flag marks a security camera.
    boolean security = expectInt(it, "camera security flag (0, 1)") != 0;
    c.set(Camera.PROP_SECURITY, security);
    // The PTZ fields are read only for a security camera whose line goes on.
    if (security && it.hasMore()) {
      c.set(Camera.PROP_PTZ_ORIENT, new Vector3d(expectTuple3d(it, "camera PTZ orientation")));
      Point3d pan = expectTuple3d(it, "camera pan range and speed");
      Point3d tilt = expectTuple3d(it, "camera tilt range and speed");
      Point3d zoom = expectTuple3d(it, "camera zoom range and speed");
      // Each tuple's x, y and z become the three PTZSpec values in that order.
      c.set(Camera.PROP_PAN_INFO, new Camera.PTZSpec(pan.x, pan.y, pan.z));
      c.set(Camera.PROP_TILT_INFO, new Camera.PTZSpec(tilt.x, tilt.y, tilt.z));
      c.set(Camera.PROP_ZOOM_INFO, new Camera.PTZSpec(zoom.x, zoom.y, zoom.z));
    }
    return c;
  }

  private Blockage parseBlockage(String s, int id, SimpleParser$ParseData data) throws IOException
  {
    // Format: "N: name resultsId displayType", then fields that depend on the type, then triangle
    // indexes.
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
    expectIndex(it);
    String name = expectToken(it, "blockage name");
    long resultsId = expectLong(it, "blockage results id");
    String typeStr = expectToken(it, "blockage display type");
    Blockage.DisplayType type = null;
    // Matched on the type's name field. When several types match, the last one wins.
    for (Blockage.DisplayType t : Blockage.DisplayType.values()) if (t.name.equals(typeStr)) type = t;
    if (type == null) throw new IOException("Expected a blockage display type (none, simple, cad), got: " + typeStr);
    Material mat = null;
    Color4f color = new Color4f(1f, 1f, 1f, 1f);
    long cadId = -1;
    // One display type reads a material index and an RGBA colour, another a geometry id. Any other
    // type reads nothing more, and the colour stays opaque white.
    switch (SimpleParser$1.$SwitchMap$inferno$data2$Blockage$DisplayType[type.ordinal()]) {
    case 2: {
      int matIx = expectInt(it, "blockage material index");
      // A negative material index means no material.
      if (matIx >= 0) mat = getIx(data.mats, matIx, "material");
      color = new Color4f((float)expectDouble(it, "color r"), (float)expectDouble(it, "color g"),
          (float)expectDouble(it, "color b"), (float)expectDouble(it, "color a"));
      break;
    }
    case 3:
      cadId = expectLong(it, "blockage geometry id");
      break;
    default:
      break;
    }
    // Every remaining token is a triangle index.
    List<Integer> tris = new ArrayList<>();
    while (it.hasMore()) tris.add(expectInt(it, "triangle index"));
    int[] triArr = new int[tris.size()];
    for (int i = 0; i < triArr.length; i++) triArr[i] = tris.get(i);
    return new Blockage(id, name, resultsId, triArr, type, mat, color, cadId);
  }

  private void parseEvent(String s, List<ANode> nodes, SimpleParser$ParseData data) throws IOException
  {
    KB kb = d_kb;
    // Event lines carry no "N:" index. The first token is the event time.
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(s, false));
    double t = expectDouble(it, "event time");
    String type = expectToken(it, "event type");
    switch (type) {
    case "add_blockage":
      kb.addEvent(t, new EngineOp$AddBlockage(getIx(kb.getBlockages(), expectInt(it, "blockage index"), "blockage")));
      break;
    case "remove_blockage":
      kb.addEvent(t, new EngineOp$RemoveBlockage(getIx(kb.getBlockages(), expectInt(it, "blockage index"), "blockage")));
      break;
    case "set_blockage_speed_mod": {
      Blockage b = getIx(kb.getBlockages(), expectInt(it, "blockage index"), "blockage");
      SpeedModifier$Type mt = parseEnum(SpeedModifier$Type.class, expectToken(it, "speed modifier type"));
      kb.addEvent(t, new EngineOp$SetBlockageSpeedModifier(b, new SpeedModifier(mt, expectDouble(it, "speed modifier value"))));
      break;
    }
    case "open_door": {
      ANode door = getIx(nodes, expectInt(it, "door index"), "door");
      kb.addEvent(t, EngineOp$SetDoorState.openDoor(door));
      break;
    }
    case "close_door": {
      ANode door = getIx(nodes, expectInt(it, "door index"), "door");
      // Without a reopen time, or with a negative one, the door stays closed forever.
      double reopen = it.hasMore() ? expectDouble(it, "reopen time") : -1;
      ITimeEstimate est = reopen < 0 ? ITimeEstimate.FOREVER : new ITimeEstimate$Specific(reopen);
      kb.addEvent(t, EngineOp$SetDoorState.closeDoor(door, est));
      break;
    }
    case "change_door_dir": {
      // The direction comes before the door index here.
      double x = expectDouble(it, "door direction x");
      double y = expectDouble(it, "door direction y");
      ANode door = getIx(nodes, expectInt(it, "door index"), "door");
      kb.addEvent(t, EngineOp$SetDoorState.openAndSetDirection(door, new Vector2d(x, y)));
      break;
    }
    case "set_speed_mod": {
      // The modifier type and value come before the node index.
      SpeedModifier$Type mt = parseEnum(SpeedModifier$Type.class, expectToken(it, "speed modifier type"));
      double v = expectDouble(it, "speed modifier value");
      ANode node = getIx(nodes, expectInt(it, "node index"), "node");
      kb.addEvent(t, new EngineOp$SetSpeedModifier(node, new SpeedModifier(mt, v)));
      break;
    }
    case "set_attractor_influence": {
      AttractorSim a = getIx(data.attractors, expectInt(it, "attractor index"), "attractor");
      kb.addEvent(t, new EngineOp$SetAttractorInfluence(a, expectDouble(it, "influence")));
      break;
    }
    default:
      throw new IOException("Expected an event type (add_blockage, remove_blockage, set_blockage_speed_mod, open_door, "
          + "close_door, change_door_dir, set_speed_mod, set_attractor_influence), got: " + type);
    }
  }

  private void parseQueues(SimpleParser$ParseData data, List<QMetaQueue> queues) throws IOException
  {
    // Base and meta queues share one index space from their "N:" prefixes, so a meta queue's
    // children can be either kind.
    Map<Integer, QMetaQueue> byIx = new HashMap<>();
    for (String s : data.baseQueuesLines) {
      at(s);
      int ix = lineIndex(s);
      JSONObject json = getJsonLine(s, true);
      // restrictedProfs may be absent, and toStrings then gives an empty list.
      List<String> restricted = toStrings((JSONArray)json.get("restrictedProfs"));
      List<QServicePoint> services = new ArrayList<>();
      JSONArray servs = (JSONArray)json.get("services");
      if (servs != null) for (Object o : servs) {
        JSONObject so = (JSONObject)o;
        // Each service point is snapped or projected onto the mesh. Its time comes from a
        // distribution picked by index.
        TriPoint tp = findTriPoint(parsePoint3d(so.get("point").toString()));
        IDistributedVal dist = getIx(data.distributions, toInt(so.get("distindex"), "service time index"), "distribution");
        services.add(new QServicePoint((String)so.get("name"), tp, dist));
      }
      List<QPath> paths = new ArrayList<>();
      JSONArray pathsJ = (JSONArray)json.get("paths");
      if (pathsJ != null) for (Object o : pathsJ) {
        JSONObject po = (JSONObject)o;
        List<TriPoint> pts = new ArrayList<>();
        for (Object p : (JSONArray)po.get("points")) pts.add(findTriPoint(parsePoint3d(p.toString())));
        QPath qp = new QPath((String)po.get("name"), d_kb, pts, toStrings((JSONArray)po.get("pointNames")));
        qp.setForceFollowPath(Boolean.TRUE.equals(po.get("followpath")));
        // spacingIndex is required, because toInt fails on a missing key.
        qp.setCustomSpacing((IDistributedVal<UnitDouble>)getIx(data.distributions, toInt(po.get("spacingIndex"), "path spacing index"), "distribution"));
        qp.setRestrictedProfiles(toStrings((JSONArray)po.get("restrictedProfs")));
        paths.add(qp);
      }
      // base queue sorting urns hold queue indexes
      IUrn<Integer> sortUrn = null;
      Object si = json.get("sortindex");
      // A missing sortindex, or the text "null", means no sort urn.
      if (si != null && !"null".equals(si.toString())) {
        sortUrn = (IUrn<Integer>)getIx(data.distributions, toInt(si, "sort index"), "distribution");
      }
      // With a sort urn the queue balances by probability, otherwise by time.
      QBaseQueue q = new QBaseQueue((String)json.get("name"), toColor(json.get("color")), restricted, services, paths,
          null, sortUrn != null ? QBalancingType.PROBABILITY : QBalancingType.TIME, sortUrn);
      Object rid = json.get("resultsid");
      // resultsid is optional and parsed as a long.
      if (rid != null) q.setResultsID(Long.parseLong(rid.toString()));
      byIx.put(ix, q);
      d_kb.addBaseQueue(q);
    }
    List<Pair<Integer, JSONObject>> metas = new ArrayList<>();
    for (String s : data.metaQueues) {
      at(s);
      int ix = lineIndex(s);
      JSONObject json = getJsonLine(s, true);
      QBalancingType type = QBalancingType.TIME;
      Object sorting = json.get("sorting");
      // The "sorting" value must equal a balancing type's type field exactly. Otherwise TIME
      // stays.
      for (QBalancingType bt : QBalancingType.values()) if (bt.type.equals(sorting)) type = bt;
      QMetaQueue q = new QMetaQueue(type, null);
      byIx.put(ix, q);
      metas.add(new Pair<>(ix, json));
      d_kb.addMetaQueue(q);
    }
    // Children are linked only after all queues exist, so a child may be listed after its parent.
    for (Pair<Integer, JSONObject> m : metas) {
      QMetaQueue q = byIx.get(m.v1);
      JSONArray children = (JSONArray)m.v2.get("children");
      if (children != null) for (Object c : children) {
        QMetaQueue child = byIx.get(toInt(c, "child queue index"));
        // An unknown child index fails.
        if (child == null) throw new IOException("Expected a known queue index, got: " + c);
        q.addChild(child);
        child.setParent(q);
      }
    }
    // queues in index order, as goals name them
    List<Integer> keys = new ArrayList<>(byIx.keySet());
    // Worked example: indexes {0, 1, 3} give [q0, q1, null, q3]. Goals then name a queue by its
    // index as a list position.
    Collections.sort(keys);
    int max = keys.isEmpty() ? -1 : keys.get(keys.size() - 1);
    for (int i = 0; i <= max; i++) queues.add(byIx.get(i));
  }

  private AssistedEvacTeam parseAETeam(String s, int ix, Map<Integer, String> names) throws IOException
  {
    // Format after the index: "goals=3|5,name=Team". Parts are split at every comma.
    String body = stripIndex(s);
    String goals = null;
    String name = null;
    for (String part : body.split(",")) {
      String p = part.trim();
      if (p.startsWith("goals=")) goals = p.substring(6);
      else if (p.startsWith("name=")) name = p.substring(5);
    }
    if (goals == null || name == null) throw new IOException("Expected goals=...,name=... in: " + s);
    List<Integer> order = new ArrayList<>();
    // "NA" means an empty order. Otherwise the occupant ids are separated by '|': "3|5" gives [3,
    // 5].
    if (!"NA".equals(goals)) {
      for (String g : goals.split("\\|")) order.add(parseIntTok(g.trim(), "occupant id"));
    }
    d_aeOrders.put(ix, order);
    // The name "NA" is stored as null.
    String teamName = "NA".equals(name) ? null : name;
    names.put(ix, teamName);
    return new AssistedEvacTeam(teamName, Collections.emptyList(), ix);
  }

  private AttractorSim parseAttractor(JSONObject json, List<ANode> nodes, SimpleParser$ParseData data) throws IOException
  {
    // The enums are matched ignoring case. A missing value fails with the list of allowed names.
    AttractorSim.PlaceType type = parseEnum(AttractorSim.PlaceType.class, (String)json.get("type"));
    AttractorSim.Awareness aw = parseEnum(AttractorSim.Awareness.class, (String)json.get("awareness"));
    AttractorSim.InfluenceFrom from = parseEnum(AttractorSim.InfluenceFrom.class, (String)json.get("influenceFrom"));
    // The behavior is optional and named by its [behaviors] position.
    BehaviorSim beh = json.get("behavior") != null ? getIx(data.behaviors, toInt(json.get("behavior"), "behavior index"), "behavior") : null;
    double radius = 0;
    Set<ANode> rooms = Collections.emptySet();
    // One awareness kind reads a radius, another the set of rooms it covers. All others use radius
    // 0 and no rooms.
    switch (SimpleParser$1.$SwitchMap$inferno$data2$AttractorSim$Awareness[aw.ordinal()]) {
    case 4:
      radius = expectDouble(json, "radius");
      break;
    case 3: {
      rooms = new LinkedIdentityHashSet<>();
      JSONArray r = (JSONArray)json.get("rooms");
      if (r != null) for (Object o : r) rooms.add(getIx(nodes, toInt(o, "room index"), "room"));
      break;
    }
    default:
      break;
    }
    List<Pair<Double, Double>> curve = new ArrayList<>();
    JSONArray ic = (JSONArray)json.get("influenceCurve");
    // Each influenceCurve entry gives a (time, influence) pair, kept in the given order.
    if (ic != null) for (Object o : ic) {
      JSONObject p = (JSONObject)o;
      curve.add(new Pair<>(expectDouble(p, "time"), expectDouble(p, "influence")));
    }
    JSONObject rt = (JSONObject)json.get("reactTime");
    if (rt == null) throw new IOException("Expected reactTime in attractor");
    // The kind of reactTime JSON picks its parser. Distribution indexes are resolved against the
    // [distributions] list.
    IEventTime react = IEventTime.InputFileInfo.findType(rt).fromJson.get(rt,
        (IntFunction<IDistributedVal<UnitDouble>>)(i -> (IDistributedVal<UnitDouble>)data.distributions.get(i)));
    // Without occFilter the attractor applies to every occupant.
    Predicate<? super Occupant> occFilter = Predicates.alwaysTrue();
    JSONObject of = (JSONObject)json.get("occFilter");
    if (of != null) {
      occFilter = (Predicate<? super Occupant>)IOccFilter.InputFileInfo.findType(of).fromJson.get(of,
          (Function<String, Tag>)data.tags::getTag);
    }
    TriPoint loc = null;
    // The location is optional. When given it is snapped or projected onto the mesh.
    if (json.get("location") != null) loc = findTriPoint(toPoint3d(json.get("location"), "attractor location"));
    AttractorSim.Props props = new AttractorSim.Props(
        expectLong(json, "resultsId"),
        (String)json.get("name"), type,
        expectInt(json, "rank"), beh,
        Boolean.TRUE.equals(json.get("requiresCompletion")),
        aw, expectInt(json, "minAwarenessCount"),
        expectDouble(json, "minAwarenessTime"),
        Boolean.TRUE.equals(json.get("forceConsiderationIfUnaware")),
        radius,
        expectDouble(json, "influence"),
        curve, from,
        Boolean.TRUE.equals(json.get("ignoreOccSusc")),
        rooms, react, occFilter);
    return new AttractorSim(props, loc);
  }

  private static Predicate<AttractorSim> parseAttractorFilter(JSONObject json, List<AttractorSim> attractors) throws IOException
  {
    // accept_all and reject_all need no objects. accept and reject take attractor indexes from
    // "objects".
    String action = (String)json.get("action");
    if ("accept_all".equals(action)) return Filters.acceptAll();
    if ("reject_all".equals(action)) return Filters.rejectAll();
    Set<AttractorSim> objs = new LinkedIdentityHashSet<>();
    JSONArray arr = (JSONArray)json.get("objects");
    if (arr != null) for (Object o : arr) objs.add(getIx(attractors, toInt(o, "attractor index"), "attractor"));
    if ("accept".equals(action)) return Filters.accept(objs);
    if ("reject".equals(action)) return Filters.reject(objs);
    throw new IOException("Expected an attractor filter action (accept, reject, accept_all, reject_all), got: " + action);
  }

  /**
   * Body shapes as written by WriteMesh.formatBodyShape: "name=..., type=poly N pts..., height=..,
   * attachedAgentsPositions=N pts.., animTags=N tags.., lateral=b[, model=..][, occavataroffset=x y
   * z][, origin=x y z]" or "type=cylinder, diameter=d|diameterdist=i, height=h|heightdist=i[,
   * geomdiameter=g]".
   */
  private OccProfileSim$IShapeGen parseShape(String s, SimpleParser$ParseData data) throws IOException
  {
    // LinkedHashMap keeps the keys in file order. A repeated key keeps its first place but takes
    // the last value.
    Map<String, String> kv = new LinkedHashMap<>();
    String body = stripIndex(s);
    List<String> parts = splitTopLevel(body, ',');
    String lastKey = null;
    for (String p : parts) {
      String t = p.trim();
      int eq = t.indexOf('=');
      // animTags values are themselves separated by ", ", so a part without a key continues the
      // previous value
      if (eq < 0 || !t.substring(0, eq).matches("[A-Za-z]+")) {
        // A part without a key is only valid after some key has been read.
        if (lastKey == null) throw new IOException("Expected key=value in shape: " + s);
        kv.put(lastKey, kv.get(lastKey) + ", " + t);
        continue;
      }
      lastKey = t.substring(0, eq);
      kv.put(lastKey, t.substring(eq + 1).trim());
    }
    String type = kv.get("type");
    if (type == null) throw new IOException("Expected type= in shape: " + s);
    // Matched by prefix, so any type text starting with "cylinder" counts.
    if (type.startsWith("cylinder")) {
      // Each dimension is either a fixed value or a distribution index.
      ICurve diam = shapeDim(kv, "diameter", "diameterdist", data);
      ICurve height = shapeDim(kv, "height", "heightdist", data);
      UnitDouble geom = kv.containsKey("geomdiameter")
          ? new UnitDouble(parseDoubleTok(kv.get("geomdiameter"), "geometry diameter"), LENGTH_UNIT) : null;
      return new OccProfileSim$CylShapeGen(diam, geom, height);
    } else if (type.startsWith("poly")) {
      // Format: "poly N x1 y1 z1 ...". The first token "poly" is skipped. "poly 2 0 0 0 1 0 0"
      // gives two points.
      SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(getTokens(type, false));
      it.next();
      int np = expectInt(it, "polygon point count");
      Point3d[] pts = new Point3d[np];
      for (int i = 0; i < np; i++) pts[i] = new Point3d(expectDouble(it, "x"), expectDouble(it, "y"), expectDouble(it, "z"));
      // height is required for poly shapes, because a missing value makes parseDoubleTok fail.
      double height = parseDoubleTok(kv.get("height"), "shape height");
      List<Point3d> attached = new ArrayList<>();
      if (kv.containsKey("attachedAgentsPositions")) {
        SimpleParser$TokenIterator ai = new SimpleParser$TokenIterator(getTokens(kv.get("attachedAgentsPositions"), false));
        int na = expectInt(ai, "attached position count");
        for (int i = 0; i < na; i++) attached.add(new Point3d(expectDouble(ai, "x"), expectDouble(ai, "y"), expectDouble(ai, "z")));
      }
      Set<String> animTags = new LinkedHashSet<>();
      if (kv.containsKey("animTags")) {
        SimpleParser$TokenIterator ti = new SimpleParser$TokenIterator(getTokens(kv.get("animTags"), false));
        int nt = expectInt(ti, "animation tag count");
        for (int i = 0; i < nt; i++) animTags.add(expectToken(ti, "animation tag"));
      }
      // A missing or non-"true" lateral means false.
      boolean lateral = Boolean.parseBoolean(kv.get("lateral"));
      String model = kv.get("model");
      // The placeholder "<shape>" stands for no model and becomes "".
      if ("<shape>".equals(model)) model = "";
      Point3d offset = kv.containsKey("occavataroffset") ? parsePoint3d(kv.get("occavataroffset")) : new Point3d();
      Point3d origin = kv.containsKey("origin") ? parsePoint3d(kv.get("origin")) : new Point3d();
      // The name is written quoted, and unquote returns its first token unescaped.
      String name = kv.containsKey("name") ? unquote(kv.get("name")) : "";
      return new OccProfileSim$PolyShapeGen(new VehicleBody(name, origin, pts, height, lateral, attached, animTags, offset, model));
    }
    throw new IOException("Expected a shape type (poly, cylinder), got: " + type);
  }

  private ICurve shapeDim(Map<String, String> kv, String key, String distKey, SimpleParser$ParseData data) throws IOException
  {
    // A fixed value wins over a distribution when both keys are present.
    if (kv.containsKey(key)) return new ConstantCurve(new UnitDouble(parseDoubleTok(kv.get(key), key), LENGTH_UNIT));
    if (kv.containsKey(distKey)) return (ICurve)getIx(data.distributions, parseIntTok(kv.get(distKey), distKey), "distribution");
    throw new IOException("Expected " + key + "= or " + distKey + "= in shape");
  }

  private OccProfileSim parseProfile(JSONObject json, SimpleParser$ParseProfileInfo info) throws IOException
  {
    // Starts from a default profile and overrides only the keys present in the JSON.
    OccProfileSim p = new OccProfileSim();
    for (Object k : json.keySet()) {
      // The map lookup may give null, and the check below turns that into an IOException for an
      // unknown key.
      IPropertySetProp prop = IPropertySetProp.of(OccProfileSim.PROFILE_PROPS_MAP.get(k));
      if (prop.prop == null) throw new IOException("Expected a known profile property, got: " + k);
      Object val = convertProfileProp(prop.prop, json.get(k), info);
      p.setProperty(prop.prop, val);
    }
    return p;
  }

  /** small holder so raw Prop types stay in one place */
  private static final class IPropertySetProp
  {
    /**
     * Null when the looked-up property was unknown.
     */
    final thunderheadeng.util.IPropertySet.Prop prop;

    private IPropertySetProp(thunderheadeng.util.IPropertySet.Prop p) { prop = p; }

    static IPropertySetProp of(thunderheadeng.util.IPropertySet.Prop<?> p) { return new IPropertySetProp(p); }
  }

  /**
   * The reverse of WriteMesh.convertProfilePropToJson: indexes are looked up in the lists of
   * functions, distributions, shapes, restrictions and filters.
   */
  private Object convertProfileProp(thunderheadeng.util.IPropertySet.Prop prop, Object v, SimpleParser$ParseProfileInfo info) throws IOException
  {
    // The text "null" clears only nullable properties. For any other property it falls through as
    // an ordinary value.
    if ("null".equals(v) && prop instanceof OccProfileSim$NullableProp) return null;
    // The order of checks matters: the specific property kinds are tested before the generic
    // fallbacks by value class.
    if (prop instanceof OccProfileSim$Function1dProp) return getIx(info.functions, toInt(v, "function index"), "function");
    if (prop instanceof OccProfileSim$ProfileFunctionProp) {
      // The keyword "fromlevelfundamental" selects the level fundamental. Anything else is a
      // function index.
      if ("fromlevelfundamental".equals(v)) return OccProfileSim$FromLevelFundamental.INSTANCE;
      return new OccProfileSim$ConstProfileFunction(getIx(info.functions, toInt(v, "function index"), "function"));
    }
    if (prop instanceof OccProfileSim$UnitDoubleOccProp) {
      // A plain number gets the property's default unit.
      return new UnitDouble(toDouble(v, prop.key.toString()), ((OccProfileSim$UnitDoubleOccProp)prop).defaultUnit);
    }
    if (prop == OccProfileSim.PROP_COLOR) {
      // Only the first three components are used.
      float[] c = toFloats((JSONArray)v, "profile color");
      return new Point3f(c[0], c[1], c[2]);
    }
    if (prop == OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
      JSONObject jo = (JSONObject)v;
      return IOccFilter.InputFileInfo.findType(jo).fromJson.get(jo, (Function<String, Tag>)info.tags::getTag);
    }
    // Looked up by the written "N:" index of [attractor restrictions].
    if (prop == OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) return getKey(info.attrFiltersMap, toInt(v, "attractor filter index"), "attractor filter");
    // Compared by key rather than identity.
    if (prop.key.equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS.key)) {
      return getKey(info.compRestrictionsMap, toInt(v, "component restriction index"), "component restriction");
    }
    if (prop == OccProfileSim.PROP_SPEED_IN_SMOKE) return parseSpeedInSmoke((JSONObject)v, info.functions);
    if (prop == OccProfileSim.PROP_SPACING) {
      JSONObject jo = (JSONObject)v;
      // The "val" value is a curve JSON, parsed directly rather than looked up by index.
      return new OccProfileSim$Spacing(parseEnum(OccProfileSim$SpacingType.class, (String)jo.get("type")),
          parseCurve((JSONObject)jo.get("val")));
    }
    // For typed properties, shapes, distributions and functions are indexes into their lists.
    // Other types go through parseValue.
    Class<?> cls = prop instanceof OccProfileSim$Prop ? ((OccProfileSim$Prop)prop).getType() : null;
    if (cls != null) {
      if (OccProfileSim$IShapeGen.class.isAssignableFrom(cls)) return getIx(info.occShapes, toInt(v, "shape index"), "shape");
      if (IDistributedVal.class.isAssignableFrom(cls)) return getIx(info.distributions, toInt(v, "distribution index"), "distribution");
      if (IFunction1d.class.isAssignableFrom(cls)) return getIx(info.functions, toInt(v, "function index"), "function");
      Object val = parseValue(v, cls);
      // When parseValue cannot convert, the checks below get a turn.
      if (val != null) return val;
    }
    // A number for a property whose default is a distribution is taken as a distribution index.
    if (v instanceof Number && prop.defVal instanceof IDistributedVal) {
      return getIx(info.distributions, toInt(v, "distribution index"), "distribution");
    }
    // Anything unmatched is stored as the raw JSON value.
    return v;
  }

  private static SpeedInSmokeSim parseSpeedInSmoke(JSONObject jo, List<IFunction1d> functions) throws IOException
  {
    SpeedInSmoke.Mode mode = parseEnum(SpeedInSmoke.Mode.class, (String)jo.get("mode"));
    SpeedInSmoke.FuncType ft = parseEnum(SpeedInSmoke.FuncType.class, (String)jo.get("customFuncVisType"));
    // The visibility threshold is a length in meters.
    UnitDouble th = new UnitDouble(toDouble(jo.get("customFuncVisThreshold"), "customFuncVisThreshold"), LENGTH_UNIT);
    // The custom function is optional.
    IFunction1d f = jo.get("customFuncVis") != null ? getIx(functions, toInt(jo.get("customFuncVis"), "function index"), "function") : null;
    return new SpeedInSmokeSim(mode, th, ft, f);
  }

  /**
   * Occupants: the profile is applied with the occupant's seeds, then the values written because
   * they differ from the profile replace the drawn ones.
   */
  private Occupant parseOcc(JSONObject json, OccAdder adder, SimpleParser$OccPropParser pp, SimpleParser$ParseData data,
      SimpleParser$ParseProfileInfo info) throws IOException
  {
    KB kb = d_kb;
    // The profile and behavior are positions in their sections.
    OccProfileSim prof = getIx(data.profiles, toInt(json.get("profile"), "profile index"), "profile");
    BehaviorSim beh = getIx(data.behaviors, toInt(json.get("behavior"), "behavior index"), "behavior");
    Object locObj = json.get("loc");
    if (locObj == null) throw new IOException("Expected loc in occupant");
    Point3d loc = parsePoint3d(locObj.toString());
    String name = json.get("name") != null ? json.get("name").toString() : "";
    // Without rseed a new seed is drawn. orientSeed defaults to rseed.
    long rseed = json.get("rseed") != null ? toLong(json.get("rseed"), "rseed") : OccProfileSim.newSeed();
    long orientSeed = json.get("orientSeed") != null ? toLong(json.get("orientSeed"), "orientSeed") : rseed;
    Occupant oc = adder.add(name, rseed, orientSeed, prof, beh, loc, kb);
    // A null from the adder means the location is not on the mesh.
    if (oc == null) throw new IOException("Expected an occupant location on the navigation mesh, got: " + loc);
    // A written id replaces the one the adder gave, so groups can find the occupant by that id.
    if (json.get("id") != null) oc.id = toInt(json.get("id"), "occupant id");
    // Values are drawn by seed, and this Random is passed along with the explicit seeds.
    Random r = new Random();
    // Applies every profile property with the main seed first.
    prof.applyToOcc(oc, r, oc.rseed, p -> true, kb);
    // Then redraws the initial orientation with its own seed, so it follows orientSeed.
    prof.applyToOcc(oc, r, oc.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);
    oc.name = name;

    // shape
    Object shape = json.get(OccProfileSim.PROP_SHAPE.key);
    // A shape index regenerates the body from that shape. Otherwise fixed OccProfile diameter and
    // height build a cylinder.
    if (shape != null) {
      OccProfileSim$IShapeGen g = getIx(info.occShapes, toInt(shape, "shape index"), "shape");
      oc.bodyShape = g.generateShape(oc, r, oc.getSeed(OccProfileSim.PROP_SHAPE), kb);
    } else if (json.get("OccProfile.DIAMETER") != null) {
      double d = toDouble(json.get("OccProfile.DIAMETER"), "diameter");
      double h = toDouble(json.get("OccProfile.HEIGHT"), "height");
      UnitDouble gd = json.get("OccProfile.GEOM_DIAMETER") != null
          ? new UnitDouble(toDouble(json.get("OccProfile.GEOM_DIAMETER"), "geometry diameter"), LENGTH_UNIT) : null;
      OccProfileSim$CylShapeGen g = new OccProfileSim$CylShapeGen(new ConstantCurve(new UnitDouble(d, LENGTH_UNIT)), gd,
          new ConstantCurve(new UnitDouble(h, LENGTH_UNIT)));
      oc.bodyShape = g.generateShape(oc, r, oc.rseed, kb);
    }
    Object avatar = json.get(OccProfileSim.PROP_OCCMODEL.key);
    // "<null>" clears the avatar.
    if (avatar != null) oc.avatar = "<null>".equals(avatar) ? null : avatar.toString();
    if (has(json, OccProfileSim.PROP_MAXVEL)) oc.maxVel = (float)getD(json, OccProfileSim.PROP_MAXVEL);
    // Stored as the reciprocal: an acceleration time of 0.5 gives accelFactor 2.
    if (has(json, OccProfileSim.PROP_ACCEL_TIME)) oc.accelFactor = 1f / (float)getD(json, OccProfileSim.PROP_ACCEL_TIME);
    if (has(json, OccProfileSim.PROP_COLOR)) {
      Point3f c = parsePoint3f(json.get(OccProfileSim.PROP_COLOR.key).toString());
      // Each 0..1 component is converted to a byte with toCCb.
      oc.visColor = new javax.vecmath.Color3b(thunderheadeng.util.theUtil.toCCb(c.x), thunderheadeng.util.theUtil.toCCb(c.y),
          thunderheadeng.util.theUtil.toCCb(c.z));
    }
    if (has(json, OccProfileSim.PROP_REAC_TIME)) oc.reacTime = (float)getD(json, OccProfileSim.PROP_REAC_TIME);
    if (has(json, OccProfileSim.PROP_PRIORITY_LEVEL)) oc.priority = getD(json, OccProfileSim.PROP_PRIORITY_LEVEL);
    if (has(json, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST)) oc.minSqueezeFactor = (float)getD(json, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST);
    if (has(json, OccProfileSim.PROP_PERSIST_TIME)) oc.persistTime = (float)getD(json, OccProfileSim.PROP_PERSIST_TIME);
    if (has(json, OccProfileSim.PROP_COLLISION_RESPONSE_TIME)) oc.collisionResponseTime = (float)getD(json, OccProfileSim.PROP_COLLISION_RESPONSE_TIME);
    // comfortDist uses a plain key rather than a profile property.
    if (json.get("comfortDist") != null) oc.comfortDist = (float)toDouble(json.get("comfortDist"), "comfortDist");
    if (has(json, OccProfileSim.PROP_SOCIAL_DIST_FILTER)) {
      oc.socialDistFilter = (Predicate<Occupant>)convertProfileProp(OccProfileSim.PROP_SOCIAL_DIST_FILTER,
          json.get(OccProfileSim.PROP_SOCIAL_DIST_FILTER.key), info);
    }
    if (has(json, OccProfileSim.PROP_SOCIAL_DIST)) oc.socialDist = (float)getD(json, OccProfileSim.PROP_SOCIAL_DIST);
    if (has(json, OccProfileSim.PROP_SLOW_FACTOR)) oc.slowFactor = (float)getD(json, OccProfileSim.PROP_SLOW_FACTOR);
    // getB is called only after has() has checked that the key is present.
    if (has(json, OccProfileSim.PROP_ASSIST)) oc.reqAssistedBy = getB(json, OccProfileSim.PROP_ASSIST);
    if (has(json, OccProfileSim.PROP_REQUIRES_ASSISTANCE)) oc.requiresAssistance = getB(json, OccProfileSim.PROP_REQUIRES_ASSISTANCE);
    if (has(json, OccProfileSim.PROP_OBEY_ONEWAY_DOORS)) oc.obeyOnewayDoors = getB(json, OccProfileSim.PROP_OBEY_ONEWAY_DOORS);
    if (has(json, OccProfileSim.PROP_ESCALATOR_PREF)) {
      oc.movingTerrainPref = parseEnum(EscalatorPreference.class, json.get(OccProfileSim.PROP_ESCALATOR_PREF.key).toString());
    }
    if (has(json, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR)) oc.localQueueTimeFactor = getD(json, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR);
    if (has(json, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR)) oc.localTravelTimeFactor = getD(json, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR);
    if (has(json, OccProfileSim.PROP_TAIL_TIME_FACTOR)) oc.tailTimeFactor = getD(json, OccProfileSim.PROP_TAIL_TIME_FACTOR);
    if (has(json, OccProfileSim.PROP_CURR_DOOR_PREF)) oc.currDoorFactor = getD(json, OccProfileSim.PROP_CURR_DOOR_PREF);
    if (has(json, OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY)) oc.distTravelledFactor = getD(json, OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY);
    if (has(json, OccProfileSim.PROP_BOUNDARY_LAYER)) oc.boundaryLayer = (float)getD(json, OccProfileSim.PROP_BOUNDARY_LAYER);
    if (has(json, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT)) oc.outputTimeHistory = (int)getD(json, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT);
    // speed functions
    applyOccProp(oc, r, json, OccProfileSim.PROP_FUNDAMENTAL, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_STAIR_SPEED_UP, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_STAIR_SPEED_DOWN, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_RAMP_SPEED_UP, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_RAMP_SPEED_DOWN, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN, info);
    applyOccProp(oc, r, json, OccProfileSim.PROP_SPEED_IN_SMOKE, info);
    if (has(json, OccProfileSim.PROP_INIT_ORIENT)) {
      // displayOrient gets its own copy so the two vectors do not share state.
      Vector3d o = new Vector3d(parsePoint3d(json.get(OccProfileSim.PROP_INIT_ORIENT.key).toString()));
      oc.orient = o;
      oc.displayOrient = new Vector3d(o);
    }
    if (has(json, OccProfileSim.PROP_RESTRICTED_COMPONENTS)) {
      // The restriction is looked up by the written index and applied through the property.
      applyOccProp(oc, r, json, OccProfileSim.PROP_RESTRICTED_COMPONENTS, info);
    }
    if (has(json, OccProfileSim.PROP_ELEVATOR_WAIT_TIME)) {
      // A single number becomes a constant curve in seconds and is applied through the property.
      IDistributedVal c = new ConstantCurve(new UnitDouble(getD(json, OccProfileSim.PROP_ELEVATOR_WAIT_TIME), TIME_UNIT));
      OccProfileSim.PROP_ELEVATOR_WAIT_TIME.apply(oc, r, oc.rseed, (ICurve)c, kb);
    }
    if (has(json, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK)) oc.attractorSuscSeek = (float)getD(json, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK);
    if (has(json, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE)) oc.attractorSuscIdle = (float)getD(json, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE);
    if (has(json, OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS)) {
      // allowedAttractors is the filter stored under the written index.
      oc.allowedAttractors = getKey(info.attrFiltersMap, toInt(json.get(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS.key), "attractor filter index"), "attractor filter");
    }
    if (has(json, OccProfileSim.PROP_TAGS)) {
      Set<Tag> tagSet = new LinkedIdentityHashSet<>();
      // Tags are resolved by name.
      for (Object t : (JSONArray)json.get(OccProfileSim.PROP_TAGS.key)) tagSet.add(info.tags.getTag(t.toString()));
      // The generator's tags are committed before being assigned, so any tag just created exists
      // in the KB.
      info.tags.commitToKb(kb);
      kb.replaceClearableTags(oc, tagSet);
    }
    // Animation tags keep their order and drop duplicates.
    if (has(json, OccProfileSim.PROP_ANIMS_IDLE)) oc.animTagsIdling = new LinkedHashSet<>(toStrings((JSONArray)json.get(OccProfileSim.PROP_ANIMS_IDLE.key)));
    if (has(json, OccProfileSim.PROP_ANIMS_MOVING)) oc.animTagsMoving = new LinkedHashSet<>(toStrings((JSONArray)json.get(OccProfileSim.PROP_ANIMS_MOVING.key)));
    return oc;
  }

  private static boolean has(JSONObject json, thunderheadeng.util.IPropertySet.Prop<?> prop)
  {
    // An absent key and a JSON null are treated alike.
    return json.get(prop.key) != null;
  }

  private static double getD(JSONObject json, thunderheadeng.util.IPropertySet.Prop<?> prop) throws IOException
  {
    return toDouble(json.get(prop.key), prop.key.toString());
  }

  private static boolean getB(JSONObject json, thunderheadeng.util.IPropertySet.Prop<?> prop)
  {
    Object v = json.get(prop.key);
    // Accepts the boolean true or the text "true" in any case. v must not be null, which callers
    // ensure through has().
    return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(v.toString());
  }

  /** applies a value written for the occupant through the property's own apply function */
  private void applyOccProp(Occupant oc, Random r, JSONObject json, OccProfileSim$IOccProp prop, SimpleParser$ParseProfileInfo info)
      throws IOException
  {
    // The raw Prop gives the JSON key and the conversion. The value is applied with the occupant's
    // main seed.
    thunderheadeng.util.IPropertySet.Prop p = (thunderheadeng.util.IPropertySet.Prop)prop;
    Object v = json.get(p.key);
    // Absent properties keep the value the profile gave.
    if (v == null) return;
    prop.apply(oc, r, oc.rseed, convertProfileProp(p, v, info), d_kb);
  }

  private OccGroup parseGroup(JSONObject json, int id, Map<Integer, Occupant> occById) throws IOException
  {
    // maxDistance and slowdownTime are required. templateColor is optional.
    OccGroup g = new OccGroup(id, (String)json.get("name"), expectDouble(json, "maxDistance"), expectDouble(json, "slowdownTime"),
        Boolean.TRUE.equals(json.get("requiresLeader")), Boolean.TRUE.equals(json.get("respectSocialDist")),
        toColor(json.get("color")), json.get("templateColor") != null ? toColor(json.get("templateColor")) : null);
    JSONArray members = (JSONArray)json.get("members");
    // Members and the leader are occupant ids, not positions. An unknown id fails.
    if (members != null) for (Object m : members) {
      Occupant o = occById.get(toInt(m, "member id"));
      if (o == null) throw new IOException("Expected a known occupant id, got: " + m);
      g.addOccOnInit(o);
    }
    if (json.get("leader") != null) {
      Occupant o = occById.get(toInt(json.get("leader"), "leader id"));
      if (o == null) throw new IOException("Expected a known occupant id for the leader, got: " + json.get("leader"));
      g.addLeaderOnInit(o);
    }
    return g;
  }

  /**
   * Group templates are named by their ID (sources' urns, join_group_type goals) but written
   * without it. The KB lists exactly the templates that sources use, in ID order, so the IDs
   * named by the sources, sorted, are the IDs of the listed templates. Null when they do not
   * match up; the position is then the ID.
   */
  private List<Integer> groupTemplateIds(SimpleParser$ParseData data) throws IOException
  {
    // The TreeSet sorts the ids and drops duplicates across sources.
    java.util.TreeSet<Integer> ids = new java.util.TreeSet<>();
    for (String s : data.occSourcesLines) {
      at(s);
      Object gt = getJsonLine(s, true).get("groupTemplates");
      if (gt == null) continue;
      IUrn<?> urn = (IUrn<?>)getIx(data.distributions, toInt(gt, "group template distribution index"), "distribution");
      // Only Number keys count. Null or other keys in the urn are skipped.
      for (Object k : urn.getWeights().keySet()) if (k instanceof Number) ids.add(((Number)k).intValue());
    }
    // A count mismatch means ids and lines cannot be paired, and positions are used instead.
    if (ids.size() != data.occGroupTypeLines.size()) return null;
    return new ArrayList<>(ids);
  }

  private OccGroupType parseGroupType(JSONObject json, int id, SimpleParser$ParseData data) throws IOException
  {
    boolean allowSmaller = Boolean.TRUE.equals(json.get("allowSmallerGroups"));
    // The minimum and preferred member counts are optional distribution indexes.
    ICurve min = json.get("minNumberOfMembers") != null
        ? (ICurve)getIx(data.distributions, toInt(json.get("minNumberOfMembers"), "distribution index"), "distribution") : null;
    ICurve pref = json.get("prefNumberOfMembers") != null
        ? (ICurve)getIx(data.distributions, toInt(json.get("prefNumberOfMembers"), "distribution index"), "distribution") : null;
    boolean exact = Boolean.TRUE.equals(json.get("exactDistanceCalculation"));
    // The height multiplier defaults to 1.0.
    double height = json.get("heightMultiplier") != null ? expectDouble(json, "heightMultiplier") : 1.0;
    boolean specify = Boolean.TRUE.equals(json.get("specifyProfiles"));
    Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
    // Per-profile creation data is read only when specifyProfiles is true. The map stays null
    // otherwise.
    if (specify) {
      profMap = new LinkedHashMap<>();
      JSONArray profs = (JSONArray)json.get("profiles");
      if (profs != null) for (Object o : profs) {
        JSONObject po = (JSONObject)o;
        OccProfileSim p = getIx(data.profiles, toInt(po.get("profile"), "profile index"), "profile");
        // Each listed profile needs its own preferred-count distribution. Its minimum is optional.
        ICurve pPref = (ICurve)getIx(data.distributions, toInt(po.get("prefNumberOfMembers"), "distribution index"), "distribution");
        boolean pSmaller = Boolean.TRUE.equals(po.get("allowSmallerGroups"));
        ICurve pMin = po.get("minNumberOfMembers") != null
            ? (ICurve)getIx(data.distributions, toInt(po.get("minNumberOfMembers"), "distribution index"), "distribution") : null;
        profMap.put(p, new OccGroupType.GroupCreationData(pPref, pSmaller, pMin));
      }
    }
    // The leader profile is optional.
    OccProfileSim leader = json.get("leaderProfile") != null
        ? getIx(data.profiles, toInt(json.get("leaderProfile"), "profile index"), "profile") : null;
    return new OccGroupType(id, (String)json.get("name"), expectDouble(json, "maxDistance"), expectDouble(json, "slowdownTime"),
        Boolean.TRUE.equals(json.get("requiresLeader")), min, pref, allowSmaller, exact, height, specify, profMap, leader,
        Boolean.TRUE.equals(json.get("restrictRoom")), toColor(json.get("color")), Boolean.TRUE.equals(json.get("ungrouped")),
        Boolean.TRUE.equals(json.get("respectSocialDist")));
  }

  private OccSource parseOccSource(JSONObject json, List<ANode> nodes, SimpleParser$ParseData data, List<OccGroupType> groupTypes)
      throws IOException
  {
    JSONObject fr = (JSONObject)json.get("occSourceFlowrate");
    if (fr == null) throw new IOException("Expected occSourceFlowrate in occupant source");
    // The flowrate type is turned into text first, so a missing type looks up "null" and fails.
    SimpleParser$FlowrateParser fp = FLOWRATE_PARSERS.get(String.valueOf(fr.get("type")));
    if (fp == null) throw new IOException("Expected a flowrate type (auc, distributed, randomized), got: " + fr.get("type"));
    IOccSourceFlowrate flowrate;
    try {
      // Function indexes in the flowrate JSON resolve against [functions]. Non-IO failures are
      // wrapped as IOExceptions.
      flowrate = fp.parse(fr, i -> data.functions.get(i));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Expected a valid occupant source flowrate: " + e.getMessage(), e);
    }
    // Both urns are required and map indexes to profiles and behaviors.
    IUrn<OccProfileSim> profUrn = mapUrn(json.get("profiles"), data, data.profiles, "profile");
    IUrn<BehaviorSim> behUrn = mapUrn(json.get("behaviors"), data, data.behaviors, "behavior");
    IUrn<OccGroupType> groupUrn = null;
    if (json.get("groupTemplates") != null) {
      // The template urn holds template IDs, which are matched on getID, not on list position.
      IUrn<Integer> ix = (IUrn<Integer>)getIx(data.distributions, toInt(json.get("groupTemplates"), "distribution index"), "distribution");
      LinkedIdentityHashMap<OccGroupType, Double> m = new LinkedIdentityHashMap<>();
      for (Map.Entry<Integer, Double> e : ix.getWeights().entrySet()) {
        OccGroupType gt = null;
        for (OccGroupType t : groupTypes) if (e.getKey() != null && t.getID() == e.getKey()) gt = t;
        m.put(gt, e.getValue());
      }
      groupUrn = UrnUtil.newUrn(m);
    }
    JSONObject bounds = (JSONObject)json.get("bounds");
    // bounds with min and max is required.
    AABox box = new AABox(parsePoint3d(bounds.get("min").toString()), parsePoint3d(bounds.get("max").toString()));
    ICurve orient = json.get("initialOrient") != null
        ? (ICurve)getIx(data.distributions, toInt(json.get("initialOrient"), "distribution index"), "distribution") : null;
    // The component is optional.
    ANode comp = json.get("component") != null ? getIx(nodes, toInt(json.get("component"), "component index"), "component") : null;
    List<Point3d> locs = new ArrayList<>();
    JSONArray la = (JSONArray)json.get("locations");
    // The spawn locations are kept as written, without snapping them to the mesh.
    if (la != null) for (Object o : la) locs.add(toPoint3d(o, "spawn location"));
    // seed is required.
    return new OccSource(d_kb, (String)json.get("name"), box, flowrate, profUrn, behUrn, toLong(json.get("seed"), "seed"),
        Boolean.TRUE.equals(json.get("enforceFlowrate")), orient, Boolean.TRUE.equals(json.get("emitAtMaxVel")), comp, groupUrn, locs);
  }

  /** an urn of indexes (a distribution) turned into an urn of the indexed objects */
  private static <T> IUrn<T> mapUrn(Object distIx, SimpleParser$ParseData data, List<T> objs, String what) throws IOException
  {
    // Worked example: a urn {0: 0.3, 2: 0.7} over profiles gives {profile 0: 0.3, profile 2: 0.7}.
    // A null key or an out-of-range index fails.
    IUrn<Integer> ix = (IUrn<Integer>)getIx(data.distributions, toInt(distIx, what + " distribution index"), "distribution");
    LinkedIdentityHashMap<T, Double> m = new LinkedIdentityHashMap<>();
    for (Map.Entry<Integer, Double> e : ix.getWeights().entrySet()) {
      if (e.getKey() == null) throw new IOException("Expected a " + what + " index in the distribution");
      m.put(getIx(objs, ((Number)e.getKey()).intValue(), what), e.getValue());
    }
    return UrnUtil.newUrn(m);
  }

  // ------------------------------------------------------------------ goals

  /** splits a behavior script at the ';' that separate goals */
  private static List<String> splitScript(String script)
  {
    // Worked example: "goto exit any; wait mode X curve 3;" gives "goto exit any" and "wait mode X
    // curve 3". The empty text after the last ';' is dropped.
    List<String> out = new ArrayList<>();
    for (String g : splitTopLevel(script, ';')) {
      if (!g.trim().isEmpty()) out.add(g.trim());
    }
    return out;
  }

  private IGoal parseGoal(String g, List<ANode> nodes, List<QMetaQueue> queues, SimpleParser$ParseGoalInfo info) throws IOException
  {
    // The full token list is kept because elevator goals parse it themselves.
    List<String> toks = tokenize(g);
    SimpleParser$TokenIterator it = new SimpleParser$TokenIterator(toks);
    // Goal names are matched ignoring case.
    String cmd = expectToken(it, "goal").toLowerCase(Locale.US);
    switch (cmd) {
    case "goto": {
      String what = expectToken(it, "goto target").toLowerCase(Locale.US);
      switch (what) {
      case "exit": {
        // "any" (an empty list) is the null of ExitGoal: every exit
        List<ANode> exits = parseNodeList(it, nodes);
        // An empty list, from "any" or from no indexes, means every exit.
        return new ExitGoal(exits.isEmpty() ? null : exits);
      }
      case "room":
        // "any" gives RoomGoal an empty list.
        return new RoomGoal(parseNodeList(it, nodes));
      case "point": {
        // Format: "goto point ( x y z ) radius". The point is snapped or projected onto the mesh.
        Point3d p = expectTuple3d(it, "goal point");
        double radius = expectDouble(it, "goal radius");
        return new PointGoal(findTriPoint(p), radius);
      }
      case "queue":
        return new QueueGoal(getIx(queues, expectInt(it, "queue index"), "queue"));
      case "occtargets": {
        // Format: "goto occtargets distPref prioPref idx ...". Every remaining token is a target
        // position.
        OccTargetGoal$DistancePref dp = parseEnum(OccTargetGoal$DistancePref.class, expectToken(it, "distance preference"));
        OccTargetGoal$PriorityPref pp = parseEnum(OccTargetGoal$PriorityPref.class, expectToken(it, "priority preference"));
        List<OccTarget> targets = new ArrayList<>();
        while (it.hasMore()) targets.add(getIx(info.occTargets, expectInt(it, "occupant target index"), "occupant target"));
        return new OccTargetGoal(targets, dp, pp);
      }
      case "dynamic_target":
        // The JSON must be one quoted token, which tokenize keeps whole.
        return DynamicTargetGoal.fromJson(d_kb, getJsonLine(expectToken(it, "dynamic target JSON"), false),
            (Function<String, Tag>)info.tags::getTag);
      case "elevator":
        // Gets the whole token list, starting with the command itself.
        return ElevatorParserTxt.parseElevatorGoal(d_kb.getElevatorModel(), toks);
      default:
        throw new IOException("Expected a goto target (exit, room, point, queue, occtargets, dynamic_target, elevator), got: " + what);
      }
    }
    case "wait": {
      // Format: "wait mode M curve I".
      WaitMode mode = expectMode(it);
      expectKeyword(it, "curve");
      return new WaitGoal(mode, (IDistributedVal<UnitDouble>)getIx(info.distributions, expectInt(it, "wait distribution index"), "distribution"));
    }
    case "wait_until": {
      String key = expectToken(it, "wait_until type");
      WaitMode mode = expectMode(it);
      IEventTime src;
      // The type may be written as its key or its enum name, ignoring case.
      if (IEventTime.InputFileInfo.SIMPLE.key.equalsIgnoreCase(key) || IEventTime.InputFileInfo.SIMPLE.name().equalsIgnoreCase(key)) {
        src = new IEventTime.SimpleEventTime(distU(info, expectInt(it, "wait time index")));
      } else if (IEventTime.InputFileInfo.CYCLE.key.equalsIgnoreCase(key) || IEventTime.InputFileInfo.CYCLE.name().equalsIgnoreCase(key)) {
        // CYCLE takes an initial-time distribution and an interval distribution.
        src = new IEventTime.CycledEventTime(distU(info, expectInt(it, "initial time index")), distU(info, expectInt(it, "interval time index")));
      } else if (IEventTime.InputFileInfo.LIST.key.equalsIgnoreCase(key) || IEventTime.InputFileInfo.LIST.name().equalsIgnoreCase(key)) {
        List<ICurve> curves = new ArrayList<>();
        while (it.hasMore()) curves.add((ICurve)getIx(info.distributions, expectInt(it, "time index"), "distribution"));
        src = new IEventTime.ListedEventTime(curves);
      } else {
        throw new IOException("Expected a wait_until type (SIMPLE, CYCLE, LIST), got: " + key);
      }
      return new WaitUntilGoal(mode, src);
    }
    case "wait_until_inside":
      return new WaitUntilInsideGoal(parseNodeList(it, nodes));
    case "change_counter": {
      Counter c = getIx(info.counters, expectInt(it, "counter index"), "counter");
      String op = expectToken(it, "counter operator (+, -, *, /)");
      BigDecimalOp.Type t;
      switch (op) {
      case "+": t = BigDecimalOp.Type.ADD; break;
      case "-": t = BigDecimalOp.Type.SUBTRACT; break;
      case "*": t = BigDecimalOp.Type.MULTIPLY; break;
      case "/": t = BigDecimalOp.Type.DIVIDE; break;
      default: throw new IOException("Expected a counter operator (+, -, *, /), got: " + op);
      }
      // The operand is parsed as an exact BigDecimal.
      return new ChangeCounterGoal(c, new BigDecimalOp(t, expectDecimal(it, "counter operand")));
    }
    case "wait_counter": {
      WaitMode mode = expectMode(it);
      Counter c = getIx(info.counters, expectInt(it, "counter index"), "counter");
      String cond = expectToken(it, "condition (==, >=, >, <=, <)");
      ComparePredicate.Type t;
      switch (cond) {
      case "==": t = ComparePredicate.Type.EQUAL; break;
      case ">=": t = ComparePredicate.Type.GEQUAL; break;
      case ">": t = ComparePredicate.Type.GREATER; break;
      case "<=": t = ComparePredicate.Type.LEQUAL; break;
      case "<": t = ComparePredicate.Type.LESS; break;
      default: throw new IOException("Expected a condition (==, >=, >, <=, <), got: " + cond);
      }
      // Format: "wait_counter mode M idx cond value", for example "wait_counter mode X 0 >= 5".
      return new WaitForCounterGoal(mode, c, new ComparePredicate<BigDecimal, BigDecimal>(t, expectDecimal(it, "counter value")));
    }
    case "join_group": {
      int id = expectInt(it, "group id");
      // Group ids equal their positions, so this finds the group at that position.
      for (OccGroup grp : info.groups) if (grp.getID() == id) return new JoinOccGroupGoal(grp);
      throw new IOException("Expected a known group id, got: " + id);
    }
    case "join_group_type": {
      int id = expectInt(it, "group template id");
      // Template ids may differ from positions, so they are matched on getID.
      for (OccGroupType grp : info.groupTypes) if (grp.getID() == id) return new JoinOccGroupGoal(grp);
      throw new IOException("Expected a known group template id, got: " + id);
    }
    case "set_prop": {
      String key = expectToken(it, "profile property");
      // The value comes from a quoted JSON object of the form {"val": ...} and is converted like a
      // profile value.
      JSONObject v = getJsonLine(expectToken(it, "property value JSON"), false);
      thunderheadeng.util.IPropertySet.Prop prop = OccProfileSim.PROFILE_PROPS_MAP.get(key);
      // Only properties that can be applied to an occupant are accepted.
      if (!(prop instanceof OccProfileSim$IOccProp)) throw new IOException("Expected an occupant property, got: " + key);
      return new SetOccPropGoal((OccProfileSim$IOccProp)prop, convertProfileProp(prop, v.get("val"), info));
    }
    case "set_prop_to_profile": {
      String key = expectToken(it, "profile property");
      thunderheadeng.util.IPropertySet.Prop prop = OccProfileSim.PROFILE_PROPS_MAP.get(key);
      if (!(prop instanceof OccProfileSim$IOccProp)) throw new IOException("Expected an occupant property, got: " + key);
      return new SetOccPropToProfileGoal((OccProfileSim$IOccProp)prop);
    }
    case "get_assistance": {
      WaitMode mode = expectMode(it);
      Set<AssistedEvacTeam> teams = new LinkedIdentityHashSet<>();
      while (it.hasMore()) teams.add(getIx(info.teams, expectInt(it, "team index"), "assisted evacuation team"));
      return new WaitForAssistanceGoal(mode, teams);
    }
    case "detach_assistants":
      // These goals take no arguments and are shared instances.
      return DetachGoal.DETACH_ALL;
    case "assist":
      return new AssistOccupantsGoal(getIx(info.teams, expectInt(it, "team index"), "assisted evacuation team"));
    case "wait_until_all_tagged": {
      WaitMode mode = expectMode(it);
      Set<Tag> tags = new LinkedIdentityHashSet<>(parseTagList(it, info.tags));
      // Waits until all the given tags are set. The two other predicates accept everything.
      return new WaitUntilTaggedGoal(mode, Predicates.alwaysTrue(), Predicates.alwaysTrue(), Filters.accept(tags));
    }
    case "wait_until_end":
      return new WaitUntilEndGoal(expectMode(it));
    case "tag":
      return new ChangeTagGoal(ChangeTagGoal$Op.TAG, parseTagList(it, info.tags));
    case "untag":
      return new ChangeTagGoal(ChangeTagGoal$Op.UNTAG, parseTagList(it, info.tags));
    case "set_tag":
      return new SetTagGoal(new LinkedIdentityHashSet<>(parseTagList(it, info.tags)));
    case "look_at":
      return LookAtGoal.fromJson(getJsonLine(expectToken(it, "look_at JSON"), false), (Function<String, Tag>)info.tags::getTag);
    case "look_ahead":
      return new LookAheadGoal();
    case "fill_room":
      return FillRoomGoal.ALWAYS;
    case "fill_room_if_necessary":
      return FillRoomGoal.ONLY_IF_NECESSARY;
    case "change_behavior":
      // The distribution's keys are behavior positions, mapped like in mapUrn.
      return new ChangeBehaviorGoal(mapUrnIx(info.distributions, expectInt(it, "behavior distribution index"), info.behaviors, "behavior"));
    case "change_profile":
      return new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER,
          mapUrnIx(info.distributions, expectInt(it, "profile distribution index"), info.profiles, "profile"));
    case "create_attractor": {
      CreateAttractorGoal$LocationMode mode = parseEnum(CreateAttractorGoal$LocationMode.class, expectToken(it, "location mode"));
      TriPoint loc = null;
      // A location is read only in FIXED_LOCATION mode. The remaining tokens are attractor
      // indexes.
      if (mode == CreateAttractorGoal$LocationMode.FIXED_LOCATION) loc = findTriPoint(expectTuple3d(it, "attractor location"));
      List<AttractorSim> attrs = new ArrayList<>();
      while (it.hasMore()) attrs.add(getIx(info.attractors, expectInt(it, "attractor index"), "attractor"));
      return new CreateAttractorGoal(attrs, mode, loc);
    }
    case "destroy_attractor": {
      List<AttractorSim> attrs = new ArrayList<>();
      while (it.hasMore()) attrs.add(getIx(info.attractors, expectInt(it, "attractor index"), "attractor"));
      return new DestroyAttractorGoal(attrs);
    }
    case "remove_self":
      return RemoveSelfGoal.INSTANCE;
    case "abandon_occ_locs":
      // Which is matched ignoring case, for example MOST_RECENT or ALL.
      return new AbandonOccTargetsGoal(parseEnum(AbandonOccTargetsGoal.Which.class, expectToken(it, "which (MOST_RECENT, ALL)")));
    default:
      throw new IOException("Expected a goal, got: " + cmd);
    }
  }

  private static IDistributedVal<UnitDouble> distU(SimpleParser$ParseGoalInfo info, int ix) throws IOException
  {
    // The distribution is taken as a distribution of times.
    return (IDistributedVal<UnitDouble>)getIx(info.distributions, ix, "distribution");
  }

  private static <T> IUrn<T> mapUrnIx(List<IDistributedVal<?>> dists, int ix, List<T> objs, String what) throws IOException
  {
    // Same mapping as mapUrn, but over a given distribution list and index.
    IUrn<Integer> urn = (IUrn<Integer>)getIx(dists, ix, "distribution");
    LinkedIdentityHashMap<T, Double> m = new LinkedIdentityHashMap<>();
    for (Map.Entry<Integer, Double> e : urn.getWeights().entrySet()) {
      if (e.getKey() == null) throw new IOException("Expected a " + what + " index in the distribution");
      m.put(getIx(objs, ((Number)e.getKey()).intValue(), what), e.getValue());
    }
    return UrnUtil.newUrn(m);
  }

  private static WaitMode expectMode(SimpleParser$TokenIterator it) throws IOException
  {
    // Expects the literal "mode" followed by a WaitMode name.
    expectKeyword(it, "mode");
    return parseEnum(WaitMode.class, expectToken(it, "wait mode"));
  }

  private static void expectKeyword(SimpleParser$TokenIterator it, String kw) throws IOException
  {
    // The keyword is matched ignoring case.
    String t = expectToken(it, kw);
    if (!kw.equalsIgnoreCase(t)) throw new IOException("Expected '" + kw + "', got: " + t);
  }

  /** "any" or a list of node indexes */
  private static List<ANode> parseNodeList(SimpleParser$TokenIterator it, List<ANode> nodes) throws IOException
  {
    List<ANode> out = new ArrayList<>();
    // "any" counts only as the first token. Whatever follows it is not read.
    if (it.hasMore() && "any".equalsIgnoreCase(it.curr())) {
      it.next();
      return out;
    }
    while (it.hasMore()) out.add(getIx(nodes, expectInt(it, "node index"), "node"));
    return out;
  }

  /** "( a, b, ... )" */
  private static List<Tag> parseTagList(SimpleParser$TokenIterator it, SimpleParser$TagGenerator tags) throws IOException
  {
    List<Tag> out = new ArrayList<>();
    // A list without its ")" fails with "the line ended".
    expectParen(it, "(");
    while (true) {
      String t = expectToken(it, "tag name or )");
      if (")".equals(t)) break;
      // Each name goes through the generator. Its tags reach the KB only when committed.
      out.add(tags.getTag(t));
    }
    return out;
  }

  // ------------------------------------------------------------------ distributions and functions

  private IDistributedVal<?> parseDistribution(JSONObject json, SimpleParser$ParseData data) throws IOException
  {
    // A "urn" key makes a discrete urn. Anything else is a continuous curve chosen by "type".
    if (json.containsKey("urn")) return parseUrn(json, data.tags);
    return parseCurve(json);
  }

  private static ICurve parseCurve(JSONObject json) throws IOException
  {
    String type = (String)json.get("type");
    if (type == null) throw new IOException("Expected a distribution type in: " + json);
    switch (type) {
    case "cc":
      // Each bound is text with a unit, such as "1.19 m/s", or a plain number.
      return new ConstantCurve(parseUnitDouble(json.get("val")));
    case "logNorm":
      return new LogNormCurve(parseUnitDouble(json.get("min")), parseUnitDouble(json.get("max")),
          parseUnitDouble(json.get("mean")), parseUnitDouble(json.get("stDev")));
    case "stdNorm":
      return new StdNormCurve(parseUnitDouble(json.get("min")), parseUnitDouble(json.get("max")),
          parseUnitDouble(json.get("mean")), parseUnitDouble(json.get("stDev")));
    case "unif":
      return new UniformCurve(parseUnitDouble(json.get("min")), parseUnitDouble(json.get("max")));
    default:
      throw new IOException("Expected a distribution type (cc, logNorm, stdNorm, unif), got: " + type);
    }
  }

  private static IUrn<?> parseUrn(JSONObject json, SimpleParser$TagGenerator tags) throws IOException
  {
    // "type" picks how urn values are parsed. For enums and sets, subType names the enum class or
    // "tag".
    String type = (String)json.get("type");
    String subType = (String)json.get("subType");
    LinkedHashMap<Object, Double> weights = new LinkedHashMap<>();
    JSONArray arr = (JSONArray)json.get("urn");
    for (Object o : arr) {
      JSONObject e = (JSONObject)o;
      Object v = e.get("val");
      // The weight is required.
      double w = toDouble(e.get("weight"), "urn weight");
      Object val;
      // A JSON null value stays a null key in the urn.
      if (v == null) val = null;
      else if ("int".equals(type)) val = toInt(v, "urn value");
      else if ("bool".equals(type)) val = v instanceof Boolean ? v : Boolean.valueOf(v.toString());
      else if ("ud".equals(type)) val = parseUnitDouble(v);
      else if ("enum".equals(type)) {
        try {
          // subType must be a class name that Class.forName can load.
          val = Enum.valueOf((Class<Enum>)Class.forName(subType), v.toString());
        } catch (ClassNotFoundException | IllegalArgumentException ex) {
          throw new IOException("Expected an enum value of " + subType + ", got: " + v);
        }
      } else if ("set".equals(type)) {
        // Tag sets compare by identity, and other sets by string equality.
        Set<Object> set = "tag".equals(subType) ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
        for (Object s : (JSONArray)v) set.add("tag".equals(subType) ? tags.getTag(s.toString()) : s.toString());
        val = set;
      } else val = v.toString();
      // When a value repeats, the later weight replaces the earlier one in its first position:
      // 1:0.2 then 1:0.5 gives 1:0.5.
      weights.put(val, w);
    }
    return UrnUtil.newUrn(weights);
  }

  private static IFunction1d parseFunction(JSONObject json) throws IOException
  {
    String type = (String)json.get("type");
    // A const function needs "val". A pw function needs x and y arrays, with extrapolate off
    // unless true.
    if ("const".equals(type)) return new ConstFunction1d(toDouble(json.get("val"), "function value"));
    if ("pw".equals(type)) {
      double[] x = toDoubles((JSONArray)json.get("x"), "function x");
      double[] y = toDoubles((JSONArray)json.get("y"), "function y");
      return new PiecewiseFunction1d(x, y, Boolean.TRUE.equals(json.get("extrapolate")));
    }
    // Impulse functions parse their own JSON.
    if ("impulse".equals(type)) return ImpulseFunction1d.parse(json);
    throw new IOException("Expected a function type (const, pw, impulse), got: " + type);
  }

  /** "1.19 m/s", "0.5" or a number */
  private static UnitDouble parseUnitDouble(Object o) throws IOException
  {
    // Worked examples: "1.19 m/s" gives 1.19 in Unit.valueOf("m/s"), while "0.5" or the number 0.5
    // gives a dimensionless 0.5.
    if (o == null) throw new IOException("Expected a value with unit");
    if (o instanceof Number) return new UnitDouble(((Number)o).doubleValue(), Unit.ONE);
    String s = o.toString().trim();
    int sp = indexOfWhitespace(s);
    if (sp < 0) return new UnitDouble(parseDoubleTok(s, "value"), Unit.ONE);
    double v = parseDoubleTok(s.substring(0, sp), "value");
    try {
      return new UnitDouble(v, Unit.valueOf(s.substring(sp).trim()));
    } catch (RuntimeException e) {
      // A unit that cannot be parsed becomes an IOException.
      throw new IOException("Expected a unit, got: " + s.substring(sp).trim());
    }
  }

  // ------------------------------------------------------------------ public helpers

  /**
   * Splits a line into tokens at whitespace and commas. Quoted text is one token (unescaped),
   * parentheses are tokens of their own. With hasIndex, a leading "N:" is removed first.
   */
  public static String[] getTokens(String s, boolean hasIndex)
  {
    // Without hasIndex a leading "2:" stays as a token, which is how expectIndex reads it.
    String body = hasIndex ? stripIndex(s) : s;
    List<String> t = tokenize(body);
    return t.toArray(new String[t.size()]);
  }

  /** Parses a JSON object from the line; with hasIndex, a leading "N:" is removed first. */
  public static JSONObject getJsonLine(String s, boolean hasIndex) throws IOException
  {
    String body = (hasIndex ? stripIndex(s) : s).trim();
    try {
      // A fresh parser per call. A valid JSON value that is not an object also fails.
      Object o = new JSONParser().parse(body);
      if (!(o instanceof JSONObject)) throw new IOException("Expected a JSON object, got: " + body);
      return (JSONObject)o;
    } catch (ParseException e) {
      throw new IOException("Expected a JSON object (" + e + "), got: " + body);
    }
  }

  /**
   * Adds the content of one [json] object to the KB: measurement ("density") regions and custom
   * scripts; anything else is kept as meta data.
   */
  public static void parseJSON(KB kb, String obj) throws IOException
  {
    JSONObject json = getJsonLine(obj, false);
    boolean known = false;
    // Each region needs min and max points. The name may be missing.
    JSONArray regions = (JSONArray)json.get("density-regions");
    if (regions != null) {
      known = true;
      for (Object o : regions) {
        JSONObject r = (JSONObject)o;
        AABox box = new AABox(parsePoint3d(r.get("min").toString()), parsePoint3d(r.get("max").toString()));
        kb.addDensityRegion(new MeasurementRegion((String)r.get("name"), box));
      }
    }
    JSONArray scripts = (JSONArray)json.get("custom-scripts");
    if (scripts != null) {
      known = true;
      for (Object o : scripts) {
        JSONObject sc = (JSONObject)o;
        Object src = sc.get("src_base64");
        if (src == null) throw new IOException("Expected src_base64 in custom script");
        // The decoded bytes are turned into text with the platform default charset.
        kb.addScript(new String(Base64.getDecoder().decode(src.toString())));
      }
    }
    // An object with neither key is kept whole as meta data.
    if (!known) kb.addMetaData(json);
  }

  /**
   * Converts a raw JSON value to cls, or null when it cannot (the caller then keeps the value).
   */
  public static Object parseValue(Object v, Class<?> cls)
  {
    // Returns the value itself when it already has the class.
    if (v == null || cls == null) return null;
    if (cls.isInstance(v)) return v;
    String s = v.toString().trim();
    try {
      if (cls == Double.class || cls == double.class) return v instanceof Number ? ((Number)v).doubleValue() : Double.parseDouble(s);
      if (cls == Float.class || cls == float.class) return v instanceof Number ? ((Number)v).floatValue() : Float.parseFloat(s);
      if (cls == Integer.class || cls == int.class) return v instanceof Number ? ((Number)v).intValue() : Integer.parseInt(s);
      if (cls == Long.class || cls == long.class) return v instanceof Number ? ((Number)v).longValue() : Long.parseLong(s);
      if (cls == Boolean.class || cls == boolean.class) {
        // A number counts as true when non-zero. Text other than true or false gives null.
        if (v instanceof Number) return ((Number)v).intValue() != 0;
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) return Boolean.parseBoolean(s);
        return null;
      }
      if (cls == String.class) return s;
      if (cls.isEnum()) return Enum.valueOf((Class<Enum>)cls, s);
      if (cls == Point3d.class) return parsePoint3d(s);
      if (cls == Vector3d.class) return new Vector3d(parsePoint3d(s));
      if (cls == Point3f.class) return parsePoint3f(s);
      if (cls == UnitDouble.class) return parseUnitDouble(v);
    } catch (IOException | RuntimeException e) {
      return null;
    }
    return null;
  }

  // ------------------------------------------------------------------ tokenizing

  private static String stripIndex(String s)
  {
    // Worked examples: "12: foo" gives " foo" and "-1: x" gives " x". A line like {"a":1} is kept,
    // because the text before its ':' is not an integer.
    int c = s.indexOf(':');
    if (c < 0) return s;
    String head = s.substring(0, c).trim();
    if (head.isEmpty() || !head.matches("-?\\d+")) return s;
    return s.substring(c + 1);
  }

  /** index before the ':' of "N: ..." */
  private static int lineIndex(String s) throws IOException
  {
    // Worked example: "3: {...}" gives 3. Text without a ':', or with a non-integer before it,
    // fails.
    int c = s.indexOf(':');
    if (c < 0) throw new IOException("Expected an index 'N:' at the start of: " + s);
    return parseIntTok(s.substring(0, c).trim(), "index");
  }

  /**
   * Tokens of s: separated by whitespace and commas; "(" and ")" are tokens; a quoted string is one
   * token with its escapes removed; a quoted JSON object ("{...}") is one token holding the JSON.
   */
  static List<String> tokenize(String s)
  {
    // Worked example: `2: name "Room A" (1, 2)` gives "2:", "name", "Room A", "(", "1", "2" and
    // ")".
    List<String> out = new ArrayList<>();
    int i = 0;
    int n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
      } else if (c == '(' || c == ')') {
        out.add(String.valueOf(c));
        i++;
      } else if (c == '"') {
        // Worked example: `"{"k": "v"}"` becomes the single token {"k": "v"}, with the closing
        // quote skipped.
        if (i + 1 < n && s.charAt(i + 1) == '{') {
          int end = endOfJson(s, i + 1);
          out.add(s.substring(i + 1, end));
          i = end;
          if (i < n && s.charAt(i) == '"') i++;
        } else {
          StringBuilder sb = new StringBuilder();
          i++;
          while (i < n && s.charAt(i) != '"') {
            // A backslash keeps the next character literally, for example \" inside the quotes.
            if (s.charAt(i) == '\\' && i + 1 < n) i++;
            sb.append(s.charAt(i));
            i++;
          }
          // Skips the closing quote. An unclosed quote takes the rest of the line.
          i++;
          out.add(sb.toString());
        }
      } else {
        int st = i;
        while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ',' && s.charAt(i) != '(' && s.charAt(i) != ')') i++;
        out.add(s.substring(st, i));
      }
    }
    return out;
  }

  /** position just after the '}' matching the '{' at start */
  private static int endOfJson(String s, int start)
  {
    // Braces inside JSON strings do not count, and an escape skips the next character.
    int depth = 0;
    boolean inStr = false;
    for (int i = start; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inStr) {
        if (c == '\\') i++;
        else if (c == '"') inStr = false;
      } else if (c == '"') {
        inStr = true;
      } else if (c == '{') {
        depth++;
      } else if (c == '}') {
        depth--;
        if (depth == 0) return i + 1;
      }
    }
    // Without a matching '}' the rest of the string is taken.
    return s.length();
  }

  /** splits at sep outside of quotes, quoted JSON and parentheses */
  private static List<String> splitTopLevel(String s, char sep)
  {
    List<String> out = new ArrayList<>();
    int i = 0;
    int n = s.length();
    int st = 0;
    while (i < n) {
      char c = s.charAt(i);
      // A separator inside a quoted string or a quoted JSON object does not split.
      if (c == '"') {
        if (i + 1 < n && s.charAt(i + 1) == '{') {
          i = endOfJson(s, i + 1);
          if (i < n && s.charAt(i) == '"') i++;
        } else {
          i++;
          while (i < n && s.charAt(i) != '"') {
            if (s.charAt(i) == '\\') i++;
            i++;
          }
          i++;
        }
      } else if (c == sep) {
        out.add(s.substring(st, i));
        i++;
        st = i;
      } else {
        i++;
      }
    }
    // The text after the last separator is always added, even when empty: "a;b;" gives "a", "b"
    // and "".
    if (st <= n) out.add(s.substring(st, Math.min(n, Math.max(st, n))));
    return out;
  }

  private static String unquote(String s)
  {
    // Gives the first token, unescaped, or "" when there is none.
    List<String> t = tokenize(s);
    return t.isEmpty() ? "" : t.get(0);
  }

  // ------------------------------------------------------------------ expectations

  private static int expectIndex(SimpleParser$TokenIterator it) throws IOException
  {
    String t = expectToken(it, "an index 'N:'");
    // The token must end with ':'. Worked example: "7:" gives 7.
    if (!t.endsWith(":")) throw new IOException("Expected an index 'N:', got: " + t);
    return parseIntTok(t.substring(0, t.length() - 1), "index");
  }

  private static String expectToken(SimpleParser$TokenIterator it, String what) throws IOException
  {
    // Fails when the line has run out of tokens.
    if (!it.hasMore()) throw new IOException("Expected " + what + " but the line ended");
    return it.next();
  }

  private static void expectParen(SimpleParser$TokenIterator it, String p) throws IOException
  {
    String t = expectToken(it, "'" + p + "'");
    if (!p.equals(t)) throw new IOException("Expected '" + p + "', got: " + t);
  }

  private static int expectInt(SimpleParser$TokenIterator it, String what) throws IOException
  {
    return parseIntTok(expectToken(it, what), what);
  }

  private static long expectLong(SimpleParser$TokenIterator it, String what) throws IOException
  {
    String t = expectToken(it, what);
    try {
      // Parsed as a long, for ids too large for an int.
      return Long.parseLong(t);
    } catch (NumberFormatException e) {
      throw new IOException("Expected " + what + ", got: " + t);
    }
  }

  private static double expectDouble(SimpleParser$TokenIterator it, String what) throws IOException
  {
    return parseDoubleTok(expectToken(it, what), what);
  }

  private static BigDecimal expectDecimal(SimpleParser$TokenIterator it, String what) throws IOException
  {
    String t = expectToken(it, what);
    try {
      return new BigDecimal(t);
    } catch (NumberFormatException e) {
      throw new IOException("Expected " + what + ", got: " + t);
    }
  }

  /** "( x y z )" */
  private static Point3d expectTuple3d(SimpleParser$TokenIterator it, String what) throws IOException
  {
    expectParen(it, "(");
    // Format: "( x y z )". Commas are allowed, since tokenize drops them.
    Point3d p = new Point3d(expectDouble(it, what + " x"), expectDouble(it, what + " y"), expectDouble(it, what + " z"));
    expectParen(it, ")");
    return p;
  }

  private static int parseIntTok(String t, String what) throws IOException
  {
    try {
      // Surrounding whitespace is allowed. A null token also becomes an IOException.
      return Integer.parseInt(t.trim());
    } catch (NumberFormatException | NullPointerException e) {
      throw new IOException("Expected " + what + ", got: " + t);
    }
  }

  private static double parseDoubleTok(String t, String what) throws IOException
  {
    try {
      return Double.parseDouble(t.trim());
    } catch (NumberFormatException | NullPointerException e) {
      throw new IOException("Expected " + what + ", got: " + t);
    }
  }

  private static <E extends Enum<E>> E parseEnum(Class<E> cls, String s) throws IOException
  {
    if (s != null) {
      // Matched on the enum name or its toString, ignoring case.
      for (E e : cls.getEnumConstants()) if (e.name().equalsIgnoreCase(s) || e.toString().equalsIgnoreCase(s)) return e;
    }
    throw new IOException("Expected one of " + java.util.Arrays.toString(cls.getEnumConstants()) + ", got: " + s);
  }

  private static <T> T getIx(List<T> l, int ix, String what) throws IOException
  {
    // The error names the list size, for example "index below 3".
    if (ix < 0 || ix >= l.size()) throw new IOException("Expected a " + what + " index below " + l.size() + ", got: " + ix);
    return l.get(ix);
  }

  private static <T> T getKey(Map<Integer, T> m, int ix, String what) throws IOException
  {
    // Present keys may still map to null.
    if (!m.containsKey(ix)) throw new IOException("Expected a known " + what + " index, got: " + ix);
    return m.get(ix);
  }

  private static int toInt(Object o, String what) throws IOException
  {
    // Fractions are cut: 2.7 gives 2.
    if (o instanceof Number) return ((Number)o).intValue();
    if (o == null) throw new IOException("Expected " + what);
    return parseIntTok(o.toString(), what);
  }

  private static long toLong(Object o, String what) throws IOException
  {
    if (o instanceof Number) return ((Number)o).longValue();
    if (o == null) throw new IOException("Expected " + what);
    try {
      return Long.parseLong(o.toString().trim());
    } catch (NumberFormatException e) {
      throw new IOException("Expected " + what + ", got: " + o);
    }
  }

  private static double toDouble(Object o, String what) throws IOException
  {
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (o == null) throw new IOException("Expected " + what);
    return parseDoubleTok(o.toString(), what);
  }

  private static int expectInt(JSONObject json, String key) throws IOException
  {
    return toInt(json.get(key), key);
  }

  private static long expectLong(JSONObject json, String key) throws IOException
  {
    return toLong(json.get(key), key);
  }

  private static double expectDouble(JSONObject json, String key) throws IOException
  {
    return toDouble(json.get(key), key);
  }

  private static float[] toFloats(JSONArray a, String what) throws IOException
  {
    if (a == null) throw new IOException("Expected " + what);
    float[] f = new float[a.size()];
    // Every element must be a number or numeric text.
    for (int i = 0; i < f.length; i++) f[i] = (float)toDouble(a.get(i), what);
    return f;
  }

  private static double[] toDoubles(JSONArray a, String what) throws IOException
  {
    if (a == null) throw new IOException("Expected " + what);
    double[] f = new double[a.size()];
    for (int i = 0; i < f.length; i++) f[i] = toDouble(a.get(i), what);
    return f;
  }

  private static List<String> toStrings(JSONArray a)
  {
    List<String> out = new ArrayList<>();
    // Null elements stay null. A missing array gives an empty list.
    if (a != null) for (Object o : a) out.add(o == null ? null : o.toString());
    return out;
  }

  /** [r, g, b, a] in 0..1 */
  private static Color toColor(Object o) throws IOException
  {
    if (o == null) return null;
    float[] c = toFloats((JSONArray)o, "color");
    // Needs at least three components. The fourth, when present, is alpha.
    if (c.length < 3) throw new IOException("Expected a color [r, g, b, a], got: " + o);
    return new Color(c[0], c[1], c[2], c.length > 3 ? c[3] : 1f);
  }

  /** a JSON array [x, y, z] or text "(x, y, z)" */
  private static Point3d toPoint3d(Object o, String what) throws IOException
  {
    // A JSON array needs at least three numbers. Text such as "(1, 2, 3)" is parsed instead.
    if (o instanceof JSONArray) {
      double[] d = toDoubles((JSONArray)o, what);
      if (d.length < 3) throw new IOException("Expected " + what + " [x, y, z], got: " + o);
      return new Point3d(d[0], d[1], d[2]);
    }
    if (o == null) throw new IOException("Expected " + what);
    return parsePoint3d(o.toString());
  }

  /** "(x, y, z)", "x y z" */
  private static Point3d parsePoint3d(String s) throws IOException
  {
    // Removes the first "(" and the first ")". Then the first three tokens must be numbers: "(1,
    // 2, 3)" gives 1, 2 and 3.
    List<String> t = new ArrayList<>(tokenize(s));
    t.remove("(");
    t.remove(")");
    if (t.size() < 3) throw new IOException("Expected a point (x, y, z), got: " + s);
    return new Point3d(parseDoubleTok(t.get(0), "x"), parseDoubleTok(t.get(1), "y"), parseDoubleTok(t.get(2), "z"));
  }

  private static Point3f parsePoint3f(String s) throws IOException
  {
    Point3d p = parsePoint3d(s);
    return new Point3f((float)p.x, (float)p.y, (float)p.z);
  }

  /** the mesh point at p, or p projected onto the mesh */
  private TriPoint findTriPoint(Point3d p) throws IOException
  {
    Tri tri = d_kb.getMesh().getTri(p);
    if (tri != null) return new TriPoint(tri, p);
    // When p is on no triangle, z is raised by 0.125 and the point is projected. Failing that, the
    // location is rejected.
    Point3d mod = new Point3d(p.x, p.y, p.z + 0.125);
    TriPoint tp = d_kb.getMesh().projectToMesh(mod);
    if (tp == null) throw new IOException("Expected a location on the navigation mesh, got: " + p);
    return tp;
  }
}
