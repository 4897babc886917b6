/*
 * Extracts a walkable floor region around a picked point from the scene's imported geometry. In
 * `run`, `findFloor` triangulates every non-ignored `ImportedGeom` in the scene and tags each
 * triangle by slope as walkable or obstruction. It feeds them to `NavMeshGen` with the head height
 * and turns the result into a debug `Composite`. `applyResult` then adds that composite to the
 * scene as one undoable step. A second, face-based path (`findFloor_legacy`) builds an nmt `Model`
 * from the picked geometry and floods outward from the picked face. It intersects neighbouring
 * geometry into the model, cuts away footprints of obstructions within head room, and keeps only
 * faces reached across edges whose neighbours stay under the slope limit. All long steps share
 * `d_progress` for progress reporting and cancellation checks, and the legacy path tracks face
 * state through integer group ids added to faces and edges.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.NavMeshGen;
import merlin.actions.NavMeshGen$Result;
import merlin.actions.NavMeshGen$TriType;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.SimParams;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Model.Group;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Each instance holds one pick and its extraction settings, and is run once through `run`.
 */
public class ExtractFloor3DV2 extends AMerlinOp {

	/**
	 * Shared by the long-running task, `beginTask` and `setTaskProgress`, and `closeGaps`, so
	 * every phase reports into the same bar and every `checkCancelled` call sees the same cancel
	 * state.
	 */
	private final TaskProgress d_progress = new TaskProgress();

	/**
	 * Both must be non-null or `run` returns without doing anything.
	 */
	private ImportedGeom d_pickGeom = null;
	private Point3d d_pickLoc = null;
	private double d_maxSlopeRad = 1.4835298641951802; // 85 degrees
	/**
	 * Not set by the constructor, so the slope limit stays exclusive: `findFloor` lowers it by
	 * 1e-6 radians so a face exactly at the limit is rejected.
	 */
	private boolean d_slopeInclusive = false;
	private boolean d_searchHidden = true;
	private double d_headHeight = 1.8;
	/**
	 * Passed to `CloseGapsAction.closeGaps` as the gap width to close.
	 */
	private double d_closeGapSize = 0;

	public ExtractFloor3DV2( final ImportedGeom pickGeom, final Point3d pickLoc,
		final double maxSlopeRad, final double headHeight, final double closeGapSize )
	{
		d_pickGeom = pickGeom;
		d_pickLoc = pickLoc;
		d_maxSlopeRad = maxSlopeRad;
		d_headHeight = headHeight;
		d_closeGapSize = closeGapSize;
	}

	protected TaskProgress getProgress()
	{
		return d_progress;
	}

	protected void checkCancelled()
	{
		d_progress.check();
	}

	@Override
	public void run( final MerlinApp app, final MerlinData data )
	{
		// Without a pick geometry and location there is no start point, so nothing is extracted
		// and no undo entry is made.
		if( (d_pickGeom == null) || (d_pickLoc == null) )
		{
			return;
		}

		final theTimer timer = new theTimer();
		try
		{
			d_progress.reset();

			// The search runs through `execLongReadTask` with `d_progress`. Its lambda result, the
			// debug objects of the nav mesh, comes back as the composite to insert.
			final Composite ret = execLongReadTask( app.getMainFrame(), data, Intl.intl( "Extracting Room" ), d_progress, () ->
			{
				final NavMeshGen$Result res = findFloor( data, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchHidden, d_pickGeom, d_pickLoc );
				return res.getDebugObjects( data );
			} );

			// Only reached when the task finished normally. A cancel or failure jumps to a catch
			// block and the scene is left unchanged.
			applyResult( app, data, d_pickLoc, ret );
		}

		catch( final CancellationException err )
		{
			// thrown on manually cancel; do nothing
		}

		catch( final ExecutionException err )
		{
			// Extraction failures that carry an `ExtractException` are shown to the user as an
			// error dialog instead of propagating.
			if( err.getCause() instanceof ExtractException )
			{
				JOptionPane.showMessageDialog( app.getActiveFrame(), err.getLocalizedMessage(), Intl.intl( "Error Extracting Room" ), JOptionPane.ERROR_MESSAGE );
				return;
			}
			// Any other failure inside the task is rethrown unchecked with its original cause.
			throw new RuntimeException( err.getCause() );
		}

		finally
		{
			System.out.println( "Elapsed: " + timer.curr() );
		}
	}

	public void applyResult( final MerlinApp app, final MerlinData data, final Point3d pickLoc, final Composite<ICompElement> result ) {
		// The scene is changed only under the write lock. The undo entry is recorded between
		// `begin` and `end` and before the add, so the whole insertion forms one undo step.
		try( WriteLock lock = data.lockWrite() )
		{
			Undo.begin( Intl.intl( "Extract Room" ) );
			Undo.insertUndoEntry_delete( data, data.sceneGeom, result );
			data.sceneGeom.add( result );
			Undo.end( data );
		}
	}

	private Model closeGaps( final Model model, final Point3d start )
	{
		// If closing gaps changes nothing the same model instance comes back, which the identity
		// check below uses to skip the flood fill.
		final Model closedModel = CloseGapsAction.closeGaps( d_progress.validateOnly(), model, d_closeGapSize );
		if( closedModel == model )
		{
			return model;
		}

		// apply the flood fill
		final Face startFace = closedModel.findFace( start );
		// When the start point is not on any face of the closed model, the unclosed model is
		// returned unchanged.
		if( startFace == null )
		{
			return model;
		}

		final Set<Face> cuts = new LinkedIdentityHashSet<>();

		final Deque<Face> stack = new ArrayDeque<>();
		stack.push( startFace );
		// Faces are marked in `cuts` before they are pushed, so each face enters the stack at most
		// once even when reached over several edges.
		cuts.add( startFace );
		while( !stack.isEmpty() )
		{
			final Face cut = stack.pop();
			for( final FaceLoop loop : cut.edgeLoops )
			{
				for( final EdgeUse use : loop.edges )
				{
					if( use.edge.partOfGroup( 1 ) )
					{
						// do not flood across edges marked with group 1
						continue;
					}
					for( final Face neighbor : use.edge.faces )
					{
						if( cuts.add( neighbor ) )
						{
							stack.push( neighbor );
						}
					}
				}
			}
		}

		// Only faces connected to the start face without crossing a group-1 edge make it into the
		// returned model.
		final Model ret = new Model();
		for( final Face cut : cuts )
		{
			ret.addFace( cut );
		}
		return ret;
	}

	/**
	 * An edge is on the boundary when it carries the `Integer.MAX_VALUE` group and still has any
	 * face, or otherwise when exactly one face uses it. For example, an unmarked edge shared by
	 * two faces is interior, while a marked edge shared by two faces is boundary.
	 */
	private static boolean isBoundaryEdge( final Edge e )
	{
		return (e.partOfGroup( Integer.MAX_VALUE ) && !e.faces.isEmpty()) ||
			   (!e.partOfGroup( Integer.MAX_VALUE ) && (e.faces.size() == 1));
	}

	private static Collection<Edge> getBoundaryEdges( final Model model )
	{
		final List<Edge> ret = new ArrayList<>();
		for( final Edge e : model.getEdges() )
		{
			if( isBoundaryEdge( e ) )
			{
				ret.add( e );
			}
		}
		return ret;
	}

	/**
	 * Flattens the geometry into its local faces. Polygons are kept as they are, and any other
	 * face kind is triangulated with the `FACE_ERROR` tolerance so every result is an `IPolygon`.
	 */
	private static Collection<IPolygon> getFaces( final MerlinData data, final ImportedGeom g ) {
		final List<?> l =  GeomUtil.explode( g.getGeom().flatten().getLocalGeom(), IFace.class );
		final List<IPolygon> ret = new ArrayList<>( l.size() );
		for( final IFace f : (List<IFace>)l ) {
			if( f instanceof IPolygon ) {
				ret.add( (IPolygon)f );
			} else {
				ret.addAll( GeomUtil.convertToTriangles( data.simParams.get( SimParams.FACE_ERROR ), f ) );
			}
		}
		return ret;
	}

	/**
	 * Adds every face of every geometry to one new model, using the geometry's position in the
	 * map's iteration order as its group id, and returns that geometry-to-group map with the
	 * model.
	 */
	private FaceExtraction extractFaces( final MerlinApp app, final MerlinData data, final Map<ImportedGeom, Collection<IFace>> geoms )
	{
		final long start = System.nanoTime();

		// turn all groups into faces and store in model
		int numFaces = 0;
		final List<Collection<IFace>> fgroups = new ArrayList<>();
		final Map<ImportedGeom, Integer> map = new LinkedIdentityHashMap<>();
		for( final Map.Entry<ImportedGeom, Collection<IFace>> e : geoms.entrySet() )
		{
			final ImportedGeom g = e.getKey();
			final Collection<IFace> faces = e.getValue();
			numFaces += faces.size();
			// Group ids are assigned in iteration order. For example, geometries A with 3 faces
			// and B with 2 faces get ids 0 and 1, and the progress maximum becomes 5.
			final int groupid = fgroups.size();
			fgroups.add( faces );
			map.put( g, groupid );
		}
		getProgress().setMax( numFaces );
		getProgress().setProgress( 0 );

		final Model model = new Model();
		int c = 1;
		for( int groupidx = 0; groupidx < fgroups.size(); groupidx++ )
		{
			for( final IFace f : fgroups.get( groupidx ) )
			{
				checkCancelled();
				// Progress counts from 1, so after the last face it equals the total face count
				// set as the maximum.
				getProgress().setProgress( c++ );
				addFaceToModel( data, f, model, groupidx );
			}
		}

		checkCancelled();

		// Per-face progress is finished; the bar switches to indeterminate for whatever work
		// follows.
		getProgress().setIndeterminate( true );
		final long end = System.nanoTime();

		System.out.printf( "Face extraction took %g seconds.%n", (end - start) * 1e-9 );
		System.out.println( "added " + numFaces + " faces" );
		System.out.println( "resulted in " + model.getFaces().size() + " faces" );

		return new FaceExtraction( map, model );
	}

	/**
	 * Returns the face of group `tempId` that lies under the pick with the smallest squared
	 * distance to it, or null. The pick must project onto the face's plane to a point
	 * `Model.compare` treats as equal, and that point must not test as outside the face.
	 */
	private static Face findPickFace( final Model model, final int tempId, final Point3d pickLoc )
	{
		Face bestFace = null;
		double bestDist = Double.MAX_VALUE;

		// A box around the single pick point limits the search to faces whose bounds contain it.
		final AABox box = new AABox( pickLoc );
		final List<Face> faces = model.findFaces( box );
		for( final Face f : faces )
		{
			if( !f.partOfGroup( tempId ) )
			{
				continue;
			}

			final Point3d projectedPoint = f.plane.projectOntoPlane( pickLoc );
			// Skips faces whose plane does not pass through the pick location, within the model's
			// compare tolerance.
			if( !Model.compare( pickLoc, projectedPoint ) )
			{
				continue;
			}

			final double dist = pickLoc.distanceSquared( projectedPoint );
			if( dist >= bestDist )
			{
				continue;
			}

			// Checked last because the point-on-face test is the costliest of the filters.
			if( model.testPointOnFace( f, projectedPoint ).outside )
			{
				continue;
			}
			bestDist = dist;
			bestFace = f;
		}

		return bestFace;
	}

	/**
	 * Returns the first polygon of the geometry, in `getFaces` order, whose plane passes through
	 * the pick and whose area contains it. The index records that position.
	 */
	private static GeomFace findPickFace( final MerlinData data, final ImportedGeom geom, final Point3d pickLoc )
	{
		int idx = 0;
		for( final IPolygon face : getFaces( data, geom ) )
		{
			/*
			 * test the location
			 */
			final Point3d projectedPoint = face.getPlane( true ).projectOntoPlane( pickLoc );
			// A squared distance under 1e-12 means the pick lies within 1e-6 of the plane.
			// `classify` with tolerance 1e-6 must then report the projected point as positive.
			if( projectedPoint.distanceSquared( pickLoc ) < 1e-12 && face.classify( projectedPoint, 1e-6 ).positive )
			{
				return new GeomFace( geom, face, idx );
			}
			++idx;
		}

		return null;
	}

	/**
	 * Collects faces that share an edge with `bf`, skipping edges in `excludeGroup` and faces
	 * already in `trackGroup`. `bf` itself is included unless it already carries `trackGroup`.
	 */
	private static Set<Face> getNeighborFaces( final Face bf, final int trackGroup, final int excludeGroup )
	{
		final Set<Face> faces = new LinkedIdentityHashSet<>();
		for( final FaceLoop brloop : bf.edgeLoops )
		{
			for( final EdgeUse bdir : brloop.edges )
			{
				if( bdir.edge.partOfGroup( excludeGroup ) )
				{
					continue;
				}

				for( final Face neighbor : bdir.edge.faces )
				{
					if( neighbor.partOfGroup( trackGroup ) )
					{
						continue;
					}
					faces.add( neighbor );
				}
			}
		}
		return faces;
	}

	/**
	 * Model edits can replace a face with new ones. The face is then found again through the
	 * unique group id it was tagged with, and the side it was walked on is kept.
	 */
	private static FaceUse refindFace( final Model model, FaceUse fu, final int groupid )
	{
		if( !model.getFaces().contains( fu.face ) || !fu.face.partOfGroup( groupid ) )
		{
			// the face was replaced; search for it by its group
			final Group g = model.getGroup( groupid, true, false, false );
			if( g.faces.isEmpty() )
			{
				System.err.println( "[239fd] Lost face during floor extraction." );
				return null;
			}
			// Takes the first face still in the group. If the face was split, only one of its
			// pieces is returned.
			fu = new FaceUse( g.faces.iterator().next(), fu.positive );
		}
		return fu;
	}

	/**
	 * The normal of the side being walked: the plane normal for the positive side, otherwise the
	 * reversed normal.
	 */
	private static Vector3d getNormal( final IPlanarFace face, final boolean positive )
	{
		final Vector3d v = face.getPlane( true ).getNormal();
		if( !positive )
		{
			v.negate();
		}
		return v;
	}

	private static double getFaceSlopeRad( final IPlanarFace face, final boolean positive )
	{
		return getSlopeRad( getNormal( face, positive ) );
	}

	/**
	 * Prints the message without a newline so `endTask` completes the same console line with the
	 * elapsed time. It also resets the timer and the progress bar to the given maximum.
	 */
	private void beginTask( final theTimer timer, final int max, final String s, final Object... params )
	{
		final String msg = String.format( s, params );
		System.out.print( msg + "..." );
		System.out.flush();
		timer.reset();
		d_progress.setMessage( msg );
		d_progress.reset( max );
	}

	/**
	 * Sets progress before checking for cancellation, so the bar shows the step at which a cancel
	 * took effect.
	 */
	private void setTaskProgress( final int task )
	{
		d_progress.setProgress( task );
		checkCancelled();
	}

	private void endTask( final theTimer timer )
	{
		System.out.printf( "done (%g s)%n", timer.curr() );
		System.out.flush();
	}

	/**
	 * Builds the nav mesh from every non-ignored imported geometry in the scene, not just the
	 * picked one; the pick arguments are not read here.
	 */
	private NavMeshGen$Result findFloor( final MerlinData data, final double maxSlopeRad, final boolean slopeInclusive, final double headHeight, final boolean searchHidden,
		final ImportedGeom pickGeom, final Point3d pickLoc )
	{
		final theTimer timer = new theTimer();

		final NavMeshGen gen = new NavMeshGen();

		// With the default 85 degree limit and an exclusive comparison, faces at exactly 85
		// degrees fall outside the walkable range.
		final double maxSlope = slopeInclusive ? maxSlopeRad : maxSlopeRad - 1e-6;
		// The slope is tested on both sides of the triangle. For example, a floor has slope 0 and
		// is walkable, a ceiling has slope π and is walkable through π − m = 0, and a wall has
		// slope π/2, about 1.571, which exceeds 1.483 and becomes an obstruction.
		final Function<IPolygon, NavMeshGen$TriType> ftype = tri -> {
			final double m = getSlopeRad( tri.getPlane( true ).getNormal() );
			// only faces below maxSlope are walkable; everything else obstructs

			if( m < maxSlope || Math.PI - m < maxSlope )
			{
				return NavMeshGen$TriType.BOTH;
			}
			else
			{
				return NavMeshGen$TriType.OBSTRUCTION;
			}
		};

		// The maximum counts ignored geometries too, while the loop advances progress only for
		// non-ignored ones.
		final int max = data.sceneGeom.getDeepMembers( ImportedGeom.class ).size();
		beginTask( timer, max, "Gathering tris" );

		int task = 0;
		int numTris = 0;
		for( final ImportedGeom g : data.sceneGeom.getDeepMembers( ImportedGeom.class ) )
		{
			if( g.isIgnoredInModelGeneration() )
			{
				continue;
			}

			setTaskProgress( task++ );

			final List<IFace> faces = (List<IFace>) (List<?>) GeomUtil.explode( g.getGeom().flatten().getLocalGeom(), IFace.class );
			for( final IFace face : faces )
			{
				final Mesh m = face.triangulate( data.simParams.get( SimParams.FACE_ERROR ) );
				int pc = 0;
				// The triangulated mesh indices are consumed three at a time, one triangle per
				// triple, which relies on the index count being a multiple of 3.
				while( pc < m.indices.length )
				{
					final Point3d v0 = m.vertices[m.indices[pc++]];
					final Point3d v1 = m.vertices[m.indices[pc++]];
					final Point3d v2 = m.vertices[m.indices[pc++]];
					gen.addTri( ftype.apply( PolyUtil.newPoly( v0, v1, v2 ) ), v0, v1, v2 );
				}
				numTris += (m.indices.length / 3);
			}
		}
		endTask( timer );
		System.out.printf( "Found %d tris%n", numTris );

		beginTask( timer, 1, "Extracting" );

		// The build phase uses a single-step progress bar, and `d_progress` is handed to
		// `NavMeshGen` for its own reporting.
		final NavMeshGen$Result result = gen.buildNavMesh( d_progress, headHeight );

		endTask( timer );

		return result;
	}

	/**
	 * Face-based extraction. It finds the picked face, pulls intersecting neighbour geometry into
	 * a model, removes footprints of obstructions within head room, and floods across adjacent
	 * faces that stay under the slope limit. Faces never reached are deleted at the end.
	 */
	@SuppressWarnings ( "unchecked" )
	private Model findFloor_legacy( final MerlinData data, double maxSlope, final boolean slopeInclusive, final double headHeight, final int locateTempId, final ImportedGeom pickGeom, final Point3d pickLoc )
		throws ExtractException
	{
		if( !slopeInclusive )
		{
			maxSlope -= 1e-6;
		}

		/*
		 * find the pick face
		 */
		final GeomFace pickGeomFace = findPickFace( data, pickGeom, pickLoc );
		if( pickGeomFace == null )
		{
			throw new ExtractException( ExtractExceptionType.FAILED );
		}

		// The slope is measured on the original geometry face before any model is built, so an
		// unusable pick fails early.
		final double faceRad = getSlopeRad( pickGeomFace.face.getNormal( true ) );

		// filter by slope
		if( (faceRad >= maxSlope) && (Math.PI - faceRad >= maxSlope) )
		{
			// Rejected only when both sides exceed the limit, because either side of the face may
			// serve as floor.
			throw new ExtractException( ExtractExceptionType.INVALIDSLOPE );
		}

		// Head room points straight up along +z, so obstruction checks always look vertically
		// above the floor.
		final Vector3d headRoom = new Vector3d( 0, 0, headHeight );

		/*
		 * set up markers
		 */
		final Locator<ImportedGeom> locator = new Locator<>( ImportedGeom.class, g -> !g.isIgnoredInModelGeneration() );
		// Group ids 0 to 5 are fixed markers. Counting continues from `currTmpId` so each face
		// processed in the flood later gets a fresh unique id.
		int currTmpId = 0;
		final int tempIdGeomExtracted = currTmpId++; // external geometry extracted into the model as EdgeUses
		final int tempIdNeighborHood = currTmpId++; // faces and all neighbors extracted during processEdges
		final int tempIdSubtracted = currTmpId++; // faces that have had subtracted geometry removed
		final int tempIdVisitedTemp = currTmpId++;
		final int tempIdFinal = currTmpId++; // set on faces that make it into the final set
		final int tempIdModelPick = currTmpId++;

		// This is the same group id that `isBoundaryEdge` tests and that `projectAndSubtract`
		// writes onto edges outlined by vertical obstructions. Edges with it are never crossed.
		final int tempIdVisited = Integer.MAX_VALUE; // means visited in edge loops and will be skipped over accordingly

		final Model model = new Model();

		// collect all of the faces from the picked geometry into the model
		final Set<ImportedGeom> scanned = new IdentityHashSet<>();
		for( final IPolygon face : getFaces( data, pickGeom ) )
		{
			// All picked faces are tagged `tempIdModelPick` so the pick face can be found again
			// after edits. Adding the geometry to `scanned` stops `intersectFaces` from adding it
			// twice.
			addFaceToModel( data, face, model, tempIdModelPick );
		}
		scanned.add( pickGeom );

		// get the picked face from the model
		Face bestFace = findPickFace( model, tempIdModelPick, pickLoc );

		if( bestFace == null )
		{
			throw new ExtractException( ExtractExceptionType.FAILED );
		}

		// intersect the neighbor geometry
		intersectFaces( data, model, bestFace, locator, scanned, locateTempId, maxSlope, tempIdGeomExtracted, tempIdNeighborHood );

		// this is probably a different face now: find it again!
		bestFace = findPickFace( model, tempIdModelPick, pickLoc );

		// `intersectFaces` can split the pick face, so it is searched again, and failure means no
		// face under the pick survived.
		if( bestFace == null )
		{
			throw new ExtractException( ExtractExceptionType.FAILED );
		}

		// Removes from the pick face the footprints of geometry within head room above it.
		subtractObstructions( data, model, bestFace, locator, headRoom, locateTempId, tempIdSubtracted, tempIdVisited );

		// refind BF once more
		bestFace = findPickFace( model, tempIdModelPick, pickLoc );

		// If no tagged face remains under the pick after subtraction, the obstructions covered the
		// picked spot.
		if( bestFace == null )
		{
			throw new ExtractException( ExtractExceptionType.NOT_ENOUGH_HEAD_ROOM );
		}

		{
			// start the edge loop iteration
			final Stack<FaceUse> visitedFaces = new Stack<>();
			// The side whose normal stays under the limit is chosen as the walking side. For
			// example, a face with slope π walks its negative side, which has slope 0.
			final double slope = getFaceSlopeRad( bestFace, true );
			if( slope < maxSlope )
			{
				visitedFaces.push( new FaceUse( bestFace, true ) );
			}
			else if( (Math.PI - slope) < maxSlope )
			{
				visitedFaces.push( new FaceUse( bestFace, false ) );
			}
			else
			{
				throw new ExtractException( ExtractExceptionType.INVALIDSLOPE );
			}
			// Marked as visited before the loop so adjacency walks never push the start face
			// again.
			bestFace.addGroup( tempIdVisitedTemp );
			while( !visitedFaces.isEmpty() )
			{
				checkCancelled();
				// walk the neighbors by traversing the edge loops
				// and when a neighbor is found that does not exceed the max angle then it can be included

				final FaceUse currFaceUse = visitedFaces.pop();
				// The face is in the final set as soon as it is popped, even if it later cannot be
				// refound.
				currFaceUse.face.addGroup( tempIdFinal );

				// A unique per-face group, so `refindFace` can locate this face or one of its
				// pieces after the neighbour edits below.
				final int tempIdTemp = currTmpId++;
				currFaceUse.face.addGroup( tempIdTemp );

				// Neighbours are intersected first so that splits from new geometry exist before
				// obstructions are subtracted and adjacency is walked.
				for( final Face neighbor : getNeighborFaces( currFaceUse.face, tempIdNeighborHood, tempIdVisited ) )
				{
					// add faces to neighborhood here
					intersectFaces( data, model, neighbor, locator, scanned, locateTempId, maxSlope, tempIdGeomExtracted, tempIdNeighborHood );
					checkCancelled();
				}

				// `intersectFaces` may have replaced the current face; if every piece is gone, the
				// face is dropped from the walk.
				FaceUse uf = refindFace( model, currFaceUse, tempIdTemp );
				if( uf == null )
				{
					continue;
				}

				// Obstruction subtraction is applied only to neighbours not yet subtracted, since
				// `subtractObstructions` tags each face it handles.
				for( final Face neighbor : getNeighborFaces( uf.face, tempIdSubtracted, tempIdVisited ) )
				{
					subtractObstructions( data, model, neighbor, locator, headRoom, locateTempId, tempIdSubtracted, tempIdVisited );
					checkCancelled();
				}

				// refind face again
				uf = refindFace( model, uf, tempIdTemp );
				if( uf == null )
				{
					continue;
				}

				for( final FaceLoop floop : uf.face.edgeLoops )
				{
					for( final EdgeUse eu : floop.edges )
					{
						// Edges outlined by subtracted obstructions are walls of the region and
						// are never crossed.
						if( eu.edge.partOfGroup( Integer.MAX_VALUE ) )
						{
							continue;
						}

						// Picks the face actually across the edge, along with the side that
						// continues the current walking side.
						final FaceUse neighborUf = getAdjacentFace( uf, eu );
						if( neighborUf != null )
						{
							if( neighborUf.face.partOfGroup( tempIdVisitedTemp ) )
							{
								continue;
							}
							// Marked before the slope test, so a face rejected for slope is never
							// tested again from another edge.
							neighborUf.face.addGroup( tempIdVisitedTemp );
							final double neighborSlope = getFaceSlopeRad( neighborUf.face, neighborUf.positive );
							if( neighborSlope < maxSlope )
							{
								visitedFaces.push( neighborUf );
							}
						}
					}
				}
			}
		}

		/*
		 * delete all faces not in the final group
		 */
		for( final Face f : new ArrayList<>( model.getFaces() ) )
		{
			// The face list is copied first because `deleteFace` changes the model's face
			// collection during the loop.
			if( !f.partOfGroup( tempIdFinal ) )
			{
				model.deleteFace( f, true, true );
			}
		}

		return model;
	}

	// ********************************************************************************
	// partition
	// ********************************************************************************

	private static FaceUse getAdjacentFace( final FaceUse uf, final EdgeUse eu )
	{
		// Among all uses of this edge, picks the face reached by the smallest rotation of the
		// current side's normal about the edge tangent, and derives which side of it continues the
		// walk. Returns null if the edge has no other use.
		final Vector3d faceN = getNormal( uf.face, uf.positive );

		final Vector3d tangent = uf.localEu( eu ).getTangent( 0.5 );

		double bestAngle = Double.MAX_VALUE;
		FaceUse bfu = null;

		for( final Face f2 : eu.edge.faces )
		{
			// A face can use one edge twice, for example along a slit, so every use is compared.
			final List<EdgeUse> sharedEdges = getEdgeUses( f2, eu.edge );
			assert !sharedEdges.isEmpty();

			for( final EdgeUse eu2 : sharedEdges )
			{
				// Only the current face's own use in the same direction is skipped. The same face
				// used in the opposite direction is still a candidate.
				if( (f2 == uf.face) && (eu2.orient == eu.orient) )
				{
					// exclude the current loop
					continue;
				}

				// When both uses run the same way along the edge, the neighbour's orientation is
				// reversed relative to this face, so the opposite side continues the walk.
				boolean positive = (eu.orient == eu2.orient) ? !uf.positive : uf.positive;
				final double angle = Util3D.angle( faceN, getNormal( f2, positive ), tangent );

				if( angle < bestAngle )
				{
					bestAngle = angle;
					bfu = new FaceUse( f2, positive );
				}
			}
		}

		return bfu;
	}

	private static List<EdgeUse> getEdgeUses( final Face fc, final Edge c )
	{
		// Collects every use of edge `c` in any loop of the face. There are usually one or two.
		final List<EdgeUse> ret = new ArrayList<>( 2 );
		for( final FaceLoop loop : fc.edgeLoops )
		{
			for( final EdgeUse eu : loop.edges )
			{
				if( eu.edge == c )
				{
					ret.add( eu );
				}
			}
		}
		return ret;
	}

	/**
	 * Same side selection as the `IPlanarFace` overload, but on a model face's stored plane.
	 */
	private static Vector3d getNormal( final Face face, final boolean positive )
	{
		final Vector3d v = face.plane.getNormal();
		if( !positive )
		{
			v.negate();
		}
		return v;
	}

	private static double getFaceSlopeRad( final Face face, final boolean positive )
	{
		return getSlopeRad( getNormal( face, positive ) );
	}

	private static double getSlopeRad( final Vector3d n )
	{
		/*
		 * this is the angle between the normal and the z axis
		 * 0 is a horizontal face and PI/2 is a vertical face
		 */
		final double len = Math.sqrt( (n.x * n.x) + (n.y * n.y) );
		// For example, n = (0,0,1) gives len 0 and atan2(1,0) = π/2, so the slope is 0. n =
		// (1,0,0) gives π/2, and n = (0,0,−1) gives π.
		return (Math.PI / 2) - Math.atan2( n.z, len );
	}

	/**
	 * Adds to the model the usable faces of every not-yet-scanned geometry that may intersect
	 * `biggestFace`. Geometries are processed in descending order of footprint area.
	 */
	@SuppressWarnings ( "unchecked" )
	private void intersectFaces( final MerlinData data, final Model model, final Face biggestFace, final Locator<ImportedGeom> locator,
		final Set<ImportedGeom> scanned, final int locateTempId,
		final double maxSlope, final int tempIdGeomExtracted, final int tempIdNeighborHood )
	{
		/*
		 * mark the face as part of the neighborhood
		 */
		biggestFace.addGroup( tempIdNeighborHood );

		/*
		 * locate potentially intersecting geom
		 */
		locator.reset( biggestFace.getBounds() );
		// The locator keeps candidates whose bounds overlap the face's bounds and that are not
		// ignored in model generation.
		data.geomLocation.getLocator().find( locator.test, locator.result, locateTempId );
		if( locator.getResult().isEmpty() )
		{
			return;
		}

		// Computed once and reused for every candidate face's plane test.
		final Point3d[] largerVerts = getOuterVerts( biggestFace );

		/*
		 * process
		 */
		// sort them by footprint area (descending)
		final NavigableMap<Double, List<IPolygon>> sorted = new TreeMap<>( s_areaComp );
		for( final ImportedGeom sg : locator.getResult() )
		{
			checkCancelled();

			/*
			 * test the locator
			 */
			if( scanned.contains( sg ) )
			{
				// bounding box already tested
				continue;
			}

			/*
			 * test the bounding box
			 */
			final AABox bbox = sg.getBounds();

			final Point3d[] smallerVerts = bbox.getVerts();
			// If every bounding-box corner lies strictly on one side of the face plane, the
			// geometry cannot touch the face and none of its faces are examined.
			final PlaneCat geomCat = categorizePointsForIsect( biggestFace.plane, smallerVerts );
			if( geomCat.equals( PlaneCat.PLANE_ABOVE ) || geomCat.equals( PlaneCat.PLANE_BELOW ) )
			{
				// no intersection with either plane
				continue;
			}
			final Collection<IPolygon> faces = getFaces( data, sg );
			boolean intersects = false;
			final List<IPolygon> intersectingFaces = new ArrayList<>( faces.size() );
			for( final IPolygon face : faces )
			{
				checkCancelled();
				final Plane3d fplane = face.getPlane( true );
				// Faces too steep on both sides are never added, because they could not become
				// part of the floor.
				final double slopeRad = getSlopeRad( fplane.getNormal() );
				if( (slopeRad >= maxSlope) && (Math.PI - slopeRad >= maxSlope) )
				{
					// slope is not usable
					continue;
				}
				// Every usable face is kept. Once one of them passes the intersection test, the
				// test is skipped for the rest and the whole set is added.
				intersectingFaces.add( face );

				// test the planes
				if( !intersects && !maybeIntersects( largerVerts, biggestFace.plane, getVerts( face,  false ), fplane ) )
				{
					continue;
				}
				intersects = true;
			}
			// Geometries with no face that may intersect stay out of `scanned`, so a later call
			// for a different face can test them again.
			if( !intersects )
			{
				// no intersecting face found
				continue;
			}
			// record this geometry as scanned
			sorted.put( bbox.getWidth() * bbox.getDepth(), intersectingFaces );
			scanned.add( sg );
		}

		// Larger footprints are added to the model first.
		for( final List<IPolygon> val : sorted.descendingMap().values() )
		{
			for( final IPolygon face : val )
			{
				checkCancelled();
				addFaceToModel( data, face, model, tempIdGeomExtracted );
			}
		}
	}

	/**
	 * Conservative separating-plane test. It returns false only when one shape's vertices all lie
	 * strictly on one side of the other shape's plane; otherwise it returns true.
	 */
	private static boolean maybeIntersects( final Point3d[] largerVerts, final Plane3d lplane, final Point3d[] smallerVerts, final Plane3d splane )
	{
		/*
		 * test the plane first, since this is cheaper than checking each face
		 * test the planes
		 */
		PlaneCat geomCat = categorizePointsForIsect( splane, largerVerts );
		if( geomCat.equals( PlaneCat.PLANE_ABOVE ) || geomCat.equals( PlaneCat.PLANE_BELOW ) )
		{
			// no intersection with either plane
			return false;
		}
		geomCat = categorizePointsForIsect( lplane, smallerVerts );
		if( geomCat.equals( PlaneCat.PLANE_ABOVE ) || geomCat.equals( PlaneCat.PLANE_BELOW ) )
		{
			// no intersection with either plane
			return false;
		}

		return true;
	}

	/**
	 * Orders footprint-area keys ascending; callers iterate `descendingMap` to visit the largest
	 * footprint first.
	 */
	private static final Comparator<Double> s_areaComp = new TieBreaker<>( ( o1, o2 ) -> o1.compareTo( o2 ) );

	static theTimer timer = new theTimer();
	static double time = 0;

	/**
	 * Removes from `face` the vertical projections of geometry lying above it within head room.
	 * The face is replaced in the model by the remaining pieces only when something changed.
	 */
	@SuppressWarnings ( "unchecked" )
	private void subtractObstructions( final MerlinData data, final Model model, final Face face, final Locator<ImportedGeom> locator, final Vector3d headRoom, final int locateTempId,
		final int tempIdSubtracted, final int tempIdVisited )
	{
		/*
		 * Find obstructions above the face
		 */
		face.addGroup( tempIdSubtracted );

		/*
		 * extend the face bounds upwards by the head room
		 */
		final AABox faceBox = face.getBounds();
		// The search box reaches from the face's bounds up to head height above their top.
		final AABox fbb = new AABox( faceBox.getMin(), Util3D.add( faceBox.getMax(), headRoom ) );

		/*
		 * locate potentially intersecting geom
		 */
		locator.reset( fbb );
		// Candidates come from the same locator filter that `intersectFaces` uses, so ignored
		// geometry never obstructs.
		data.geomLocation.getLocator().find( locator.test, locator.result, locateTempId );
		if( locator.getResult().isEmpty() )
		{
			return;
		}

		/*
		 * process
		 */
		// sort the candidate geometry by footprint area (descending)
		final NavigableMap<Double, Pair<ImportedGeom, AABox>> candidates = new TreeMap<>( s_areaComp );
		for( final ImportedGeom sg : locator.getResult() )
		{
			checkCancelled();

			final AABox gbox = sg.getBounds();
			// Geometry is ordered by footprint area so the largest obstructions are subtracted
			// first, which may empty the face and end the loop early.
			candidates.put( gbox.getWidth() * gbox.getDepth(), new Pair<>( sg, gbox ) );
		}

		/*
		 * do the subtract
		 */
		final NavigableMap<Double, Pair<ImportedGeom, AABox>> descMap = candidates.descendingMap();

		// ensure an upward normal
		final Plane3d basePlane = (face.plane.z < 0) ? face.plane.negate() : face.plane;
		// and shove a copy of it up by the head room
		final Plane3d topPlane = basePlane.transformBy( Util.translateMat( headRoom.x, headRoom.y, headRoom.z ) );

		// The face is worked on in its own model, so subtraction does not disturb neighbouring
		// faces until the result is copied back.
		final Model planarModel = new Model();
		planarModel.addFace( face );

		/*
		 * prepare the projection matrix
		 */
		final Matrix4d flattener;
		{
			final Plane3d p = face.plane;
			// The matrix keeps x and y and sets z to the face plane's height there: z = −(a·x +
			// b·y + w)/c. For plane z − 2 = 0, every point maps to z = 2. This needs a
			// non-vertical face, because c = 0 makes `invZ` infinite.
			final double invZ = 1.0 / p.z;
			flattener = new Matrix4d(
								1, 0, 0, 0,
								0, 1, 0, 0,
								-p.x * invZ, -p.y * invZ, 0, -p.w * invZ,
								0, 0, 0, 1 );
		}

		boolean changed = false;
		final AABox obWorkBox = new AABox();
		for( final Pair<ImportedGeom, AABox> p : descMap.values() )
		{
			checkCancelled();

			// Bounding boxes lying entirely under or on the floor, or entirely above or on the
			// head-room plane, cannot obstruct and are skipped.
			final Point3d[] obBounds = p.v2.getVerts();
			final PlaneCat geomCat = categorizePointsForSubtract( basePlane, obBounds );
			if( geomCat.equals( PlaneCat.PLANE_BELOW ) || geomCat.equals( PlaneCat.PLANE_ALIGNED ) )
			{
				continue;
			}
			PlaneCat geomCat2 = categorizePointsForSubtract( topPlane, obBounds );
			if( geomCat2.equals( PlaneCat.PLANE_ABOVE ) || geomCat2.equals( PlaneCat.PLANE_ALIGNED ) )
			{
				continue;
			}

			// clip the faces and project them onto the base face (flat)
			final Collection<IPolygon> faces = getFaces( data, p.v1 );
			// special case for geometry fully between the base and top planes: no clipping needed
			if( geomCat.equals( PlaneCat.PLANE_ABOVE ) && geomCat2.equals( PlaneCat.PLANE_BELOW ) )
			{
				// Every face of a box fully between the two planes is projected unclipped, but
				// faces whose bounds miss the search box are still skipped.
				for( final IPolygon ob : faces )
				{
					checkCancelled();

					ob.getBoundingBox( obWorkBox );
					if( !fbb.intersects( obWorkBox, 1e-6 ) )
					{
						continue;
					}

					changed |= projectAndSubtract( planarModel, getVerts( ob, false ), ob.getPlane( true ), face.plane, flattener, tempIdVisited );
					// Once nothing of the floor is left, no further faces can change it.
					if( planarModel.getFaces().isEmpty() )
					{
						break;
					}
				}
			}
			else
			{
				List<IPolygon> input = new ArrayList<>( 2 );
				List<IPolygon> output = new ArrayList<>( 2 );

				for( final IPolygon ob : faces )
				{
					checkCancelled();

					obWorkBox.reset();
					ob.getBoundingBox( obWorkBox );
					if( !fbb.intersects( obWorkBox, 1e-6 ) )
					{
						continue;
					}
					final Point3d[] obCorners = getVerts( ob, false );
					// Each face is checked again against both planes, because the box test only
					// showed that the geometry as a whole straddles them.
					final PlaneCat faceCat = categorizePointsForSubtract( basePlane, obCorners );
					if( faceCat.equals( PlaneCat.PLANE_BELOW ) || faceCat.equals( PlaneCat.PLANE_ALIGNED ) )
					{
						continue;
					}
					PlaneCat faceCat2 = categorizePointsForSubtract( topPlane, obCorners );
					if( faceCat2.equals( PlaneCat.PLANE_ABOVE ) || faceCat2.equals( PlaneCat.PLANE_ALIGNED ) )
					{
						continue;
					}
					// clear existing clips
					input.clear();
					input.add( ob );
					// A face crossing the floor plane is cut so only the part above it remains;
					// the next step cuts the part above the head-room plane.
					if( faceCat.equals( PlaneCat.PLANE_INTERSECTING ) )
					{
						// clip with base plane
						output.clear();
						for( final IPolygon f : input )
						{
							clipFace( f, basePlane, true, output );
						}
						// swap the lists: output will be cleared each iteration
						final List<IPolygon> t = input;
						input = output;
						output = t;
					}

					if( faceCat2.equals( PlaneCat.PLANE_INTERSECTING ) )
					{
						// clip with top plane
						output.clear();
						for( final IPolygon f : input )
						{
							clipFace( f, topPlane, false, output );
						}
						final List<IPolygon> t = input;
						input = output;
						output = t;
					}
					final Plane3d obPlane = ob.getPlane( true );

					// project the remaining clipped pieces onto the plane
					for( final IPolygon f : input )
					{
						// The original face's plane, not the clip pieces' planes, decides whether
						// the pieces subtract as areas or as edges.
						changed |= projectAndSubtract( planarModel, getVerts( f, false ), obPlane, face.plane, flattener, tempIdVisited );
					}
					if( planarModel.getFaces().isEmpty() )
					{
						break;
					}
				}
			}
			if( planarModel.getFaces().isEmpty() )
			{
				break;
			}
		}

		// An unchanged face stays in the model as it is, so its group tags and identity are kept.
		if( changed )
		{
			// The original face is deleted and the surviving pieces are added in its place.
			model.deleteFace( face, true, true );
			for( final Face f : planarModel.getFaces() )
			{
				model.addFace( f );
			}
		}

		checkCancelled();
	}

	/**
	 * Takes the start vertex of each edge use in outer-loop order, so the points trace the outer
	 * boundary once.
	 */
	private static Point3d[] getOuterVerts( final Face face )
	{
		final FaceLoop l = face.outerLoop();
		if( l == null )
		{
			// face has no outer loop
			return new Point3d[0];
		}
		final List<Point3d> pts = new ArrayList<>( l.edges.size() );
		for( final EdgeUse eu : l.edges )
		{
			pts.add( eu.v1().loc );
		}
		return pts.toArray( new Point3d[pts.size()] );
	}

	private static Point3d[] getVerts( final IPolygon face, final boolean checkInner )
	{
		return PolyUtil.getAllVerts( face, checkInner );
	}

	/**
	 * Clips a polygon against a plane, keeping the part on the positive side when `keepAbove` is
	 * true and the negative side otherwise. Non-convex polygons and polygons with holes are split
	 * into triangles first.
	 */
	private static void clipFace( final IPolygon face, final Plane3d plan, final boolean keepAbove, final Collection<IPolygon> output )
	{
		// The single-pass clip below only handles convex single-loop polygons, so other polygons
		// are clipped triangle by triangle.
		if( !isConvex( face ) )
		{
			for( final Triangle f : (List<Triangle>) (List<?>) GeomUtil.convertToTriangles( 0, face ) )
			{
				clipFace( f, plan, keepAbove, output );
			}
			return;
		}

		assert face.getNumLoops() == 1;

		final int num = face.getNumPoints( 0 );
		final List<Point3d> pts = new ArrayList<>( num );

		// polygon: push all inner points and crossing points
		for( int c = 0; c < num; ++c )
		{
			final Point3d p = face.getPoint( 0, c );
			final Point3d last = face.getPoint( 0, ((c + 1) % num) );

			// A point within the 1e-6 tolerance of the plane counts as being on its positive side.
			final boolean ins = theUtil.ge0( plan.dot( p ), 1e-6 );
			final boolean insLast = theUtil.ge0( plan.dot( last ), 1e-6 );

			if( ins == keepAbove )
			{
				pts.add( p );
			}

			// When an edge changes side, the crossing point is added after the start vertex. For
			// example, a triangle with one vertex below and keepAbove set yields two kept vertices
			// plus two crossings, which makes a quad.
			if( ins != insLast )
			{
				final Point3d ip = Inter3D.lineSegPlaneIntersection( p, last, plan, 0 );
				if( ip != null )
				{
					pts.add( ip );
				}
			}
		}

		// Pieces of fewer than three points have no area and are dropped.
		if( pts.size() > 2 )
		{
			output.add( PolyUtil.newPoly( pts.toArray( new Point3d[pts.size()] ) ) );
		}
	}

	/**
	 * A polygon with more than one loop has holes and is never treated as convex; a triangle
	 * always is.
	 */
	private static boolean isConvex( final IPolygon face )
	{
		if( face.getNumLoops() > 1 )
		{
			return false;
		}

		final Point3d[] verts = PolyUtil.getAllVerts( face, false );

		return verts.length == 3 || Util3D.isConvex( 1e-6, verts );
	}

	/**
	 * Points within 1e-6 of the plane count as touching. Touching points combine with below points
	 * to make the result BELOW, so a box with 4 corners on the plane and 4 under it is BELOW. With
	 * 4 on the plane and 4 above it, the result is INTERSECTING.
	 */
	private static PlaneCat categorizePointsForSubtract( final Plane3d plane, final Point3d... verts )
	{
		int pos = 0;
		int neg = 0;
		int zero = 0;
		for( final Point3d v : verts )
		{
			final double eval = plane.dot( v );
			if( theUtil.eq0( eval, 1e-6 ) )
			{
				++zero;
			}
			else if( eval > 0 )
			{
				++pos;
			}
			else
			{
				++neg;
			}
		}
		if( pos == verts.length )
		{
			return PlaneCat.PLANE_ABOVE;
		}
		// All points touching must be tested before the below rule, because an all-touching set
		// would otherwise come out BELOW.
		if( zero == verts.length )
		{
			return PlaneCat.PLANE_ALIGNED;
		}
		if( (neg + zero) == verts.length )
		{
			return PlaneCat.PLANE_BELOW;
		}
		return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * Unlike the subtract variant, only strictly positive or strictly negative point sets are
	 * ABOVE or BELOW. Any mix with touching points is INTERSECTING, so geometry resting on the
	 * plane still counts as a possible intersection. An empty array counts as ABOVE in both
	 * variants.
	 */
	private static PlaneCat categorizePointsForIsect( final Plane3d plane, final Point3d... verts )
	{
		int pos = 0;
		int neg = 0;
		int zero = 0;
		for( final Point3d v : verts )
		{
			final double eval = plane.dot( v );
			if( theUtil.eq0( eval, 1e-6 ) )
			{
				++zero;
			}
			else if( eval > 0 )
			{
				++pos;
			}
			else
			{
				++neg;
			}
		}
		if( pos == verts.length )
		{
			return PlaneCat.PLANE_ABOVE;
		}
		if( neg == verts.length )
		{
			return PlaneCat.PLANE_BELOW;
		}
		if( zero == verts.length )
		{
			return PlaneCat.PLANE_ALIGNED;
		}
		return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * Flattens a polygon onto the destination plane and subtracts it from `planarModel`. A
	 * non-vertical source subtracts its area; a vertical source, or an area that does not change
	 * the model, adds its outline edges instead. It returns whether the floor changed.
	 */
	private static boolean projectAndSubtract( final Model planarModel, final Point3d[] verts, final Plane3d sourcePlane, final Plane3d destPlane, final Matrix4d flattener,
		final int tmpId )
	{
		boolean changed = false;

		final List<IParametric3D> edges = new ArrayList<>();
		// The index wraps modulo the vertex count so the last vertex joins back to the first,
		// closing the loop.
		for( int c = 0; c < verts.length; ++c )
		{
			final Point3d v1 = verts[c];
			final Point3d v2 = verts[(c + 1) % verts.length];
			edges.add( new LineSeg3D( Util3D.xform( flattener, v1 ),
				Util3D.xform( flattener, v2 ) ) );
		}

		// Only a source plane with a z component projects to a region with area; a vertical plane
		// flattens onto its outline.
		final boolean coplanar;
		{
			// a vertical source face projects to edges only, not to an area
			if( theUtil.eq0( sourcePlane.z, 1e-6 ) )
			{
				coplanar = false;
			}
			else
			{
				coplanar = true;
			}
		}

		if( coplanar )
		{
			// add a face
			final Integer groupid = 0x7ffffffe;
			// The projected area is added as a face in a temporary group, which splits the floor
			// faces where they overlap it.
			changed = addFaceToModel( planarModel, groupid, destPlane, edges );
			if( changed )
			{
				// replace the face with the subtracted one
				double a = 0;
				// Only faces carrying more than one group contribute area. All faces of the
				// temporary group are then deleted, leaving the floor with that footprint removed.
				for( final Face f : planarModel.getGroup( groupid, true, false, false ).faces )
				{
					if( f.groups.length > 1 )
					{
						a += f.getArea();
					}
					planarModel.deleteFace( f, true, true );
				}
				// A change counts only when the removed area exceeds 1e-6, so a mere edge touch is
				// not treated as a subtraction.
				return theUtil.gt0( a, 1e-6 );
			}
		}

		// use the original edges
		final Integer groupid = 0x7ffffffd;
		// Outline edges are added in their own group and are then kept or removed one by one
		// below.
		addEdgesToModel( planarModel, groupid, edges );
		changed = false;
		final int[] groups = new int[] { tmpId };
		for( final Edge e : planarModel.getGroup( groupid, false, true, false ).edges )
		{
			// Edges that lie on a floor face are kept and retagged with `tmpId`, which in the
			// legacy flow marks them as walls the walk never crosses. Edges that touch no face are
			// deleted.
			if( !e.faces.isEmpty() )
			{
				e.groups = groups;
				changed = true;
			}
			else
			{
				planarModel.deleteEdge( e, true );
				continue;
			}
		}
		return changed;
	}

	/**
	 * Adds a scene face to the model tagged with `group`, using the scene's edge and face error
	 * tolerances.
	 */
	private static boolean addFaceToModel( final MerlinData data, final IFace face, final Model model, final int group )
	{
		return merlin.geom.GeomUtil.addFaceToModel( face, model, group, data.simParams.get( SimParams.EDGE_ERROR ),
			data.simParams.get( SimParams.FACE_ERROR ) );
	}

	/**
	 * Adds a face bounded by the given edges, on the given plane, to the model under `group`.
	 */
	private static boolean addFaceToModel( final Model model, final int group, final Plane3d plane, final Collection<? extends IParametric3D> edges )
	{
		return merlin.geom.GeomUtil.addFaceToModel( model, group, plane, edges );
	}

	private static void addEdgesToModel( final Model model, final int group, final Collection<? extends IParametric3D> edges )
	{
		model.addEdges( group, edges );
	}

	/**
	 * Turns each edge into a line segment between its values at parameters 0 and 1. Each endpoint
	 * is snapped to a nearby model vertex when one lies within 0.01 on every axis.
	 */
	private static List<LineSeg3D> adjustCurves( final Collection<? extends IParametric3D> edges, final Model model )
	{
		final AABox sbox = new AABox();
		final double range = 0.01;
		final Map<Point3d, Point3d> cache = new HashMap<>();
		final List<LineSeg3D> ls = new ArrayList<>( edges.size() );
		for( final IParametric3D edge : edges )
		{
			final Point3d v1 = getModelPoint( model, edge.get( 0 ), cache, sbox, range );
			final Point3d v2 = getModelPoint( model, edge.get( 1 ), cache, sbox, range );
			ls.add( new LineSeg3D( v1, v2 ) );
		}
		return ls;
	}

	private static Point3d getModelPoint( final Model model, final Point3d p, final Map<Point3d, Point3d> cache,
		final AABox sbox, final double range )
	{
		// The cache is keyed on point value, so repeated endpoints are looked up once and always
		// snap to the same vertex.
		Point3d ret = cache.get( p );
		if( ret == null )
		{
			sbox.set(
				p.x - range, p.y - range, p.z - range,
				p.x + range, p.y + range, p.z + range );
			final List<Vertex> found = model.findVerts( sbox );
			// With no vertex nearby, the point is kept as it is.
			if( found.isEmpty() )
			{
				ret = p;
			}
			else
			{
				// The first vertex found in the box is used, not necessarily the closest one.
				final Vertex mv = found.get( 0 );
				ret = mv.loc;
			}
			cache.put( p, ret );
		}
		return ret;
	}
}
