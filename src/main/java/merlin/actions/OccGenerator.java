package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.TriSurface;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Places agents on the triangulated faces of the given models, either on a shrinking hexagonal
 * grid (type 0) or at random points. Placed agents accumulate in d_agents, keyed by location,
 * until reset.
 */
public class OccGenerator {

    /**
     * Fixed seeds make profile and behavior sampling repeat the same sequence for the same urn on
     * every call.
     */
    public static final long BEHAVIOR_SEED = -37831743867739398L;
    public static final long PROFILE_SEED  = -6149906044434231366L;

    /**
     * Bit flags, combined with |. test() requires every bit of the tested flag.
     */
    public static final int OPT_OVERLAP = 1;
    public static final int OPT_FROM_EXISTING = 2;

    public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble( 0.125, SI.SECOND );
    public static final int DEF_MAX_NUM_TRIES = 200;
    
    private final MerlinData d_data;
    private final Random d_rgen;
    private final Collection<Model> d_pgeoms;
    private final double d_maxDiam;
    private final int d_maxNumTries;
    private final IUrn<OccProfile> d_profiles;
    private final IUrn<Behavior> d_behaviors;
    private TriSurface d_tris;
    private Map<OccLocation,EgressAgent> d_agents;

    private static Logger LOGGER = Logger.getLogger( OccGenerator.class.getName() );

    /**
     * maxD is converted to Geometry.LENGTH_UNIT once. All faces of every model are triangulated
     * without refinement into one surface, used both for random points and for the area figures.
     */
    public OccGenerator( MerlinData data, Random rgen, Collection<Model> pgeoms, UnitDouble maxD, UnitDouble timeout, int maxNumTries, IUrn<OccProfile> profiles, IUrn<Behavior> h ) {
        this.d_data = data;
        this.d_rgen = rgen;
        this.d_pgeoms = pgeoms;
        this.d_maxDiam = maxD.getValue( Geometry.LENGTH_UNIT );
        this.d_maxNumTries = maxNumTries;
        this.d_behaviors = h;
        this.d_profiles = profiles;

        // TODO: take the timeout value into account
        
        // Distribute per-side among all sides.
        d_tris = new TriSurface();
        for ( Model geom : d_pgeoms )
            for ( thunderheadeng.geometry.nmt.Face nf : geom.getFaces() )
            {
                TriSurface tmpSurf = OccGenerator.getTris( nf );
                d_tris.addTris( tmpSurf );
            }
        
        d_agents = new LinkedHashMap<>();
    }

    /**
     * Sum of triangle weights from every face. The same figure, divided by the per-occupant area,
     * bounds getMaxNumOccs.
     */
    public double getTotalArea() { return d_tris.totalWeight; }

    /**
     * One model per occupiable, in iteration order; duplicates are kept.
     */
    public static Collection<Model> getModels( Collection<? extends IEgressOccupiable> occs ) {
        List<Model> pgeoms = new ArrayList<>( occs.size() );
        for ( IEgressOccupiable occ : occs )
            pgeoms.add( occ.getModel() );
        return pgeoms;
    }
    
    private static TriSurface getTris( thunderheadeng.geometry.nmt.Face nf ) {
        TriSurface ts = new TriSurface();
        Triangulation tri = nf.triangulate( Face.NO_REFINEMENT );
        ts.addTris( tri.verts, tri.tris );
        return ts;
    }

    /**
     * Names follow the collection's iteration order, which for d_agents is insertion order. An
     * empty collection returns before the generator is asked for any name.
     */
    private static void distributeNames( Collection<EgressAgent> agents, IOccNameGen nameGen ) {
        if ( agents.isEmpty() )
            return;
        for ( EgressAgent agent : agents )
        {
            String nextName = nameGen.nextName( false );
            agent.setName( nextName );
        }
    }
    
    public void reset() {
        d_agents.clear();
    }

    public boolean generate( int count, int type, int options ) {
        return generate( count, type, options, null );
    }
    
    /**
     * type 0 selects the uniform grid, any other value random points. Returns true only when
     * exactly count agents were added. Count 0 succeeds without touching anything; no models or no
     * triangles fails.
     */
    public boolean generate( int count, int type, int options, Collection<EgressAgent> ignore )
    {
        if ( count == 0 )
            return true;
        if ( !d_pgeoms.isEmpty() && !d_tris.isEmpty() )
        {
            int numAgentsBefore = d_agents.size();
            if ( type == 0 )
                populateUniformly( count, options, ignore );
            else
                populateRandomly( count, options, ignore );
            return d_agents.size() - numAgentsBefore == count;
        }
        return false;
    }
    
    public int getNumOccupants() {
        return d_agents.size();
    }
    
    /**
     * Renames every agent, then returns the map's live values view, so a later reset() or
     * generate() changes what the caller holds.
     */
    public Collection<EgressAgent> finalizeData() {
        // reassign names
        distributeNames( d_agents.values(), d_data.occNameGen );
        
        return d_agents.values();
    }
    
    /**
     * Draws random surface points until n agents are placed or d_maxNumTries consecutive attempts
     * fail. With OPT_FROM_EXISTING, initData supplies the agents in order and must hold at least n
     * of them; each keeps its profile and behavior.
     */
    private void populateRandomly( int n, int options, Collection<EgressAgent> initData )
    {
        if ( d_tris.isEmpty() )
            return;
        
        Supplier<Point3d> pointGen = d_tris.getPointGenerator( d_rgen );
        AgentOverlapDetector aod = new AgentOverlapDetector( d_data );

        boolean fromExisting = test( options,OPT_FROM_EXISTING ); 

        IUrnSampler<OccProfile> profileSampler = null;
        IUrnSampler<Behavior> behaviorSampler = null;
        
        // retrieve all old points and use them first in a recycled manner when necessary
        Iterator<EgressAgent> oldAgentsIter = null;
        // Agents still waiting to be placed. A placed agent is removed, and the filter is rebuilt
        // from this set on every attempt.
        final Set<EgressAgent> shuffledAgents = new LinkedHashSet<>();
        if ( !fromExisting )
        {
            // Infinite urns, so the samplers never run dry however many attempts succeed.
            IUrn<OccProfile> infProfs = UrnUtil.makeInfinite( d_profiles );
            profileSampler = infProfs.getSampler( new Random( PROFILE_SEED ) );
            behaviorSampler = UrnUtil.makeInfinite( d_behaviors ).getSampler( new Random( BEHAVIOR_SEED ) );
        }
        else
        {
            // old way, old profiles
            oldAgentsIter = initData.iterator();
            shuffledAgents.addAll( initData );
        }

        // Counts consecutive failures only; any success resets it.
        final long maxFailures = d_maxNumTries;
        EgressAgent oldAgent = null;
        for ( long numFailures = 0; n > 0; )
        {
            // The next old agent is taken only at the start or after a success. A failed agent is
            // therefore retried at new points rather than skipped.
            if ( oldAgentsIter != null && numFailures == 0 )
                oldAgent = oldAgentsIter.next();
            
            if ( populateRandomly( d_agents, pointGen, aod,
                                   fromExisting ? oldAgent.getProfile()
                                                : profileSampler.getCurrentSample(),
                                   fromExisting ? oldAgent.getBehavior()
                                                : behaviorSampler.getCurrentSample(),
                                   options,
                                   oldAgent,
                                   Filters.accept( shuffledAgents ) ) )
            {
                // Samplers advance only on success, so a rejected point does not consume a profile
                // or behavior.
                if ( !fromExisting )
                {
                    profileSampler.sampleNext();
                    behaviorSampler.sampleNext();
                }
                else
                    shuffledAgents.remove( oldAgent );
                
                --n;
                numFailures = 0;
            }
            else if ( ++numFailures >= maxFailures )
            {
                // n here is the number of agents still unplaced.
                LOGGER.log( Level.INFO, String.format( "%s: Failed generating %d occupants without overlap",
                                                       getClass().getName(), n ) );
                break;
            }
        }
    }
    
    /**
     * A null point from the supplier counts as a failed attempt.
     */
    private boolean populateRandomly( Map<OccLocation,EgressAgent> agents, Supplier<Point3d> pointSupplier,
                                      AgentOverlapDetector aod, OccProfile prof, Behavior h, int options,
                                      EgressAgent oldAgent, Predicate<EgressAgent> locationFilter )
    {
        Point3d candLoc = pointSupplier.get();
        if ( candLoc == null )
            return false;
        
        return addOccupant( agents, aod, prof, h, candLoc, options, oldAgent, locationFilter );
    }

    // constant that's used for hexagonal pattern generation.
    private static final double kd = 2.0 / Math.pow( 12.0, 0.25 );
    private static final double kh = Math.sqrt( 3 ) / 2;

    private static double calcMinOccDensityNoOverlap( double maxDiam ) {
        // area of the hexagon enclosing a circle of the given diameter
        double rad = maxDiam * 0.5;
        // sqrt(12)·r² = 2√3·r² is the area of a regular hexagon around a circle of radius r. For
        // maxDiam 0.5: 0.0625 · 3.4641 ≈ 0.2165. The result is an area per occupant, not a count
        // per area.
        return rad * rad * Math.sqrt( 12.0 );
    }
    
    /**
     * Despite the name, this is the hexagon area one agent of maximum diameter needs.
     */
    public UnitDouble getMaxDensity() {
        double minOccDensity = calcMinOccDensityNoOverlap( d_maxDiam );
        return new UnitDouble( minOccDensity, SIUS.unit( 2 ) );
    }

    /**
     * Floor area divided by hexagon area per occupant. Example: 100 area units with maxDiam 0.5
     * gives floor(100 / 0.2165) = 461. A zero diameter makes the quotient infinite; the long cast
     * saturates and the min clamps the result to Integer.MAX_VALUE.
     */
    public int getMaxNumOccs() {
        // total area divided by minimum area per occupant = max number
        // of agents in contiguous space
        final int maxNumAgents = (int)
            Math.min( (long) Math.floor(
                1.0 / getMaxDensity().get( SIUS.unit( 2 ) )
                * d_tris.totalWeight
            ), Integer.MAX_VALUE );
        
        return maxNumAgents;
    }

    private static boolean test( int options, int optionToTest ) {
        return ( options & optionToTest ) == optionToTest;
    }
    
    /**
     * Tries a hexagonal grid whose cell area starts at floor area / n and shrinks linearly toward
     * minArea. The first pass that places exactly n agents is kept; if none does, the tightest
     * pass is kept.
     */
    private void populateUniformly( long n, int options, Collection<EgressAgent> initData )
    {
        final double agentRad = 0.5 * d_maxDiam;

        // Precalculate the matrix that transforms from 3D space to "grid
        // space" [x,y,0]. This transformation includes translation and
        // rotation that places the agents as close as possible to one
        // another. Treat this as a 2D problem --- the "grid space" is the
        // new floor on which agents are placed.
        List<FacePopulateInfo> fpninfo = new ArrayList<>( d_pgeoms.size() );
        for ( Model geom : d_pgeoms )
            for ( thunderheadeng.geometry.nmt.Face nf : geom.getFaces() )
                fpninfo.add( OccGenerator.calcFacePopInfo( geom, nf, agentRad ) );
        
        // Example: area 100 and n 50 give 2 per agent. With minArea 0.2165 and 10 steps, the
        // passes use 2, 1.80, … down to 0.2165.
        double area = d_tris.totalWeight / n;
        
        // Lower bound based on the maximum agent diameter
        double minArea = calcMinOccDensityNoOverlap( d_maxDiam );

        int numSteps;
        if ( test( options, OPT_OVERLAP ) ) {
            // If the user indicated she/he is okay with agents potentially
            // overlapping, remove floor on the density of occupants
            minArea = 1e-6;
            numSteps = 20;
        }
        else
            numSteps = 10;
        
        if ( area < minArea )
            area = minArea;
        
        // When the requested density already reaches the floor there is nothing to interpolate, so
        // one pass is made.
        if ( theUtil.eq( area, minArea, 0 ) )
            numSteps = 1;
        
        // Each pass starts from an empty map and its result replaces d_agents, so agents from
        // earlier generate calls are not carried into the uniform result.
        Map<OccLocation,EgressAgent> newAgents = new LinkedHashMap<>( d_agents );
        
        for ( int i = 0; i < numSteps; ++i )
        {
            // The numSteps == 1 branch also avoids dividing by zero in (numSteps - 1).
            double finalArea = numSteps == 1
                             ? area
                             : theUtil.lerp( area, minArea, (double) i / (numSteps - 1) );

            // TODO: check to ensure that there is enough space for all of the
            // agents --- assume agents are the largest possible, thus our grid
            // would then be the tightest possible
            
            // reset the locations map
            newAgents.clear();
            
            populateUniformly( newAgents, fpninfo, finalArea, (int) n, options, initData );
            
            // TODO: think more about whether or not we should place the quasi-dense system
            // into best existing section or tightest point-packed system

            // new answer has as many points as demanded, keep it
            if ( newAgents.size() == (int) n )
                break;
        }
        
        // reset agents
        d_agents = newAgents;
    }

    /**
     * Builds a grid frame with x along the face's longest outer edge, z along the face normal and
     * y = z × x. Also returns the face's outer-loop bounds in that frame.
     */
    private static FacePopulateInfo calcFacePopInfo( Model geom, Face nf, double agentRad )
    {
        // find longest side
        double longestL = 0;
        EdgeUse longestEu = null;
        FaceLoop outerFaceLoop = nf.outerLoop();
        if ( outerFaceLoop != null )
            for ( EdgeUse eu : outerFaceLoop.edges )
            {                
                double l = eu.edge.curve.length();
                if ( l > longestL )
                {
                    longestL = l;
                    longestEu = eu;
                }
            }
        
        final Matrix4d gridToFaceXform;
        // No outer loop, or only zero-length edges, falls back to the plane's own local frame.
        if ( longestEu != null )
        {
            // this tangent vector points in the direction of the longest edge. It's our "x" axis.
            Vector3d tang = longestEu.getTangent( 0 );
            tang.normalize();
            // norm gives us the "z" axis that is normal to the plane defined by
            // this face. It's our 'z' axis.
            Vector3d norm = Util3D.normalize( nf.plane.getNormal() );
            // binormal(x,z) returns a vector normal to tang and norm. It's our
            // "y" axis.
            Vector3d binorm = Util3D.cross( norm, tang );
            // The point returned by curve().get(.5) is a point on this edge.
            // This is the origin for our "grid coordinate system." It is so
            // that when we place the initial point in the grid, we're as close
            // to precise placement as possible.
            Point3d pt = longestEu.curve().get( 0.5 );
            // The origin is the edge midpoint moved back one agent radius along the edge and one
            // radius plus 1e-6 along y, so grid centres do not fall exactly on the edge line.
            pt.sub( Util3D.scale( tang, agentRad ) );

            pt.add( Util3D.scale( binorm, agentRad + 1e-6 ) );
            // translate the point to the origin.
            gridToFaceXform = new Matrix4d(
                1, 0, 0, pt.x,
                0, 1, 0, pt.y,
                0, 0, 1, pt.z,
                0, 0, 0, 1
            );
            

            // xform to rotate by tang, binorm, norm.
            Matrix4d xform2 = new Matrix4d(
                tang.x, binorm.x, norm.x, 0,
                tang.y, binorm.y, norm.y, 0,
                tang.z, binorm.z, norm.z, 0,
                0     , 0       , 0     , 1
            );
            // Translation times rotation: grid point (x, y, 0) maps to pt + x·tang + y·binorm.
            gridToFaceXform.mul( xform2 );
        }
        else
            gridToFaceXform = Geometry.getLocalToWorldXform( nf.plane );
        
        Matrix4d faceToGridXform = new Matrix4d();
        // The inverse is used only to express the face corners in grid coordinates.
        faceToGridXform.invert( gridToFaceXform );
        
        AABox bound = new AABox();
        if ( outerFaceLoop != null )
            for ( EdgeUse eu : outerFaceLoop.edges )
            {
                // Only the start vertex of each edge use is taken, since consecutive edges of the
                // closed loop share endpoints.
                Point3d p = eu.v1().loc;
                Point3d p2 = Util3D.xform( faceToGridXform, p );
                bound.add( p2 );
            }
        
        // Take the min and max x & y in grid space.
        Rectangle2D localFaceBounds = new Rectangle2D.Double( bound.getMinX(), bound.getMinY(), bound.getWidth(), bound.getDepth() );
        
        // Width and depth are the grid x and y extents; the grid z extent is ignored.
        return new FacePopulateInfo( geom, nf, gridToFaceXform, localFaceBounds );
    }
    
    /**
     * Each grid point on every face is tested once per profile, each test with its own fresh
     * orientation seed, and the valid locations are queued per profile and shuffled. A profile
     * with no valid location gets no entry. The seed travels with the location, so the agent later
     * gets the same orientation that was tested.
     */
    private Map<OccProfile,Deque<Pair<OccLocation,Long>>>
    queuePotentialUniformLocations( List<FacePopulateInfo> fpis, double area, Set<OccProfile> profiles, int options, Predicate<EgressAgent> locationFilter )
    {
        // Choose a hexagonal grid approach given we know that this is the densest
        // possible grid.
        // hence each unit-area hexagon has a width of sqrt(area) * kd
        // and height of sqrt(area) * kd * sqrt(3)/2
        double hexWidth = Math.sqrt( area ) * kd;
        // kd is chosen so that hexWidth * hexHeight == area: kd² · √3/2 = 4/√12 · √3/2 = 1. With
        // area 0.2165 (diameter 0.5 at the no-overlap floor), hexWidth ≈ 0.4653 · 1.0746 ≈ 0.5 and
        // hexHeight ≈ 0.433, so neighbouring centres are exactly one diameter apart.
        double hexHeight = hexWidth * kh;

        // The distance between rows and/or columns is equal to the width/height
        // of the hexagon.

        double xStep = hexWidth;
        double yStep = hexHeight;

        Map<OccProfile,List<Pair<OccLocation,Long>>> tmpLocations = new LinkedIdentityHashMap<>();
        
        double halfStep;

        halfStep = 0.5 * xStep;
        Point3d tmpPoint = new Point3d();
        for ( FacePopulateInfo fpi : fpis )
        {
            Rectangle2D localFaceBounds = fpi.localFaceBounds;
            // floor/ceil with inclusive loops cover the bounds with a margin; points outside the
            // face are discarded below. Example: x from 0 to 2.1 with xStep 0.5 gives columns 0
            // through 5.
            long minCol = (long) Math.floor( localFaceBounds.getMinX() / xStep );
            long minRow = (long) Math.floor( localFaceBounds.getMinY() / yStep );
            long maxCol = (long) Math.ceil( localFaceBounds.getMaxX() / xStep );
            long maxRow = (long) Math.ceil( localFaceBounds.getMaxY() / yStep );
            
            // if our face is smaller than 0ish by anything at all, do not increment
            // min/max row/col to contain the point. We can argue (with some
            // level of research in advance) that our mesh sizes will not permit
            // faces this small. Having minRow/Col > maxRow/Col means we have no
            // potential points.
            if ( minRow > maxRow || minCol > maxCol )
                continue;
            
            // For every row...
            
            // The range of rows is mostly constant for each "model" object,
            // whereas the range of columns can change given the shape of the
            // faces.
            Matrix4d gridToFaceXform = fpi.gridToFaceXform;
            for ( long row = minRow; row <= maxRow; ++row )
            {
                // odd rows are shifted by half a step
                double ff = 0;
                // Java's % keeps the sign, so row -1 gives -1 and negative odd rows are shifted
                // too.
                if ( row % 2 != 0 )
                    ff += halfStep;
                double x = ff;
                double y = yStep * row;

                for ( long col = minCol; col <= maxCol; ++col )
                {                    
                    // tmpPoint is reset for every column because transform() overwrites it in
                    // place.
                    tmpPoint.set(
                        x + xStep * col,
                        y,
                        0
                    );
                    
                    // TODO: datastructure to index this
                    // TODO: test ceiling.
                    
                    // Check to ensure the point translates to a point within
                    // the bounds of the model's face. In other words, it sits
                    // on the floor and is not nudged.
                    gridToFaceXform.transform( tmpPoint );
                    if ( !fpi.model.testPointOnFace( fpi.face, tmpPoint ).outside )
                    {
                        for ( OccProfile prof : profiles )
                        {
                            // generate a random seed to apply as the orientation salt for
                            // this profile at this point location
                            final long seed = MerlinUtil.newSeed();
                            OccLocation loc = testLocation( prof, tmpPoint, prof.toOccValue( OccProfile.PROP_INIT_ORIENT, 0, seed ).getValue( Geometry.ANGLE_UNIT ), options, locationFilter );
                            if ( loc != null )
                            {
                                List<Pair<OccLocation,Long>> pairs = tmpLocations.get( prof );
                                if ( pairs == null )
                                    tmpLocations.put( prof, pairs = new ArrayList<>() );
                                pairs.add( new Pair<>( loc, seed ) );
                            }
                        }
                    }
                }
            }
        }
        
        // for each queue, we will need to shuffle it and convert it to a deque/queue
        Map<OccProfile,Deque<Pair<OccLocation,Long>>> tmpLocations2 = new IdentityHashMap<>();
        
        // Unseeded, unlike the profile and behavior samplers, so the grid fill order differs
        // between runs.
        Random rnd = new Random();
        for ( Map.Entry<OccProfile,List<Pair<OccLocation,Long>>> pairs : tmpLocations.entrySet() )
        {
            Collections.shuffle( pairs.getValue(), rnd );
            tmpLocations2.put( pairs.getKey(), new ArrayDeque<>( pairs.getValue() ) );
        }
        
        return tmpLocations2;
    }

    /**
     * One pass at a fixed cell area. It stops at n agents, when every queue is empty, or when the
     * current profile has no queue left. With OPT_FROM_EXISTING, ignore must be non-empty and its
     * agents are placed profile by profile; otherwise profiles and behaviors come from the seeded
     * samplers.
     */
    private void populateUniformly( Map<OccLocation,EgressAgent> currAgents, List<FacePopulateInfo> fpis, double area, int n, int options, Collection<EgressAgent> ignore )
    {
        // TODO: there may be an algorithm to produce candidate points more
        // simply, and without having to then test against/filter for overlap

        IUrnSampler<OccProfile> profileSampler = null;
        IUrnSampler<Behavior> behaviorSampler = null;

        Set<OccProfile> uniqueProfiles = new LinkedIdentityHashSet();
        Map<OccProfile,Deque<EgressAgent>> profAgentMap = new LinkedHashMap<>();
        // Groups agents by profile, keeping their order within each group.
        BiConsumer<EgressAgent,OccProfile> profileBinFunction = ( agent, prof ) -> {
            Deque<EgressAgent> agents = profAgentMap.get( prof );
            if ( agents == null )
                agents = new ArrayDeque<>();
            agents.add( agent );
            profAgentMap.put( prof, agents );
        };

        // retrieve all old points and use them first in a recycled manner when necessary
        Iterator<OccProfile> oldProfsIter = null;
        EgressAgent oldAgent = null;
        OccProfile oldProf = null;
        final Set<EgressAgent> shuffledAgents = new LinkedHashSet<>();
        if ( test( options, OPT_FROM_EXISTING ) )
        {
            for ( EgressAgent agent : ignore )
            {
                // Agents with a locally set initial orientation are grouped under their own
                // profile. The rest are grouped under the parent profile, which is then the
                // profile used for their location tests.
                if ( agent.isDefinedLocally( OccProfile.PROP_INIT_ORIENT ) )
                {
                    uniqueProfiles.add( agent.getProfile() );
                    profileBinFunction.accept( agent, agent.getProfile() );
                }
                else
                {
                    OccProfile profParent = agent.getProfile().getProfParent();
                    uniqueProfiles.add( profParent );
                    profileBinFunction.accept( agent, profParent );
                }
            }
            oldProfsIter = uniqueProfiles.iterator();
            oldProf = oldProfsIter.next();
            oldAgent = profAgentMap.get( oldProf ).poll();
            shuffledAgents.addAll( ignore );
        }
        else
        {
            d_profiles.getUnique( uniqueProfiles );
            IUrn<OccProfile> infProfs = UrnUtil.makeInfinite( d_profiles );
            profileSampler = infProfs.getSampler( new Random( PROFILE_SEED ) );
            behaviorSampler = UrnUtil.makeInfinite( d_behaviors ).getSampler( new Random( BEHAVIOR_SEED ) );
        }
        
        final Map<OccProfile,Deque<Pair<OccLocation,Long>>> potentialLocations
            = queuePotentialUniformLocations( fpis, area, uniqueProfiles, options, Filters.accept( shuffledAgents ) );
        
        AgentOverlapDetector aod = new AgentOverlapDetector( d_data );

        BiFunction<OccProfile,Iterator<OccProfile>,OccProfile> profileUpdateFunction
            = ( prof, iter ) -> {
                    // Moves to the next profile only once the current profile's agents are all
                    // used. At the last profile it stays put.
                    return profAgentMap.get( prof ).isEmpty()
                         ? iter.hasNext()
                         ?  iter.next()
                         : prof
                         : prof;
                };
        
        while ( !potentialLocations.isEmpty() && currAgents.size() < n )
        {
            OccProfile prof = test( options, OPT_FROM_EXISTING )
                            ? oldProf
                            : profileSampler.getCurrentSample();

            boolean addAgentSuccess = false;
            {
                Deque<Pair<OccLocation,Long>> potentialLocationsForProfile = potentialLocations.get( prof );
                // A profile with no queued location ends the whole pass, even if other profiles
                // still have some.
                if ( potentialLocationsForProfile == null )
                    break;
                // The location is consumed whether or not the placement below succeeds. Empty
                // queues are removed so the loop condition sees exhaustion.
                Pair<OccLocation,Long> locAndSeed = potentialLocationsForProfile.pop();
                // TODO: there may be a more efficient way to do this than to query a map for existence every time
                if ( potentialLocationsForProfile.isEmpty() )
                    potentialLocations.remove( prof );
                addAgentSuccess = addOccupant( currAgents, aod, prof, test( options, OPT_FROM_EXISTING ) ? oldAgent.getBehavior()
                                                                                                         : behaviorSampler.getCurrentSample(),
                                               locAndSeed.v1, options, locAndSeed.v2, oldAgent, Filters.accept( shuffledAgents ) );
            }
            if ( addAgentSuccess )
            {
                // On failure nothing advances, so the same profile and agent try the next queued
                // location.
                if ( !test( options, OPT_FROM_EXISTING ) )
                {
                    profileSampler.sampleNext();
                    behaviorSampler.sampleNext();
                }
                else
                {
                    shuffledAgents.remove( oldAgent );
                    oldProf = profileUpdateFunction.apply( prof, oldProfsIter );
                    oldAgent = profAgentMap.get( oldProf ).poll();
                }
            }
        }
    }

    /**
     * Returns null when the point finds no room, hits walls, or fails the filter. Unless
     * OPT_OVERLAP is set, it also returns null when the point overlaps other agents.
     */
    private OccLocation testLocation( OccProfile prof, Point3d candLoc, double orientation, int options, Predicate<EgressAgent> locFilter ) {
        final boolean accountForOverlapping = !test( options, OPT_OVERLAP );
        
        final Predicate<IEgressOccupiable> occFilter = EgressAgent.getRoomFilter( prof );
        
        OccLocation occLoc = d_data.findValidOccLocation( prof.getProperty( OccProfile.PROP_SHAPE ), candLoc, new UnitDouble( d_maxDiam, Geometry.LENGTH_UNIT ), d_maxDiam, orientation, 0, occFilter, locFilter );

        if ( occLoc.room == null || occLoc.overlapsWalls || occLoc.failsFilter || ( accountForOverlapping && occLoc.isOverlappingAgents() ) )
            return null;
        return occLoc;
    }
    
    /**
     * 
     * @return success
     */
    private boolean addOccupant( Map<OccLocation,EgressAgent> currAgents, AgentOverlapDetector aod,
                                 OccProfile prof, Behavior h, Point3d candLoc, int options,
                                 EgressAgent oldAgent, Predicate<EgressAgent> locFilter ) {
        // Orientation comes from this seed here and again in the overload below, so the tested
        // orientation and the placed one match.
        final long seed = MerlinUtil.newSeed();
        final OccLocation occLoc = testLocation( prof, candLoc, prof.toOccValue( OccProfile.PROP_INIT_ORIENT, 0, seed ).getValue( Geometry.ANGLE_UNIT ), options, locFilter );
        if ( occLoc == null )
            return false; // invalid location
       
        return addOccupant( currAgents, aod, prof, h, occLoc, options, seed, oldAgent, locFilter );
    }

    private boolean addOccupant( Map<OccLocation,EgressAgent> currAgents, AgentOverlapDetector aod,
                                 OccProfile prof, Behavior h, OccLocation occLoc,
                                 int options, final long seed, EgressAgent oldAgent, Predicate<EgressAgent> locFilter )
    {
        final double agentRad = 0.5 * d_maxDiam;
        final boolean accountForOverlapping = !test( options, OPT_OVERLAP );
        
        final double orientation = prof.toOccValue( OccProfile.PROP_INIT_ORIENT, 0, seed ).getValue( Geometry.ANGLE_UNIT );

        // && binds tighter than ||, so the occupied-location check applies even when overlap is
        // allowed. aod only holds agents added to it during this pass.
        if ( accountForOverlapping
             && !aod.detectOverlap( prof.getProperty( OccProfile.PROP_SHAPE ),
                                    occLoc.point, agentRad, orientation,
                                    true, locFilter ).isEmpty()
             || currAgents.containsKey( occLoc ) )
            return false;
        
        // Reused agents keep their name and profile and only get a new orientation seed. New
        // agents get an OccProfile built from prof.
        EgressAgent occ = oldAgent;
        
        boolean fromOld = test( options,OPT_FROM_EXISTING ); 
        if ( !fromOld )
            occ = new EgressAgent( new OccProfile( prof ), h, seed );
        
        String name = Intl.intl( "Occupant" );
        if ( !fromOld )
            occ.setName( name );
        if ( fromOld )
            occ.setOrientSeed( seed );
        
        occ.setLocation( occLoc );
        currAgents.put( occLoc, occ );
        // Registered after insertion so later candidates in this pass are tested against it.
        aod.add( occ );
        return true;
    }
    
    /**
     * Empty input returns before any undo entry or selection change. Each undo entry is recorded
     * before the change it covers, so undo can reverse both steps.
     */
    public static void distributeAgents( MerlinData data, Collection<EgressAgent> agents, String undoName ) {
        if ( agents.isEmpty() )
            return;
        
        // Create a group, put agents into it, set selection, create undo
        // entry (detach) for the group.
        
        EgressAgentComp group = new EgressAgentComp( undoName );
        group.addAll( agents );

        // create an undo entry to record the detachment/removal of the new group
        Undo.insertUndoEntry_delete( data, data.agents, group );

        // actually add the group to the global collection of agents
        data.agents.add( group );
        
        // create an undo entry to restore current selection
        Undo.insertUndoEntry_restoreSelection( data );
        
        // set the selection to the newly-created group
        data.selection.set( group );
    }
    
    /**
     * Fixed seed: the same agents in the same order always receive the same behaviors. The undo
     * entry is recorded before any property changes.
     */
    public static void distributeBehavior( MerlinData data, Collection<EgressAgent> agents, IUrn<Behavior> behaviors, boolean undoable ) {
        if ( undoable )
            Undo.insertUndoEntry_propRestore( data, agents, EgressAgent.BEHAVIOR );
        
        IUrnSampler<Behavior> behaviorSampler = UrnUtil.makeInfinite( behaviors ).getSampler( new Random( BEHAVIOR_SEED ) );
        
        // for each egress agent, sample a behavior. Assign it. 
        for ( EgressAgent agent : agents )
        {
            Behavior h = behaviorSampler.sampleNext();
            agent.setProperty( EgressAgent.BEHAVIOR, h );
        }
    }

    /**
     * Note: does not specify behaviors, only profiles. For behavior, use
     * distributeBehavior.
     */
    public static Map<EgressAgent,OccProfile> calcProfileDistribution( MerlinData data, Collection<EgressAgent> agents, IUrn<OccProfile> profiles, boolean tolerateInvalid ) {
        // produce a urn of agent profiles. In other words, convert the urn
        // of potential occupant profiles to a list with one profile per
        // agent. Then, sort the list such that profiles restricted to
        // certain rooms will be distributed first. Optionally (if
        // tolerateInvalid is true), we cannot guarantee that there will be
        // enough agents for every profile.
        
        Urn<OccProfile> orphanedDonors = UrnUtil.makeFinite( profiles, agents.size() );// make a finite urn with n samples
        // makeFinite is asked for one sample per agent. If it yields fewer donors, agents stay in
        // the queue and every attempt fails.
        List<OccProfile> donors = new ArrayList<>( orphanedDonors.getValues() );// add all the donor profiles to this list in no particular order

        // stable sort list
        Collections.sort( donors, new Comparator<OccProfile>() {
            @Override
            public int compare( OccProfile p1, OccProfile p2 ) {
                // Restricted profiles sort first. Collections.sort is stable, so order within each
                // group is kept. The test is by identity, so only the exact acceptAll instance
                // counts as unrestricted.
                Predicate<IEgressOccupiable> f1 = EgressAgent.getRoomFilter( p1 );
                Predicate<IEgressOccupiable> f2 = EgressAgent.getRoomFilter( p2 );
                int o1 = f1 != Filters.< IEgressOccupiable >acceptAll( IEgressOccupiable.class )
                       ? 1 : 0;
                int o2 = f2 != Filters.< IEgressOccupiable >acceptAll( IEgressOccupiable.class )
                       ? 1 : 0;
                if ( o1 == o2 )
                    return 0;
                else if ( o1 > 0 )
                    return -1;
                else
                    return 1;
            }
        } );
        
        // Up to 10 greedy passes are made, each over a new shuffle from a generator seeded with
        // PROFILE_SEED, so the outcome repeats for the same inputs. Returns null if no pass
        // assigns every agent.
        final int maxAttempts = 10;
        
        // shuffle the agents
        Random rgen2 = new Random( PROFILE_SEED );
        List<EgressAgent> shuffledAgents = new ArrayList<>( agents );
        
        for ( int i = 0; i < maxAttempts; ++i )
        {
            // shuffle the agents
            Collections.shuffle( shuffledAgents, rgen2 );
            
            // preassign profiles
            Map<EgressAgent,OccProfile> potentialMap = new LinkedIdentityHashMap<>();

            // copy the list of shuffled agents so we can alter this copy to include
            // only unassigned agents
            Deque<EgressAgent> agentsQueue = new ArrayDeque<>( shuffledAgents );
            
            // iterate through all the donors, and for each, iterate through a copy of the agents list.
            for ( int j = 0; j < donors.size(); ++j )
            {
                OccProfile donor = donors.get( j );
                Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter( donor );
                // Rejected agents rotate to the back. After numTested removals without a match,
                // the queue holds exactly the same agents again.
                int numTested = agentsQueue.size();
                for ( int k = 0; k < numTested; ++k )
                {
                    // if this agent has not been assigned to a bin yet,
                    // attempt to match this agent with this donor.
                    EgressAgent agent = agentsQueue.removeFirst();
                    
                    // An agent with no room accepts any donor.
                    OccLocation loc = agent.getLocation();
                        
                    // if this agent's current room is not in this donor's valid
                    // list, continue to the end of the list.
                    if ( loc.room != null && !roomFilter.test( loc.room ) )
                    {
                        // add the agent to the end of the list.
                        agentsQueue.addLast( agent );
                    }
                    else
                    {
                        // use this agent for our current donor; remove the agent
                        // from the potential donors list.
                        potentialMap.put( agent, donor );
                        break;
                    }
                }
                
                // if no new donors were found, we did not find donor in the list
                // of active donors.
                if ( agentsQueue.size() == numTested )
                {
                    // An unchanged size means no agent matched this donor. Without tolerateInvalid
                    // this pass stops here.
                    if ( tolerateInvalid )
                    {
                        // Assign the donor to the first remaining agent anyway.
                        potentialMap.put( agentsQueue.removeFirst(), donor );
                    }
                    else
                        // This donor has no agent to which it can be
                        // attributed. We have failed mightily.
                        break;
                }
            }
            
            // we have found a donor for every agent. Return the donor map.
            if ( agentsQueue.isEmpty() )
                return potentialMap;
        }
        
        // if we'd reached these lines, it would indicate that we had exhausted
        // our shuffle attempts and thus failed.
        return null;
    }
    
    /**
     * Duplicates in the urn are collapsed by identity before scanning.
     */
    public static UnitDouble getMaxDiam( IUrn<OccProfile> profs ) {
        final LinkedIdentityHashSet<OccProfile> uniqueProfiles = new LinkedIdentityHashSet<>();
        profs.getUnique( uniqueProfiles );
        return getMaxDiam( uniqueProfiles );
    }
    
    public static UnitDouble getMaxDiam( Collection<OccProfile> profiles ) {
        return getMax( profiles, OccProfile.PROP_DIAMETER );
    }
    
    /**
     * Largest curve maximum across the profiles; null for an empty collection.
     */
    private static <T> UnitDouble getMax( Collection<OccProfile> profiles, IProfileProp<UnitDouble, ICurve> prop ) {
        UnitDouble max = null;
        for ( OccProfile profile : profiles )
        {
            // optimization TODO: cache maximum value
            ICurve pp = profile.getProperty( prop.asProp() );
            UnitDouble maxValue = pp.getMax();

            if ( max == null || maxValue.compareTo( max ) > 0 )
                max = maxValue;
        }
        return max;
    }
}
