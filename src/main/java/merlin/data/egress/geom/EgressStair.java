/*
 * Models a stairway egress component as a corridor with a per-step rise and run, and builds its 3D
 * shape. Rise and run are stored as unit-carrying values on the component and exposed through the
 * property system. getStairGeom converts them to Geometry.LENGTH_UNIT doubles and wraps the base
 * corridor geometry into a StairGeom. BoundaryGen derives the sloped boundary quad from a door
 * segment. StairGeom.constructGeom splits that quad into risers and treads, or into level panels,
 * and groups faces, border lines, optional tread edges and an optional direction arrow.
 * getDisplayGeom then assigns render properties to those groups in the same order constructGeom
 * adds them.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps$EgressType;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPrimProps.GenericProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;

public class EgressStair extends EgressCorridor {

  static final long serialVersionUID = 1L;

  /**
   * Default riser height of 7 inches; TREAD_RUN below defaults to 11 inches. Both are
   * scenario-supported properties, read and written through getProperty and setProperty.
   */
  public static final DisplayProp<UnitDouble> TREAD_RISE = DisplayProps
      .build("Stairway.RISE", new UnitDouble(7.0, NonSI.INCH), Intl.intl("Riser"), "", 6)
      .attrMarkScenarioSupported()
      .attrToProp();
  public static final DisplayProp<UnitDouble> TREAD_RUN = DisplayProps
      .build("Stairway.RUN", new UnitDouble(11.0, NonSI.INCH), Intl.intl("Tread"), "", 6)
      .attrMarkScenarioSupported()
      .attrToProp();

  /**
   * Extends the corridor property definitions with the two stair properties, so
   * getAllLocalProperties and getPropTypes report the inherited set plus rise and run.
   */
  public static final PropertyDefs<EgressStair> PROP_TYPES =
      new PropertyDefs<EgressStair>(EgressStair.class, EgressCorridor.PROP_TYPES, TREAD_RISE, TREAD_RUN);

  static {
    PROP_TYPES.markWrapperProps(TREAD_RISE);
  }

  /**
   * Rise and run keep whatever unit they were given. getBoundaryGen and getStairGeom read them in
   * Geometry.LENGTH_UNIT, and setGeom converts incoming lengths back into the existing unit.
   */
  private UnitDouble d_rise;
  private UnitDouble d_run;


  public EgressStair(String name, IEgressOccupiable ss, IEgressOccupiable se, LineSeg door1, LineSeg door2,
      UnitDouble rise, UnitDouble run, Point3d[] boundary) {
    super(name, ss, se, door1, door2, boundary);

    d_rise = rise;
    d_run = run;
  }

  public EgressStair(String name, IEgressOccupiable ss, IEgressOccupiable se, EgressCorridor$CorridorGeom geom) {
    super(name, ss, se, geom);
  }

  @Override
  public boolean surrogateEquals(Object obj) {
    return surrogateEqualsHelper(obj);
  }

  @SuppressWarnings("unused")
  private int surrogateHashCode() {
    return hashCode();
  }

  @Override
  protected boolean surrogateEqualsHelper(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof EgressStair)) {
      return false;
    }

    EgressStair stair = (EgressStair) obj;
    // Equal only when the corridor part matches and both run and rise are equal by
    // UnitDouble.equals.
    return super.surrogateEqualsHelper(stair)
        && d_run.equals(stair.d_run)
        && d_rise.equals(stair.d_rise);
  }

  @Override
  public PropertyDefs<EgressStair> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int categoryMask) {
    // Returns every stair property, whatever categoryMask asks for.
    return PROP_TYPES.props();
  }

  @Override
  public <T> void setProperty(Object propID, T val) {
    // Properties are matched by identity against the static constants; any other ID falls through
    // to the corridor.
    if (propID == TREAD_RISE) {
      setTreadRise((UnitDouble) val);
    } else if (propID == TREAD_RUN) {
      setTreadRun((UnitDouble) val);
    } else {
      super.setProperty(propID, val);
    }
  }

  @Override
  public Object getProperty(Object propID) {
    if (propID == TREAD_RISE) {
      return getTreadRise();
    }
    if (propID == TREAD_RUN) {
      return getTreadRun();
    }
    return super.getProperty(propID);
  }

  /**
   * A rise change and a run change both mark the topology dirty.
   */
  public void setTreadRise(UnitDouble rise) {
    // Assigning an equal value returns early, so no dirty mark or change event fires.
    if (Objects.equals(d_rise, rise)) {
      return;
    }
    d_rise = rise;
    markTopoDirty();
    changedEvt(TREAD_RISE);
  }

  public UnitDouble getTreadRise() {
    return d_rise;
  }

  public void setTreadRun(UnitDouble run) {
    if (Objects.equals(d_run, run)) {
      return;
    }
    d_run = run;
    markTopoDirty();
    changedEvt(TREAD_RUN);
  }

  public UnitDouble getTreadRun() {
    return d_run;
  }

  @Override
  protected CorridorUtil.IBoundaryGen getBoundaryGen() {
    // Boundary generation works in plain doubles, so rise and run are converted to
    // Geometry.LENGTH_UNIT here.
    return new BoundaryGen(d_rise.getValue(Geometry.LENGTH_UNIT), d_run.getValue(Geometry.LENGTH_UNIT));
  }

  public boolean isEscalator() {
    // Escalator status comes from the corridor's moving-walkway flag. This class then reports
    // false from isMovingWalkway and isWalkway, so a stair is never treated as a walkway.
    return super.isMovingWalkway();
  }

  @Override
  public boolean isWalkway() {
    return false;
  }

  @Override
  public boolean isMovingWalkway() {
    return false;
  }

  @Override
  public StairGeom getCorrGeom() {
    // Callers asking for corridor geometry receive a StairGeom carrying rise and run, built anew
    // by getStairGeom on each call.
    return getStairGeom();
  }

  /**
   * Turns a door segment and its two endpoints into the four corners of a sloped stair boundary
   * that ends at the termination plane supplied by the ITermCriteria.
   */
  public static class BoundaryGen implements CorridorUtil.IBoundaryGen {
    private final double d_rise;
    private final double d_run;

    public BoundaryGen(double rise, double run) {
      d_rise = rise;
      d_run = run;
    }

    @Override
    public Point3d[] getBoundary(LineSeg p, Point3d pt00, Point3d pt01, CorridorUtil.ITermCriteria crit) {
      // Returns null when the termination plane is not parallel to the door segment, or when a
      // corner cannot be projected onto that plane. Otherwise it returns pt01, pt00 and the two
      // projected upper points.
      Vector3d stairDir = getStairDir(p);
      Plane3d term = crit.getTermPlane(pt00, pt01, stairDir);
      if (!thunderheadeng.geometry.Util3D
          .areParallel(term, thunderheadeng.geometry.Util3D.vector(p.p1, p.p2), 1e-6)) {
        return null;
      }
      // The door endpoints are raised by one rise. Each vertical segment is cut by the termination
      // plane, and when it misses, the raised point itself is used.
      Point3d pt10 = new Point3d(pt00.x, pt00.y, pt00.z + d_rise);
      Point3d pt11 = new Point3d(pt01.x, pt01.y, pt01.z + d_rise);

      Point3d pp0 = Inter3D.lineSegPlaneIntersection(pt00, pt10, term, 1e-6);
      if (pp0 == null) {
        pp0 = pt10;
      }
      Point3d pp1 = Inter3D.lineSegPlaneIntersection(pt01, pt11, term, 1e-6);
      if (pp1 == null) {
        pp1 = pt11;
      }

      // Each point is pushed along the stair slope until it meets the termination plane, giving
      // the far corners of the boundary.
      Point3d pt10proj = Inter3D.rayPlaneIntersection(pp0, stairDir, term, 1e-6);
      Point3d pt11proj = Inter3D.rayPlaneIntersection(pp1, stairDir, term, 1e-6);
      if (pt10proj == null || pt11proj == null) {
        return null;
      }
      return new Point3d[] { pt01, pt00, pt10proj, pt11proj };
    }

    private Vector3d getStairDir(LineSeg p) {
      // The door vector is turned a quarter turn in the xy plane, (x, y) to (y, -x), scaled to the
      // run and given the rise as height. Example: a door from (0,0,0) to (2,0,0) with run 0.28
      // and rise 0.18 gives (0, -0.28, 0.18).
      Vector3d v = thunderheadeng.geometry.Util3D.vector(p.p1, p.p2);
      Vector3d perp = new Vector3d(v.y, -v.x, 0);
      perp.normalize();
      perp.scale(d_run);
      perp.z = d_rise;

      return perp;
    }
  }

  /**
   * Corridor geometry that also carries rise and run in Geometry.LENGTH_UNIT. Each operation below
   * that yields new corridor geometry re-wraps it, so the stair values survive.
   */
  public static class StairGeom extends EgressCorridor$CorridorGeom {
    static final long serialVersionUID = 1L;

    public final double rise;
    public final double run;

    public StairGeom(LineSeg p1, LineSeg p2, Double wid1, Double wid2, Vector2d dir, Point3d[] a2,
        double rise, double run) {
      super(p1, p2, wid1, wid2, dir, a2);
      this.rise = rise;
      this.run = run;
    }

    protected StairGeom(EgressCorridor$CorridorGeom g, double rise, double run) {
      this(g.edge1, g.edge2, g.door1Width, g.door2Width, g.dirVec, g.boundary, rise, run);
    }

    @Override
    public EgressCorridor$CorridorGeom setDirection(Vector2d vec) {
      // An unchanged result is returned as is; otherwise the base class's new geometry is wrapped
      // again with the same rise and run.
      EgressCorridor$CorridorGeom mod = super.setDirection(vec);
      if (mod == this) {
        return mod;
      }
      return new StairGeom(mod, rise, run);
    }

    @Override
    public StairGeom optimize(IPointOptimizer optimizer) {
      EgressCorridor$CorridorGeom g = super.optimize(optimizer);
      if (g == this) {
        return this;
      }
      return new StairGeom(g, rise, run);
    }

    @Override
    public IGeom transform(TransformInfo t, int optimizeFactor) {
      IGeom g = super.transform(t, optimizeFactor);
      if (g == this) {
        return g;
      }
      // A result that is not corridor geometry is discarded, and this geometry is returned.
      if (g instanceof EgressCorridor$CorridorGeom) {
        return new StairGeom((EgressCorridor$CorridorGeom) g, rise, run);
      }
      return this;
    }

    protected boolean includeEdges() {
      // Tread edges are off for plain stair geometry; DispStairGeom switches them per display.
      return false;
    }

    @Override
    protected IGeom constructGeom(boolean addToOutliner) {
      boolean includeFaces = includeFaces();
      boolean includeBorder = includeBorder();
      boolean includeDirArrow = includeDirArrow();
      boolean includeEdges = includeEdges();

      Point3d[] boundary = getBoundary();
      if (boundary == null) {
        return EmptyGeom.INSTANCE;
      }

      // Corners 0 and 1 are the start pair, and 2 and 3 the far pair. The names pair 0 with 3 and
      // 1 with 2 as the two long sides.
      Point3d li = boundary[0];
      Point3d ri = boundary[1];
      Point3d ro = boundary[3];
      Point3d lo = boundary[2];

      // Height gained along each long side; the larger one sets the step count.
      double leftRise = ro.z - li.z;
      double rightRise = lo.z - ri.z;
      double absRise = Math.max(leftRise, rightRise);
      double numSpls = 0;
      // Step count: rise and run both zero gives one step, and zero rise alone gives a level run
      // (0). Otherwise it is the total rise divided by the rise, rounded, at least 1, or 0 if the
      // sides are flat. Example: 3.0 total over 0.18 is 16.67, so 17 steps.
      if (rise == 0 && run == 0) {
        numSpls = 1;
      } else if (rise == 0) {
        numSpls = 0;
      } else {
        numSpls = absRise == 0 ? 0 : Math.max(1, Math.round(Math.abs(absRise / rise)));
      }

      // Per-step height on each side, so a side climbing 3.0 over 17 steps rises about 0.176 each
      // time. Zero steps leaves both at 0.
      double li_rise = numSpls == 0 ? 0 : leftRise / numSpls;
      double ri_rise = numSpls == 0 ? 0 : rightRise / numSpls;

      // Corners shifted by one step, with the start corners raised and the far corners lowered.
      // They anchor the multi-step interpolation and the arrow.
      Point3d liInc = new Point3d(li.x, li.y, li.z + li_rise);
      Point3d roDec = new Point3d(ro.x, ro.y, ro.z - li_rise);
      Point3d riInc = new Point3d(ri.x, ri.y, ri.z + ri_rise);
      Point3d loDec = new Point3d(lo.x, lo.y, lo.z - ri_rise);

      final Point3d[] pts;
      final int[] faces;
      final int[] border;
      final int[] edges;

      // use fixed arrays for a single step
      if (Math.abs(numSpls) == 1) {
        // Single step: one riser quad (li, ri, riInc, liInc) and one tread quad up to the far
        // corners. The border traces both long sides, and the edge is the tread's front line.
        pts = new Point3d[] { li, ri, riInc, liInc, lo, ro };
        faces = new int[] { 0, 1, 2, 3, 3, 2, 4, 5 };
        border = new int[] { 1, 2, 2, 4, 0, 3, 3, 5 };
        edges = new int[] { 2, 3 };
      }
      // allocate exact arrays for level
      else if (numSpls == 0) {
        // Level case: the longer side divided by the run, rounded, sets the panel count, at least
        // 1. Example: sides of 2.2 and 2.0 with run 0.28 give 7.86, so 8 panels, 18 points and 7
        // interior edges.
        double dist = dist2d(li, ro);
        double len = dist2d(ri, lo);

        long numPairs = Math.max(1, Math.round(Math.abs(Math.max(len, dist) / run)));

        pts = new Point3d[(int) numPairs * 2 + 2]; // 1 L/R pairs, plus start and end
        faces = new int[(int) numPairs * 4];
        border = new int[(int) numPairs * 4];
        edges = new int[(int) (numPairs - 1) * 2];

        double runFrac = 1.0 / numPairs;

        pts[0] = li;
        pts[1] = ri;
        int index = 2;
        int ptIndex = 0;
        int edgeIndex = 0;
        // Each panel adds one point on each long side at fraction (i+1)/numPairs and a quad
        // joining it to the previous pair. The border gets the two side segments, and every pair
        // but the last adds a cross edge.
        for (int i = 0; i < numPairs; i++, ptIndex += 4) {
          double pctX = (i + 1) * runFrac;
          pts[index] = thunderheadeng.geometry.Util3D.linesegPoint(li, ro, pctX);
          pts[index + 1] = thunderheadeng.geometry.Util3D.linesegPoint(ri, lo, pctX);
          faces[ptIndex] = index - 1;
          faces[ptIndex + 1] = index - 2;
          faces[ptIndex + 2] = index;
          faces[ptIndex + 3] = index + 1;
          border[ptIndex] = index - 1;
          border[ptIndex + 1] = index + 1;
          border[ptIndex + 2] = index - 2;
          border[ptIndex + 3] = index;
          if (i != numPairs - 1) {
            edges[edgeIndex++] = index;
            edges[edgeIndex++] = index + 1;
          }
          index += 2;
        }
      }
      // allocate exact arrays for multistairs
      else {
        // Reached only with two or more steps, so the 1/(numSpls-1) spacing below never divides by
        // zero. There are four points per step: one riser quad, then a tread and a riser quad per
        // further step. Example: 3 steps give 12 points and 5 quads (20 indices).
        int numPts = (int) numSpls * 4;
        int numFaces = (int) (numSpls * 2 - 1) * 4;
        pts = new Point3d[numPts];
        faces = new int[numFaces];
        border = new int[numFaces];
        edges = new int[(int) (numSpls - 1) * 2 * 2];

        pts[0] = li;
        pts[1] = ri;
        pts[2] = riInc;
        pts[3] = liInc;
        // The first riser rises from the start corners straight up by one step.
        faces[0] = 0;
        faces[1] = 1;
        faces[2] = 2;
        faces[3] = 3;
        border[0] = 0;
        border[1] = 3;
        border[2] = 1;
        border[3] = 2;

        double spl = 1.0 / (numSpls - 1);

        // each further step adds four points and two quads
        int index = 4;
        int faceIndex = 4;
        for (int i = 0, lastEdge = 0; i < numSpls - 1; i++) {
          int li0 = index - 1;
          int ro0 = index - 2;
          int li1 = index;
          int ro1 = index + 1;
          int ri1 = index + 2;
          int lo1 = index + 3;

          // Interpolating start corners toward the one-step-lowered far corners, and the
          // one-step-raised start corners toward the far corners, at (i+1)/(numSpls-1). This keeps
          // each new tread back level with the previous riser top and each new riser top one step
          // higher. At the last step the points land on roDec, loDec, lo and ro.
          double pct = (i + 1) * spl;
          pts[li1] = thunderheadeng.geometry.Util3D.linesegPoint(li, roDec, pct);
          pts[ro1] = thunderheadeng.geometry.Util3D.linesegPoint(ri, loDec, pct);
          pts[ri1] = thunderheadeng.geometry.Util3D.linesegPoint(riInc, lo, pct);
          pts[lo1] = thunderheadeng.geometry.Util3D.linesegPoint(liInc, ro, pct);

          // Tread quad from the previous riser top to the new points at that height, followed by
          // the riser quad up to the next step.
          faces[faceIndex] = li0;
          faces[faceIndex + 1] = ro0;
          faces[faceIndex + 2] = ro1;
          faces[faceIndex + 3] = li1;

          faces[faceIndex + 4] = li1;
          faces[faceIndex + 5] = ro1;
          faces[faceIndex + 6] = ri1;
          faces[faceIndex + 7] = lo1;

          // Border segments run along the two long sides only, tread then riser on each.
          border[faceIndex] = li0;
          border[faceIndex + 1] = li1;

          border[faceIndex + 2] = li1;
          border[faceIndex + 3] = lo1;

          border[faceIndex + 4] = ro0;
          border[faceIndex + 5] = ro1;

          border[faceIndex + 6] = ro1;
          border[faceIndex + 7] = ri1;

          // Edges mark the front and back line of each tread.
          edges[lastEdge++] = ro0;
          edges[lastEdge++] = li0;
          edges[lastEdge++] = ro1;
          edges[lastEdge++] = li1;

          index += 4;
          faceIndex += 8;
        }
      }

      // Children are added in a fixed order: faces, border, optional outliner segments, edges,
      // arrow. getDisplayGeom relies on this order when it reads group children by index.
      ArrayList<IGeom> geoms = new ArrayList<IGeom>(4);
      if (includeFaces) {
        geoms.add(new Mesh(pts, faces, (byte) 3));
      }
      if (includeBorder) {
        Mesh cell = new Mesh(pts, border, (byte) 1);
        geoms.add(cell);
        if (addToOutliner) {
          geoms.add(new LineSeg(boundary[0], boundary[1]));
          geoms.add(new LineSeg(boundary[2], boundary[3]));
        }
      }
      if (includeEdges) {
        Mesh cell = new Mesh(pts, edges, (byte) 1);
        geoms.add(cell);
      }
      if (includeDirArrow) {
        // Both candidate point sets go to generateArrow, which picks the start-raised set when the
        // stair climbs from the start corners and the far-lowered set otherwise.
        geoms.add(generateArrow(edge1, edge2, new Point3d[] { liInc, riInc, lo, ro },
            new Point3d[] { li, ri, loDec, roDec }));
      }

      geoms.trimToSize();
      return thunderheadeng.geometry.objs.GeomUtil.group(geoms);
    }

    private static double dist2d(Point3d a, Point3d b) {
      double dX = b.x - a.x;
      double dY = b.y - a.y;
      return Math.sqrt(dX * dX + dY * dY);
    }

    private static IGeom generateArrow(LineSeg p1, LineSeg p2, Point3d[] source1, Point3d[] source2) {
      Point3d[] toUse;
      // Picks the set whose first point is higher: liInc above li means the side climbs from the
      // start. Otherwise, including a flat side, the second set is used.
      if (source1[0].z > source2[0].z) {
        toUse = source1;
      } else {
        toUse = source2;
      }
      return EgressCorridor$CorridorGeom.generateArrow(p1, p2, toUse);
    }
  }

  /**
   * Display-only stair geometry whose edge and arrow switches come from the corridor draw options
   * instead of the fixed defaults.
   */
  public static class DispStairGeom extends StairGeom {
    private static final long serialVersionUID = -7528613232315665519L;

    public final boolean edges;
    public final boolean dirArrow;

    public DispStairGeom(StairGeom geom, boolean edges, boolean dirArrow) {
      super(geom.edge1, geom.edge2, geom.door1Width, geom.door2Width, geom.dirVec, geom.boundary, geom.rise, geom.run);

      this.edges = edges;
      this.dirArrow = dirArrow;
    }

    @Override
    protected boolean includeEdges() {
      return edges;
    }

    @Override
    protected boolean includeDirArrow() {
      return dirArrow;
    }
  }

  @Override
  public void setGeom(EgressCorridor$CorridorGeom geom, boolean stretch) {
    // Updates are paused so the corridor geometry change and the new rise and run are all applied
    // before updates resume.
    if (geom instanceof StairGeom) {
      StairGeom sg = (StairGeom) geom;
      pauseUpdates();
      super.setGeom(geom, stretch);
      d_rise = newLenVal(d_rise, sg.rise);
      d_run = newLenVal(d_run, sg.run);
      changedEvt();
      resumeUpdates();
    } else {
      super.setGeom(geom, stretch);
    }
  }

  /**
   * Keeps the unit of the existing value: a new length in Geometry.LENGTH_UNIT is converted into
   * that unit, and a missing existing value takes Geometry.LENGTH_UNIT directly. A null new value
   * yields null.
   */
  private static UnitDouble newLenVal(UnitDouble val, Double newVal) {
    if (newVal == null) {
      return null;
    }
    if (val == null) {
      return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
    } else {
      return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, val.getUnit());
    }
  }

  public StairGeom getStairGeom() {
    EgressCorridor$CorridorGeom g = super.getCorrGeom();
    return new StairGeom(g, d_rise.getValue(Geometry.LENGTH_UNIT), d_run.getValue(Geometry.LENGTH_UNIT));
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // Any props other than IMerlinDispProps draw nothing.
    if (!(props instanceof IMerlinDispProps)) {
      return DisplayGeom.EMPTY;
    }
    IMerlinDispProps mProps = (IMerlinDispProps) props;

    // Bit 0 of the draw options enables tread edges, and bit 1 enables the direction arrow.
    int corrOpts = mProps.getCorridorDrawOptions();
    DispStairGeom dispGeom = new DispStairGeom(getStairGeom(), (corrOpts & 1) != 0,
        (corrOpts & 2) != 0);

    DispStairGeom dGeom = dispGeom;
    // This path expects the face mesh and the border mesh to be the first two children.
    GeomGroup group = (GeomGroup) dispGeom.getGeom(false);
    assert group.children.size() >= 2;

    PropsBuilder builder = new PropsBuilder();
    IGeom gr_corr = group.children.get(0);
    IGeom gr_bound = group.children.get(1);

    final IMerlinDispProps mp = mProps;
    IPrimProps corrProps = mp.getFaceProps(this, IMerlinDispProps$EgressType.CORRIDOR, getMaterial(), getColor(), getOpacity());
    IPrimProps boundProps = mp.getEdgeProps(this, IMerlinDispProps$EgressType.BOUNDARY, null, getOpacity());
    // Props are added in the same order as the children, each for the primitive count its child
    // reports, so the builder's sequence lines up with the geometry.
    builder.add(corrProps, gr_corr.getNumPrims(1));
    builder.add(boundProps, gr_bound.getNumPrims(2));

    int child = 2; // 0=corridor geom, 1=boundary outline.
    IPrimProps corrBorderProps = mp.getEdgeProps(this, IMerlinDispProps$EgressType.CORRIDOR, null, getOpacity());
    // The child index advances only for enabled optional parts, matching the order constructGeom
    // appends them.
    if (dispGeom.edges) {
      IGeom gr_edge = group.children.get(child++);
      builder.add(corrBorderProps, gr_edge.getNumPrims(2));
    }
    if (dispGeom.dirArrow) {
      IGeom gr__arrow = group.children.get(child++);
      builder.add(new GenericProps(corrBorderProps.getColor(), null, 2.0,
          IPrimProps.DEF_STIPPLE, 1, 0), gr__arrow.getNumPrims(7));
    }

    // The builder is passed into the one-way append and finalized only after it returns.
    IGeom finalGeom = appendOnewayGeom(mProps, dGeom, builder, dispGeom);

    IPropsSrc src = builder.finalizeProps();
    IGeomNode obj = GeomUtil.finalizeTexCoords(GeomNodeUtil.newNode(finalGeom), src);
    return new DisplayGeom(obj, src);
  }

}
