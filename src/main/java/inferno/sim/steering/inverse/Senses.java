/*
 * Gathers one agent's perception and caches each result in the object, so repeated queries against
 * the same Senses are cheap. The constructor finds nearby agents at once for each AgentFilter id,
 * updating the shared visibility Memory as it goes; getNearOccs then serves those lists through
 * the caller's collision filter. Walls and hazards are sensed lazily, once, in senseGeom. Wall
 * hits are cached by direction and body radius, triangle speeds by triangle, and flow classes by
 * neighbour. senseNearestOccHits computes collision distances to neighbours, and
 * senseGeomTravelTime estimates travel time across triangles.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.CrossedEdgesException;
import inferno.data2.EdgeCrossing;
import inferno.data2.EdgeDist;
import inferno.data2.ShapeTrace;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Senses implements Serializable
{
    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger( Senses.class.getSimpleName() );

    //set to infinity to disable
    public static final double CROSSFLOW_ANGLE = theUtil.getSystemDouble( "Senses.CROSSFLOW_ANGLE", 60.0 );

    //time out
    public static final double VISIBLE_MEMORY = theUtil.getSystemDouble( "Senses.VISIBLE_MEMORY", 4.0 );

    /**
     * Same for an agent without line of sight, default 0.5, so hidden agents are re-tested far
     * more often.
     */
    public static final double HIDDEN_MEMORY = theUtil.getSystemDouble( "Senses.HIDDEN_MEMORY", 0.5 );

    private final Senses$Memory d_memory;
    /**
     * Cache for senseNearestWallHit, keyed by the displacement vector and the enclosing radius of
     * the key shape; null results are cached too.
     */
    private final Map<Pair<Vector3d, Double>, Senses$WallHit> d_wallHits = new HashMap<>();
    /**
     * Maximum speed per triangle, keyed by reference identity.
     */
    private final Map<Tri, Double> d_speedInTriCache = new IdentityHashMap<>();

    /**
     * Neighbours found at construction, keyed by AgentFilter id; an id whose agents all failed has
     * no entry.
     */
    private final Map<Integer, Senses$NearOccs> d_nearOccs;

    private WallSlider d_wallSlider;
    private final double d_hazardSenseRadius;
    private final double d_wallSenseRadius;
    /**
     * Computed on first use; being transient, it is not serialized and is recomputed after
     * deserialization.
     */
    private transient Senses$SensedGeom d_geom;

    /**
     * Starts as the shared empty map; getFlow swaps in a mutable IdentityHashMap on first use.
     */
    private Map<OccAgent, Senses$Flow> d_flow = Collections.<OccAgent, Senses$Flow>emptyMap();

    public Senses( KB kb,
        Senses$Memory memory,
        OccAgent oa,
        IParametric3D seekCurve,
        WallSlider wallSlider,
        double hazardSenseRadius,
        double wallSenseRadius,
        Collection<Senses$AgentFilter> agentFilters )
    {
        d_memory = memory;
        // Neighbours are sensed in the constructor, so building a Senses already updates and
        // expires the shared memory; memory and agentFilters must be non-null.
        d_nearOccs = senseNearOccs( kb, memory, oa, seekCurve, agentFilters );
        setWallSlider( wallSlider );
        d_wallSenseRadius = wallSenseRadius;
        d_hazardSenseRadius = hazardSenseRadius;
    }

    public void setWallSlider( WallSlider ws )
    {
        // Closed doors are always rejected by the stored slider; null is accepted here, but
        // senseGeom dereferences the slider, so one must be set before walls are sensed.
        d_wallSlider = ws != null ? ws.tweak( EdgeFilters.rejectAllClosedDoors() ) : null;
    }

    public Senses$Memory getMemory()
    {
        return d_memory;
    }

    public List<WingedEdge> getNearWalls( KB kb, OccInfo info )
    {
        return senseGeom( kb, info ).walls;
    }

    private Senses$SensedGeom senseGeom( KB kb, OccInfo info )
    {
        // Later calls return the first result no matter which kb or info they pass.
        if( d_geom != null )
            return d_geom;
        Occupant occ = info.oa.getOcc();

        // A one-element array lets the edge callback below update a flag that a captured local
        // could not.
        boolean hasHazardTris[] = new boolean[ 1 ];

        // The flag starts true when the agent's own triangle is impeding.
        hasHazardTris[ 0 ] = occ.tri.isImpeding();

        Predicate<PathChange> edgeFilter = Mesh.acceptBoundaries( d_wallSlider.getEdgeFilter()
            .and( PathFilters.filterEdges( EdgeFilters.rejectAllClosedDoors() ) ) );

        List<EdgeDist> nearEdges = new ArrayList<>();
        // With no impeding triangles in the kb, the hazard radius is zero and the search shrinks
        // to the wall radius.
        double hazardRadius = kb.hasImpedingTris() ? d_hazardSenseRadius : 0;
        // For example, a wall radius of 1.5 and a hazard radius of 3 search out to 3 but keep
        // walls only within 1.5; the comparisons use squared radii to match distSq.
        double senseRadius = Math.max( hazardRadius, d_wallSenseRadius );
        double d_wallSenseRadiusSq = d_wallSenseRadius * d_wallSenseRadius;
        double d_hazardSenseRadiusSq = hazardRadius * hazardRadius;
        // One PathChange is reused; set overwrites it for each edge, so edgeFilter is tested
        // against the current edge only.
        PathChange pathChange = new PathChange();
        kb.getMesh().getCloseEdges( occ.tri, occ.loc, occ.curNode, senseRadius, senseRadius, Predicates.alwaysTrue(), dist -> {
            if( dist.distSq <= d_wallSenseRadiusSq )
                if( edgeFilter.test( pathChange.set( dist.destTri, dist.edge ) ) )
                    nearEdges.add( dist );

            // && binds tighter than ||, so the flag stays true once set, and otherwise becomes
            // true for a non-boundary edge within hazard range whose far triangle impedes at the
            // agent's max velocity.
            hasHazardTris[ 0 ] = hasHazardTris[ 0 ] || (!dist.edge.isBoundary() && dist.distSq <= d_hazardSenseRadiusSq) && dist.destTri != null
                    && dist.destTri.isImpeding( info.cache.maxVel );
        } );
        // Sorted by EdgeDist's natural order before the edges are stripped out.
        Collections.sort( nearEdges );

        // When no walls are found, the shared immutable empty list is stored instead of a new
        // list.
        d_geom = new Senses$SensedGeom( nearEdges.isEmpty() ? Collections.<WingedEdge>emptyList()
                : nearEdges.stream().map( e -> e.edge ).collect( Collectors.toList() ),
            hasHazardTris[ 0 ] );
        return d_geom;
    }

    public WallSlider getWallSlider()
    {
        return d_wallSlider;
    }

    public boolean hasNearbyHazards( KB kb, OccInfo info )
    {
        return senseGeom( kb, info ).hasHazards;
    }

    public Senses$WallHit senseNearestWallHit(
        KB kb,
        TriPoint p,
        Vector3d dDisp,
        double maxStepDist,
        Predicate<PathChange> edgeFilter,
        IAgentBodyShape shape,
        IAgentBodyShape key )
    {
        // The key holds only the direction and the radius of key, so later calls with other p,
        // maxStepDist, edgeFilter or shape get the first cached result.
        Pair<Vector3d, Double> k = new Pair<>( dDisp, key.getEnclosingRadius() );
        Senses$WallHit nearest;
        // containsKey is used rather than a null check on get, because a null result is cached as
        // well.
        if( d_wallHits.containsKey( k ) )
        {
            nearest = d_wallHits.get( k );
        }
        else
        {
            nearest = senseNearestWallHitUncached( kb, p, dDisp, maxStepDist, edgeFilter, shape );

            d_wallHits.put( k, nearest );
        }

        return nearest;
    }

    public Senses$WallHit senseNearestWallHitUncached(
        KB kb,
        TriPoint p,
        Vector3d dispLoc,
        double distLimit,
        Predicate<PathChange> edgeFilter,
        IAgentBodyShape shape )
    {
        Senses$WallHit retval;

        // With no displacement, only polygon shapes are traced, in place with a zero vector; any
        // other shape gives null.
        if( dispLoc == null )
        {
            if( !(shape instanceof PolygonShape) )
                return null;

            dispLoc = new Vector3d( 0, 0, 0 );
        }

        ShapeTrace shapeTrace = kb.getMesh().traceMovingShape( p, dispLoc, edgeFilter, distLimit, shape );
        if( shapeTrace == null )
        {
            // A null trace becomes a hit at p with distance zero and no wall.
            retval = new Senses$WallHit( null, 0, p );
        }
        else
        {
            if( shapeTrace.boundary == null )
            {
                // A trace that ends on no boundary yields null, as the non-polygon case does.
                retval = null;
            }
            else
            {
                // t scales the displacement length; for example, a displacement of length 2 with t
                // = 0.25 gives a distance of 0.5.
                double dist = shapeTrace.t * dispLoc.length();
                retval = new Senses$WallHit( shapeTrace.boundary, dist, shapeTrace.loc );
            }
        }
        return retval;
    }

    public double senseMaxSpeedInTri( KB kb, OccInfo info, Tri tri )
    {
        // Each triangle is computed once through OccAgent.getMaxVel with all transient limiters,
        // and later calls reuse it even for a different info; the value is a speed despite the
        // variable's name.
        Double time = d_speedInTriCache.computeIfAbsent( tri, ( a ) ->
        {
            return OccAgent.getMaxVel( kb, info.oa.getOcc(), a, 0, true, null,
                OccAgent.ALL_TRANSIENT_LIMITERS );
        } );
        return time;
    }

    public double senseGeomTravelTime( KB kb, OccInfo info, Vector3d dReachable, double distReachable, Predicate<PathChange> eval )
    {
        // Time is length over the triangle's speed; a zero speed gives Infinity, or NaN for zero
        // length.
        Senses$IGetTime t = ( tri, len ) -> len / senseMaxSpeedInTri( kb, info, tri );

        TriPoint occ = info.oa.getLoc();
        // Fallback estimate: the whole distance at the speed of the agent's current triangle.
        DoubleSupplier simple = () -> t.apply( occ.tri, distReachable );

        if( dReachable == null )
            return simple.getAsDouble();

        try
        {
            // The returned crossing is the last one, and the parent links lead back toward the
            // agent, so the loop below adds up legs from the destination back to the start.
            EdgeCrossing copy = kb.getMesh().getCrossedEdges( occ.tri, occ.p, dReachable, eval, distReachable );
            if( copy == null )
                return simple.getAsDouble();
            double time = 0;
            double tpath = copy.t;
            // Last leg: from where the final triangle was entered to the destination point, at
            // that triangle's speed.
            time += t.apply( copy.enterLoc.tri, copy.enterLoc.p.distance( copy.destPt ) );
            for( EdgeCrossing c = copy; c != null; c = c.parent )
            {
                if( c.parent == null )
                {
                    // First leg: from the agent's position to the first crossing, at the speed of
                    // the agent's own triangle.
                    time += t.apply( occ.tri, occ.p.distance( c.enterLoc.p ) );
                    break;
                }

                // A leg is added only when the path parameter drops by more than 1e-9, so
                // crossings at the same point add no time. For example, crossings into B at t 0.3
                // and into C at 0.7 give three legs: agent to B entry, B entry to C entry, C entry
                // to destination.
                if( theUtil.gt( tpath, c.parent.t, 1e-9 ) )
                    time += t.apply( c.parent.enterLoc.tri, c.parent.enterLoc.p.distance( c.enterLoc.p ) );
                tpath = c.parent.t;
            }

            return time;
        }
        catch( CrossedEdgesException e )
        {
            // On a crossing failure the error is logged and the simple estimate is used.
            TeciLogging.log( LOGGER, e );
        }

        return simple.getAsDouble();
    }

    public void senseNearestOccHits( KB kb,
        int filterId,
        OccInfo info,
        Vector3d dReachable,
        List<Pair<OccAgent, Double>> moving,
        List<Pair<OccAgent, Double>> staticRet )
    {
        // distReachable of zero means neighbours are taken where they stand, not moved ahead, and
        // the senseFat of 1 is then unused.
        senseNearestOccHits( kb, filterId, info, dReachable, moving, staticRet, 0, 1 );
    }

    public void senseNearestOccHits( KB kb,
        int filterId,
        OccInfo info,
        Vector3d dReachable,
        List<Pair<OccAgent, Double>> moving,
        List<Pair<OccAgent, Double>> staticRet,
        double distReachable,
        double senseFat )
    {
        Collection<OccAgent> nearOccs = getNearOccs( filterId, info );
        senseNearestOccHits( kb, nearOccs, info, dReachable, moving, staticRet, distReachable, senseFat );
    }

    public void senseNearestOccHits( KB kb,
        Collection<OccAgent> nearOccs,
        OccInfo info,
        Vector3d dReachable,
        List<Pair<OccAgent, Double>> moving,
        List<Pair<OccAgent, Double>> staticRet,
        double distReachable,
        double senseFat )
    {
        IAgentBodyShape shapeMe = info.shapeAgents;
        Vector3d dReachableVel;
        // With no direction, the agent is treated as still and its shape is not oriented.
        if( dReachable == null )
        {
            double distReachableVel = 0;
            dReachableVel = new Vector3d( 0, 0, 0 );
        }
        else
        {
            // The agent's velocity is the reach direction scaled by its max velocity, and its
            // shape is turned to face that way.
            dReachableVel = Inter.scale( dReachable, info.cache.maxVel );
            shapeMe = shapeMe.orientTo( dReachable );
        }

        Vector3d agentDiff = new Vector3d();

        final boolean iv = info.oa.hasVehicle();

        for( OccAgent friend : nearOccs )
        {
            agentDiff.sub( friend.getPos(), info.oa.getPos() );

            // f is true when exactly one of the two agents has a vehicle.
            boolean f = iv ^ friend.hasVehicle();
            // Neighbours behind the agent in 2D are skipped, unless the vehicle status differs or
            // a look-ahead distance is given; for example, moving +x with a neighbour at -1 on x
            // gives a negative dot, so it is skipped.
            if( dReachable != null && Util.dot2d( dReachable, agentDiff ) < 0 && !f && distReachable == 0 )
                continue;

            IAgentBodyShape shapeFriend = friend.getCollisionShape();
            // With a look-ahead, the neighbour's shape is first moved that distance along its last
            // steering velocity, or along its facing if it has none, and then adjusted by
            // senseFat.
            if( distReachable != 0 )
                shapeFriend = shapeFriend.moveInDirBy( friend.getLastSteer() != null ? friend.getLastSteer().vel : friend.getDirFacing(), distReachable ).adjust( senseFat );

            if( moving != null )
            {
                // Moving hits use the neighbour's collision velocity and static hits treat it as
                // stopped; an infinite distance means no collision, and the neighbour is not
                // recorded.
                double dist = Inter.getOccCollision( shapeMe, dReachableVel, shapeFriend, InvSteerUtil.getCollisionVel( friend ), 1e-6 );
                if( !Double.isInfinite( dist ) )
                    moving.add( new Pair<>( friend, dist ) );
            }

            if( staticRet != null )
            {
                double dist = Inter.getOccCollision( shapeMe, dReachableVel, shapeFriend, GeomConstants.VEC3D_ZERO, 1e-6 );
                if( !Double.isInfinite( dist ) )
                    staticRet.add( new Pair<>( friend, dist ) );
            }
        }

        // The lists are not cleared first: new pairs are added to what the caller passed in, then
        // the whole list is sorted nearest first.
        if( staticRet != null )
            Collections.sort( staticRet, s_occHitComp );
        if( moving != null )
            Collections.sort( moving, s_occHitComp );
    }

    private static final Comparator<Pair<OccAgent, Double>> s_occHitComp = new Comparator<Pair<OccAgent, Double>>()
    {

        @Override
        public int compare( Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2 )
        {
            // Ascending by collision distance.
            return Double.compare( o1.v2, o2.v2 );
        }
    };

    public static final String PROX_FRUS_KEY = "prox_frustum";

    public Collection<OccAgent> getNearOccs( int filterId, OccInfo info )
    {
        Senses$NearOccs nearOccs = d_nearOccs.get( filterId );
        // An unknown id or an empty list gives an immutable empty list.
        if( nearOccs == null || nearOccs.occs.isEmpty() )
            return Collections.emptyList();
        Collection<OccAgent> occs = theUtil.filter( nearOccs.occs, info.collisionFilter );
        return occs;
    }

    public static Vector3d getSeekDir( OccAgent oa )
    {
        Vector3d v = null;
        IParametric3D crv = oa.getSeekCurve();
        if( crv != null )
        {
            // The direction is the curve's tangent at parameter 0, normalized; a curve with no
            // usable tangent gives null, as does having no curve.
            v = crv.getTangent( 0 );
            if( Util3D.safeNormalize( v, 0 ) == 0 )
                v = null;
        }

        return v;
    }

    public Senses$Flow getFlow( KB kb, OccAgent oa, SeekInfo seekInfo, OccAgent occ, Vector3d otherSeek )
    {
        if( otherSeek == null || otherSeek.lengthSquared() == 0 )
        {
            // A neighbour with no seek direction is OBSTRUCT; this result is not cached.
            return Senses$Flow.OBSTRUCT;
        }
        else
        {
            // The reference check detects the shared empty map, which rejects computeIfAbsent, and
            // replaces it with a mutable map.
            if( d_flow == Collections.EMPTY_MAP )
                d_flow = new IdentityHashMap<>();

            // Cached per neighbour, so the first seekInfo and otherSeek used for a neighbour
            // decide its class for the rest of this Senses.
            return d_flow.computeIfAbsent( occ,
                ( a ) -> getCounterflowStatusImpl( kb, oa, seekInfo.seekDir, occ, otherSeek ) );
        }
    }

    public static Senses$Flow getCounterflowStatusImpl( KB kb, OccAgent oa, Vector3d seekDir, OccAgent neighbor, Vector3d otherSeek )
    {
        assert seekDir != null;
        // Tests run in a fixed order: shared target door, then differing current nodes, then the
        // path segments, then a plain 2D direction comparison.
        Pair<ANode, DoorDir> door1 = oa.getTargetDoor( true );
        Pair<ANode, DoorDir> door2 = neighbor.getTargetDoor( false );

        if( door1 != null && door2 != null )
        {
            if( door1.equals( door2 ) )
                return Senses$Flow.FLOW;
            // Node and direction are compared by reference: the same door node with opposite
            // directions means counterflow.
            if( door1.v1 == door2.v1 && door1.v2 != door2.v2 )
                return Senses$Flow.COUNTER;
        }

        // A neighbour at another node counts as MERGE, unless it is the one this agent is
        // avoiding.
        if( oa.getOcc().curNode != neighbor.getOcc().curNode && neighbor.getAvoidOcc() != oa )
            return Senses$Flow.MERGE;

        Optional<Senses$Flow> flow = getCounterflowStatusPath( kb, oa, seekDir, neighbor, otherSeek );
        if( flow.isPresent() )
            return flow.get();

        double dot = projectNormalizedVecToZ( seekDir ).dot( projectNormalizedVecToZ( otherSeek ) );
        return getFlow( dot );
    }

    private static Vector3d projectNormalizedVecToZ( Vector3d v )
    {
        // A vector that is already flat is returned as is, not copied; otherwise z is dropped and
        // the rest renormalized.
        if( v.z == 0 )
            return v;
        Vector3d ret = new Vector3d( v.x, v.y, 0 );
        Util3D.safeNormalize( ret, 0 );
        return ret;
    }

    /**
     * With the default 60 degrees this is cos 60° = 0.5.
     */
    private static final double CROSS_EPS = toDotTol( CROSSFLOW_ANGLE );

    public static double toDotTol( double angleDegs )
    {
        return Math.cos( Math.toRadians( angleDegs ) );
    }

    public static Senses$Flow getFlow( double dot )
    {
        // For example, with a tolerance of 0.5, dot 0.3 gives CROSS, -0.8 gives COUNTER and 0.9
        // gives FLOW.
        if( Math.abs( dot ) <= CROSS_EPS )
        {
            return Senses$Flow.CROSS;
        }
        else if( dot < 0 )
        {
            return Senses$Flow.COUNTER;
        }
        else
        {
            return Senses$Flow.FLOW;
        }
    }

    private static Optional<Senses$Flow> getCounterflowStatusPath( KB kb, OccAgent oa, Vector3d seekDir, OccAgent neighbor, Vector3d otherSeek )
    {
        PathFollow pathFollow = oa.getPathFollow();
        // With no path follower, or no seek points, the path test gives no answer and the caller
        // falls back.
        if( pathFollow == null )
            return Optional.empty();

        List<Point3d> seekPoints = new ArrayList<>();
        // Seek points are gathered out to twice the distance to the neighbour.
        pathFollow.getSeekPoints( kb, oa.getPos(), oa.getPos().distance( neighbor.getPos() ) * 2, false, true, seekPoints );
        if( seekPoints.isEmpty() )
            return Optional.empty();

        class Segment
        {
            public Point3d p1;
            public Point3d p2;
            /**
             * ix is the index of the seek point that ends the segment, so 0 marks the segment that
             * starts at the agent.
             */
            public int ix;

            public Segment( int ix, Point3d p1, Point3d p2 )
            {
                this.ix = ix;
                this.p1 = p1;
                this.p2 = p2;
            }

        }

        final Point3d playerPos = neighbor.getPos();
        List<Segment> nearestSeg = new ArrayList<>( 2 );
        double nearestDist = Double.POSITIVE_INFINITY;

        // The first segment starts at the agent's own position; each later one starts where the
        // previous one ended.
        Point3d p1 = oa.getPos();
        for( int i = 0; i < seekPoints.size(); i++ )
        {
            Point3d p2 = seekPoints.get( i );
            // zero-length segments are skipped without moving the segment start
            if( theUtil.eq0( Util.distSq2d( p1, p2 ), 1e-12 ) )
            {
                continue;
            }
            // The squared distance from the neighbour to the segment is compared with a 1e-12
            // tolerance: a strictly closer segment replaces the list, and a tie is added to it.
            double dist = Inter3D.distSqToNearestPtOnLineSeg( p1, p2, playerPos );
            int cmp = theUtil.compare( dist, nearestDist, 1e-12 );
            if( cmp <= 0 )
            {
                if( cmp < 0 )
                {
                    nearestSeg.clear();
                    nearestDist = dist;
                }
                nearestSeg.add( new Segment( i, p1, p2 ) );
            }
            p1 = p2;
        }

        if( nearestSeg.isEmpty() )
            return Optional.empty();

        Segment seg = null;
        double dot = 0;
        if( nearestSeg.size() == 1 )
        {
            seg = nearestSeg.get( 0 );
            Vector3d v1 = Util3D.vectorN( seg.p1, seg.p2 );
            // With one nearest segment, the dot is its unit direction against the neighbour's seek
            // direction.
            dot = v1.dot( otherSeek );
        }
        else
        {
            double maxAgl = Double.NEGATIVE_INFINITY;
            Vector3d v = new Vector3d();
            for( int i = 0; i < nearestSeg.size(); i++ )
            {
                Segment segment = nearestSeg.get( i );
                v.sub( segment.p2, segment.p1 );
                v.normalize();
                double t = v.dot( otherSeek );
                double absT = Math.abs( t );
                // On a tie, the segment most nearly parallel or antiparallel wins, keeping the
                // dot's sign; for example, dots of 0.2 and -0.9 pick -0.9, which gives COUNTER.
                if( absT > maxAgl )
                {
                    dot = t;
                    maxAgl = absT;
                    seg = segment;
                }
            }

            // If no dot beats negative infinity (all NaN), no segment is chosen and the path test
            // gives no answer.
            if( Double.isInfinite( maxAgl ) )
                return Optional.empty();
        }

        Senses$Flow retval = getFlow( dot );
        // FLOW on a later path segment is checked against the agents' direct seek directions; if
        // those disagree, the neighbour is merging into the route ahead.
        if( retval == Senses$Flow.FLOW && seg.ix > 0 )
        {

            dot = projectNormalizedVecToZ( seekDir ).dot( projectNormalizedVecToZ( otherSeek ) );
            Senses$Flow matchStatus = getFlow( dot );
            if( matchStatus != retval )
                retval = Senses$Flow.MERGE;
        }

        return Optional.of( retval );
    }

    private static double distsq2d( Point3d p1, Point3d p2 )
    {
        // Only x and y are used; height is ignored.
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        return dx * dx + dy * dy;
    }

    private static double dist2d( Point3d p1, Point3d p2 )
    {
        return Math.sqrt( distsq2d( p1, p2 ) );
    }

    private static Map<Integer, Senses$NearOccs> senseNearOccs( KB kb,
        Senses$Memory memory,
        OccAgent oa,
        IParametric3D seekCurve,
        Collection<Senses$AgentFilter> nearOccOpts )
    {
        // allMatch is also true for an empty filter collection, so having no filters returns the
        // immutable empty map without searching.
        if( nearOccOpts.stream().allMatch( c -> Predicates.alwaysFalse( c.filter ) ) )
            return Collections.emptyMap();
        TriPoint p = oa.getLoc();

        double maxRadiusSq;
        Plane3d[] neighborhood;

        // The search uses the largest filter radius, and each filter then applies its own radius.
        double maxRadius = 0;
        for( Senses$AgentFilter v : nearOccOpts )
        {
            if( v.radius > maxRadius )
            {
                maxRadius = v.radius;
            }
        }

        neighborhood = new Plane3d[ 0 ];
        maxRadiusSq = maxRadius * maxRadius;

        Map<Integer, Senses$NearOccs> nearOccMap = new HashMap<>();
        // One timestamp is used for every visibility update in this pass.
        double t = kb.getCurrentSimTime();

        final Function<Integer, Senses$NearOccs> nearOccsMaker = ( Integer cmd ) -> new Senses$NearOccs();
        final BiFunction<OccAgent, Senses$OccVis, Senses$OccVis> visMaker = ( friend, vis ) ->
        {
            // An unexpired record is left as it is; only expired or new records call isVisible,
            // which limits line-of-sight tests to once per memory period.
            if( vis != null )
            {
                if( vis.isExpired( t ) )
                    vis.update( t, oa.isVisible( kb, friend ) );
            }
            else
                vis = new Senses$OccVis( t, oa.isVisible( kb, friend ) );
            return vis;
        };

        final IResult result = ( occ, containment ) ->
        {
            OccAgent friend = (OccAgent)occ;

            // The agent never counts itself.
            if( friend == oa )
                return;
            Senses$OccVis vis = null;
            for( Senses$AgentFilter filter : nearOccOpts )
            {
                double marg = friend.getCollisionShape().getEnclosingRadius();

                // The neighbour's enclosing radius is subtracted, so it counts once its edge is in
                // range; for example, radius 5, distance 5.3 and margin 0.4 give 4.9, which is
                // kept.
                if( dist2d( p.p, friend.getPos() ) - marg > filter.radius )
                    continue;

                if( !filter.filter.test( friend ) )
                    continue;

                // Visibility is resolved at most once per neighbour, and only after it passes some
                // filter's radius and predicate.
                if( vis == null )
                    vis = memory.occVis.compute( friend, visMaker );

                // A hidden neighbour leaves the whole callback, so it is added to no filter's
                // list.
                if( !vis.visible )
                    return;

                // Lists are created only when an agent is added; getNearOccs treats a missing id
                // as empty.
                Senses$NearOccs nearOccs = nearOccMap.computeIfAbsent( filter.id, nearOccsMaker );
                nearOccs.occs.add( friend );
            }
        };

        // The search is a cylinder around the agent from its feet to its height, using the squared
        // largest radius.
        kb.findOccs( OccLocator.testCyl( p.p, maxRadiusSq, p.p.z, p.p.z + oa.getHeight(), neighborhood ), false, result );

        // Expiry runs after the search, so records refreshed this pass get new expiry times first,
        // and records of unseen or done agents whose time is up are dropped.
        memory.expire( kb );

        // The selected agent publishes its sensed neighbours as a debug property; for any other
        // agent the property is cleared.
        if( oa.isSelected() )
            kb.getProps().setDbgFunc( oa.getOcc(), "nearoccs", () ->
            {
                Set<OccAgent> occs = new IdentityHashSet<>();
                for( Map.Entry<Integer, Senses$NearOccs> e : nearOccMap.entrySet() )
                    occs.addAll( e.getValue().occs );
                return (Serializable) occs;
            } );
        else
            kb.getProps().setDbg( oa.getOcc(), "nearoccs", null );

        return nearOccMap;
    }

}
