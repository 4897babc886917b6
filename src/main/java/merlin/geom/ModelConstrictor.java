package merlin.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskValidator;
import thunderheadeng.util.theUtil;

/**
 * Finds narrow passages in the XY projection of a model and returns paths across them.
 */
public class ModelConstrictor
{
    /**
     * Returns a list of paths (each path is a list of Point3d) that cross regions
     * of the model's cross section, projected to 2D in XY, that are narrower than
     * the specified maximum distance. Each path runs between boundary edges.
     * <p/>
     * Note that since this is a 2D operation in projection, it uses only bounding
     * edges.
     */
    public static List<List<Point3d>> findConstrictionEdges(final ITaskProgress progress, final Model model, final IEdgeClassifier edges, final double maxDist)
    {
        // A zero distance can bound no constriction.
        if(maxDist == 0)
        {
            return Collections.emptyList();
        }

        progress.setMessage(Intl.intl("Finding constriction edges"));

        final TaskValidator validator = progress.validateOnly();

        //Build a map of all vertex->edge that has a convex 180deg angle
        final Map<Vertex,EdgeUse[]> vertEdgeUses = new LinkedIdentityHashMap<Vertex,EdgeUse[]>();
        for(Vertex vert : model.getVerts())
        {
            validator.check();
            EdgeUse[] edgeUses = getConstrictionEdges(validator, vert, edges);
            if(edgeUses != null)
            {
                vertEdgeUses.put(vert, edgeUses);
            }
        }

        // With no candidate vertices there is nothing to pair, so the adjacency map is not built.
        if(vertEdgeUses.isEmpty())
        {
            return Collections.emptyList();
        }

        final Map<Face,Set<Face>> adjacencyMap = constructAdjacencyMap(validator, model, edges);

        final List<List<Point3d>> lineSegs;

        final double maxExtents = getExtents(model.getBoundingBox());
        // The extent is the 3D diagonal of the bounding box; a box from (0,0,0) to (3,4,12) gives
        // 13. Past that, every pair of points is within range in XY, so the unlimited search over
        // boundary edges replaces the per-vertex box searches.
        if((maxDist > maxExtents)) //Distance exceeds the whole model, so no distance limit applies
        {
            lineSegs = findMaxConstrictionEdges(validator, model, adjacencyMap, vertEdgeUses, edges);
        }
        else
        {
            lineSegs = findConstrictionEdges(validator, model, adjacencyMap, vertEdgeUses, maxDist, edges);
        }

        //Cull crossing line segs, preferring the shortest
        return cullLineSegs(validator, lineSegs);
    }


    private static double getExtents(final AABox box)
    {
        return box.getMin().distance(box.getMax());
    }


    /**
     * Pairs each candidate vertex with nearby split-target edges and other candidate vertices
     * within maxDist in XY. Each new pair is traced across the model, and the traces that reach
     * their target are returned.
     */
    private static List<List<Point3d>> findConstrictionEdges(final ITaskProgress progress, final Model model, final Map<Face, Set<Face>> adjacencyMap,
                final Map<Vertex, EdgeUse[]> vertEdgeUses, final double maxDist, final IEdgeClassifier edges)
    {
        // Distances are compared squared; maxDist 2 compares against 4.
        final double distSq = maxDist * maxDist;
        // The search box must reach heights that sloped faces reach within maxDist in XY.
        final double maxZSearchDist = calcMaxZSearchDist(model.getFaces(), maxDist);

        final Set<Trace> posTraces = new HashSet<Trace>();
        final List<List<Point3d>> lineSegs = new ArrayList<List<Point3d>>();
        for(Vertex vert : vertEdgeUses.keySet())
        {
            progress.check();

            //Look for nearby geometry to each point that is convex (180deg+, measuring inwards)
            final AABox searchBox = new AABox(vert.loc.x - maxDist, vert.loc.y - maxDist, vert.loc.z - maxZSearchDist,
                                                vert.loc.x + maxDist, vert.loc.y + maxDist, vert.loc.z + maxZSearchDist);
            // The box is maxDist wide in XY and maxZSearchDist tall, so geometry within reach in
            // XY but at another height is still found.
            final List<Edge> foundEdges = model.findEdges(searchBox);
            final List<Vertex> foundVerts = model.findVerts(searchBox);
            if(foundEdges.isEmpty() && foundVerts.isEmpty())
            {
                continue; //Nothing nearby
            }

            final EdgeUse[] useConvex = vertEdgeUses.get(vert);
            // An empty array marks a candidate without a bounding corner; such vertices accept any
            // direction.
            final boolean isInternalVert = (useConvex.length == 0);
            boolean isVertBetween = isInternalVert;
            if(!isInternalVert)
            {
                final Vector2d tan0 = getXYTangent(useConvex[0], 0);
                final Vector2d tan1 = getXYTangent(useConvex[1], 1);
                // Both tangents point away from the vertex. When they match, the two uses leave
                // along the same line and the corner spans a full turn, so no direction test is
                // needed.
                isVertBetween = tan0.epsilonEquals(tan1, 1e-9);
            }

            final Point2d vert2 = to2d(vert.loc);

            //Find nearby edges within maxDist
            for(Edge edge : foundEdges)
            {
                progress.check();

                // The length check guards the indexing of useConvex; the vertex's own corner edges
                // are never paired with it.
                if(edges.isSplitTarget(edge) &&
                    ((useConvex.length <= 0) || ((edge != useConvex[0].edge) && (edge != useConvex[1].edge))) &&
                    areConnected(edge, vert, adjacencyMap))
                {
                    //Skip edges that collapse to a point in XY
                    if(theUtil.eq(edge.v1.loc.x, edge.v2.loc.x, 1e-9) && theUtil.eq(edge.v1.loc.y, edge.v2.loc.y, 1e-9))
                    {
                        // The projection below needs a non-zero XY direction.
                        continue;
                    }

                    final Point3d edgeStart = edge.curve.get(0);
                    final Vector3d edgeDir = Util3D.vector(edge.v1.loc, edge.v2.loc);
                    // The foot of the perpendicular is clamped onto the edge. NaN marks one the
                    // clamp rejected, and that edge is skipped.
                    final double t = Util.clampTIfValid(Inter2D.nearestTOnLine(to2d(edgeStart), new Vector2d(edgeDir.x, edgeDir.y), vert2),
                                                        0, 1, 1e-9);
                    if(Double.isNaN(t))
                    {
                        continue;
                    }

                    final Point3d nearestPos = Util3D.linePoint(edgeStart, edgeDir, t);

                    // Only the XY distance counts; height is ignored.
                    if(theUtil.le(length2dsq(Arrays.asList(vert.loc, nearestPos)), distSq, 1e-6))
                    {
                        if(!isInternalVert)
                        {
                            // Internal vertices and full-turn corners accept any direction; other
                            // vertices accept only directions strictly inside the corner.
                            if(!isVertBetween &&
                                !isBetween(vert, useConvex[0], useConvex[1], nearestPos))
                            {
                                continue;
                            }
                        }

                        final Trace trace = new Trace(vert.loc, nearestPos);
                        // Trace is unordered with tolerance, so A to B and B to A are traced only
                        // once.
                        if(posTraces.add(trace))
                        {
                            //We found a new one so trace it back to the boundary
                            final List<Point3d> constrictionEdge = traceToBoundary(progress.validateOnly(), model, vert, edge, nearestPos, edges);
                            if(!constrictionEdge.isEmpty())
                            {
                                lineSegs.add(constrictionEdge);
                            }
                        }
                    }
                }
            }

            //Pair with nearby convex verts
            for(Vertex vert2v : foundVerts)
            {
                progress.check();

                if((vert2v == vert) || !vertEdgeUses.containsKey(vert2v))
                {
                    continue; //No self, only those that are also in vertEdgeUses (convex)
                }
                if(!areConnected(vert, vert2v, adjacencyMap))
                {
                    continue;
                }
                final List<Point3d> twoPos = Arrays.asList(vert.loc, vert2v.loc);
                if(theUtil.le(length2dsq(twoPos), distSq, 1e-6))
                {
                    // isVertBetween is true for internal vertices, so useConvex is only indexed
                    // when it holds two uses.
                    if(isVertBetween || isBetween(vert, useConvex[0], useConvex[1], vert2v.loc)) //Candidate
                    {
                        final Trace trace = new Trace(vert.loc, vert2v.loc);
                        if(posTraces.add(trace))
                        {
                            //We found a new one so trace it back to the boundary
                            final List<Point3d> constrictionEdge = traceToBoundary(progress.validateOnly(), model, vert, null, vert2v.loc, edges);
                            if(!constrictionEdge.isEmpty())
                            {
                                lineSegs.add(constrictionEdge);
                            }
                        }
                    }
                }
            }
        }
        return lineSegs;
    }


    /**
     * Returns the largest height change over an XY run of maxDist on any face. The result is never
     * negative because max starts at 0.
     */
    private static double calcMaxZSearchDist(final Collection<Face> faces, final double maxDist)
    {
        double max = 0;
        for(Face face : faces)
        {
            final Vector3d normal = face.plane.getNormal();
            final double dist;
            if(theUtil.eq0(normal.z, 1e-9)) //Vertical plane
            {
                // A vertical face has unbounded slope, so the height of its connected vertical
                // wall is used instead.
                dist = calcVerticalZSearchDist(face);
            }
            else
            {
                // Rise equals run times the horizontal over the vertical normal part; normal (0.6,
                // 0, 0.8) with maxDist 4 gives 3.
                dist = maxDist * Math.sqrt(normal.x*normal.x + normal.y*normal.y) / normal.z;
            }

            if(dist > max)
            {
                max = dist;
            }
        }
        return max;
    }


    /**
     * Returns the height spanned by startFace and the vertical faces reachable through shared
     * edges, or 0 when that span is flat or empty.
     */
    private static double calcVerticalZSearchDist(final Face startFace)
    {
        //Trace around this face and all connected vertical faces and determine the total min vs max heights
        final Deque<Face> faceQueue = new ArrayDeque<Face>();
        final Set<Face> visitedFaces = new IdentityHashSet<Face>();

        faceQueue.push(startFace);
        visitedFaces.add(startFace);

        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        while(!faceQueue.isEmpty())
        {
            final Face face = faceQueue.pop();

            final AABox bounds = face.getBounds();
            if(bounds.getMinZ() < minZ)
            {
                minZ = bounds.getMinZ();
            }
            if(bounds.getMaxZ() > maxZ)
            {
                maxZ = bounds.getMaxZ();
            }

            //Put all adjacent vertical faces on the queue
            for(FaceLoop faceLoop : face.edgeLoops)
            {
                for(EdgeUse eu : faceLoop.edges)
                {
                    for(Face adjFace : eu.edge.faces)
                    {
                        // Faces are marked visited before the vertical check, so a non-vertical
                        // neighbour is examined once and never expanded.
                        if(visitedFaces.add(adjFace) && theUtil.eq0(adjFace.plane.z, 1e-9))
                        {
                            faceQueue.push(adjFace);
                        }
                    }
                }
            }
        }

        return ((minZ < maxZ) ? (maxZ - minZ) : 0);
    }


    /**
     * Pairs each candidate vertex with every connected boundary edge whose span, measured across
     * the edge in XY, contains the vertex, and traces those pairs.
     */
    private static List<List<Point3d>> findMaxConstrictionEdges(final ITaskProgress progress, final Model model, final Map<Face, Set<Face>> adjacencyMap,
                                        final Map<Vertex, EdgeUse[]> vertEdgeUses, final IEdgeClassifier edges)
    {
        //Build a search tree of all the convex verts on the model
        final RTree verts = new RTree();
        for(Vertex vert : vertEdgeUses.keySet())
        {
            progress.check();

            verts.insert(new AABox(vert.loc), vert);
        }

        progress.check();

        //For each boundary edge, find the convex verts that lie within the span of the edge
        ArrayList<Vertex> resultSet = new ArrayList<Vertex>();
        final CollResult collResult = new CollResult(resultSet);

        final Map<Vertex, List<Edge>> vertFailMap = new LinkedIdentityHashMap<Vertex, List<Edge>>();
        for(Edge edge : model.getEdges())
        {
            progress.check();

            if(!edges.isBoundary(edge))
            {
                continue;
            }

            final double dx = edge.v2.loc.x - edge.v1.loc.x;
            final double dy = edge.v2.loc.y - edge.v1.loc.y;
            final boolean isVertical = theUtil.eq0(dx, 1e-9);
            final boolean isHorizt = theUtil.eq0(dy, 1e-9);
            if(isVertical && isHorizt)
            {
                continue; //Zero length edge that we can ignore
            }

            final ITest test;
            // An axis-aligned edge gets a box covering the edge's range on its own axis and the
            // whole model on the others.
            if(isVertical || isHorizt) //Treat horizontal/vertical edges as being between the extents
            {
                final AABox geomBounds = model.getBoundingBox();
                final AABox lineBounds;
                if(isVertical)
                {
                    // dx is zero, so the edge runs along y.
                    lineBounds = new AABox(geomBounds.getMinX(), Math.min(edge.v1.loc.y, edge.v2.loc.y), geomBounds.getMinZ(),
                                            geomBounds.getMaxX(), Math.max(edge.v1.loc.y, edge.v2.loc.y), geomBounds.getMaxZ());
                }
                else
                {
                    lineBounds = new AABox(Math.min(edge.v1.loc.x, edge.v2.loc.x), geomBounds.getMinY(), geomBounds.getMinZ(),
                                            Math.max(edge.v1.loc.x, edge.v2.loc.x), geomBounds.getMaxY(), geomBounds.getMaxZ());
                }

                test = new AABoxTest(lineBounds, 1e-6);
            }
            else
            {
                // The planes at both ends are perpendicular to the edge in XY; between them lie
                // the points whose projection falls on the edge.
                final Vector3d normal = new Vector3d(-dx, -dy, 0);
                normal.normalize();

                //Shift the planes slightly outwards so verts at the edge ends are included
                final Vector3d normalEpsilon = new Vector3d(normal.x*1e-9, normal.y*1e-9, 0);
                final Plane3d lplane = new Plane3d(normal, Util3D.add(edge.v1.loc, normalEpsilon));

                //Bound the test with a convex hull of planes at either end of the edge
                normal.negate();
                normalEpsilon.negate();
                final Plane3d rplane = new Plane3d(normal, Util3D.add(edge.v2.loc, normalEpsilon));

                test = new ConvexHull(new Plane3d[] {lplane, rplane});
            }

            progress.check();

            //Search the tree and record the edge against every connected vert found
            resultSet.clear();
            verts.find(test, collResult);

            for(Vertex v : resultSet)
            {
                progress.check();

                if(areConnected(edge, v, adjacencyMap))
                {
                    List<Edge> failEdges = vertFailMap.get(v);
                    if(failEdges == null)
                    {
                        failEdges = new ArrayList<Edge>(2);
                        vertFailMap.put(v, failEdges);
                    }
                    failEdges.add(edge);
                }
            }
        }

        //Trace from each vert towards each of its recorded edges and back to the boundary
        final List<List<Point3d>> lineSegs = new ArrayList<List<Point3d>>();
        for(Map.Entry<Vertex, List<Edge>> entry : vertFailMap.entrySet())
        {
            progress.check();

            final Vertex vert = entry.getKey();

            final boolean isVertBetween;
            final EdgeUse[] useConvex = vertEdgeUses.get(vert);
            final boolean isInternalVert = (useConvex.length == 0);
            if(isInternalVert)
            {
                isVertBetween = true;
            }
            else
            {
                final Vector2d tan0 = getXYTangent(useConvex[0], 0);
                final Vector2d tan1 = getXYTangent(useConvex[1], 1);
                isVertBetween = tan0.epsilonEquals(tan1, 1e-9);
            }

            final List<Edge> fails = entry.getValue();

            final Point2d vert2 = to2d(vert.loc);

            for(Edge bestEdge : fails)
            {
                progress.check();

                //Project vert onto the edge in 2D by projecting in the z dir
                final Point3d edgeStart = bestEdge.curve.get(0);
                // t is measured in units of edgeDir and used with the same vector, so the vector's
                // length does not matter.
                final Vector3d edgeDir = bestEdge.curve.getTangent(0);

                final double t = Inter2D.nearestTOnLine(to2d(edgeStart), new Vector2d(edgeDir.x, edgeDir.y), vert2);
                final Point3d nearestPos = Util3D.linePoint(edgeStart, edgeDir, t);

                if(!isInternalVert && !isVertBetween && !isBetween(vert, useConvex[0], useConvex[1], nearestPos))
                {
                    continue;
                }
                final List<Point3d> constrictionEdge = traceToBoundary(progress.validateOnly(), model, vert, bestEdge, nearestPos, edges);
                if(!constrictionEdge.isEmpty())
                {
                    lineSegs.add(constrictionEdge);
                }
            }
        }

        //Can be multiple line segs from the same constriction that run parallel or cross

        return lineSegs;
    }


    /**
     * Connected means a face of the edge and a face at the vertex are the same face or share a
     * region in the adjacency map. Every face of the edge must be a key of the map.
     */
    private static boolean areConnected(final Edge edge, final Vertex vert, final Map<Face, Set<Face>> adjacencyMap)
    {
        //Returns true if the edge or one of its adj edges has one of the vert's adj edges' faces
        for(Face edgeFace : edge.faces)
        {
            final Set<Face> adjFacesSet = adjacencyMap.get(edgeFace);
            for(Edge vertEdge : vert.edges)
            {
                for(Face vertFace : vertEdge.faces)
                {
                    if((edgeFace == vertFace) || adjFacesSet.contains(vertFace))
                    {
                        return true; //They are connected
                    }
                }
            }
        }
        return false;
    }


    private static boolean areConnected(final Vertex vert1, final Vertex vert2, final Map<Face, Set<Face>> adjacencyMap)
    {
        //Returns true if 2 vert's have an edge that are connected (often "connected" faces are vert's own faces)
        for(Edge edge : vert1.edges)
        {
            if(areConnected(edge, vert2, adjacencyMap))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Groups faces into regions joined across non-boundary edges. Every face in a region maps to
     * the same shared set, which includes the face itself. A face already in the map is not
     * flooded again.
     */
    private static Map<Face, Set<Face>> constructAdjacencyMap(final ITaskProgress progress, final Model model, final IEdgeClassifier edges)
    {
        //Used to check if any vertex's vert edges has a face that matches an edge face, but we allow continuous faces connected
        //by internal edges to count as "connected" also.  So build a map of all continuous faces that are mapped to a set
        //of continuous faces.
        if(model.getFaces().isEmpty())
        {
            return Collections.emptyMap();
        }

        final Map<Face, Set<Face>> facesMap = new LinkedIdentityHashMap<Face, Set<Face>>();
        final Deque<Face> faceQueue = new ArrayDeque<Face>();
        for(Face masterFace : model.getFaces())
        {
            progress.check();

            if(facesMap.containsKey(masterFace))
            {
                continue;
            }

            final Set<Face> connectedFaces = new LinkedIdentityHashSet<Face>();

            //Explore everything on the other side, but bound the exploration to the boundary edges
            faceQueue.push(masterFace);
            connectedFaces.add(masterFace);

            //Flood across non-boundary edges and add all reached faces to a set
            while(!faceQueue.isEmpty())
            {
                progress.check();

                final Face nextFace = faceQueue.pop();
                for(FaceLoop faceLoop : nextFace.edgeLoops)
                {
                    for(EdgeUse eu : faceLoop.edges)
                    {
                        if(edges.isBoundary(eu.edge))
                        {
                            continue; //Don't cross boundary edges
                        }
                        for(Face newFace : eu.edge.faces)
                        {
                            if(connectedFaces.add(newFace))
                            {
                                faceQueue.push(newFace);
                            }
                        }
                    }
                }
            }

            progress.check();

            //Now take the set and add it to the map for every face in the set that is part of it
            for(Face face : connectedFaces)
            {
                facesMap.put(face, connectedFaces);
            }
        }
        return facesMap;
    }


    /**
     * Keeps segments shortest first and drops any that cross a kept one. A segment is only ever
     * dropped by a kept segment no longer than itself, and the result is in ascending XY length.
     */
    private static List<List<Point3d>> cullLineSegs(final ITaskProgress progress, final List<List<Point3d>> lineSegs)
    {
        //Every crossing line should be culled, where the shortest is always preferred.
        //Build a tree, then go from shortest to longest and drop every line that crosses a kept one.
        final RTree tree = new RTree();
        for(List<Point3d> lineSeg : lineSegs)
        {
            tree.insert(bounds(lineSeg), lineSeg);
        }

        final List<List<Point3d>> resultSet = new ArrayList<List<Point3d>>();
        final CollResult collResult = new CollResult(resultSet);

        //Calc 2D length and sort
        final Pair<Double,List<Point3d>> sorted[] = new Pair[lineSegs.size()];
        for(int i=0; i < lineSegs.size(); ++i)
        {
            // Length uses only the first and last point, so a bent trace sorts by its straight
            // span.
            final double dd = length2dsq(lineSegs.get(i));
            sorted[i] = new Pair<Double,List<Point3d>>(dd, lineSegs.get(i));
        }
        Arrays.sort(sorted, new Comparator<Pair<Double,List<Point3d>>>()
        {
            @Override
            public int compare(Pair<Double,List<Point3d>> o1, Pair<Double,List<Point3d>> o2)
            {
                return o1.v1.compareTo(o2.v1);
            }
        });

        // An identity set keeps segments with equal points distinct. It holds both kept and
        // dropped segments.
        final Set<List<Point3d>> dupes = new IdentityHashSet<List<Point3d>>();
        final List<List<Point3d>> erasedLineSegs = new ArrayList<List<Point3d>>(lineSegs.size());

        //Process in order--the smaller its length, the more likely to eliminate something else.
        for(int i=0; i < sorted.length; ++i)
        {
            final Pair<Double,List<Point3d>> pair = sorted[i];

            if(dupes.add(pair.v2)) //We have not culled this one yet
            {
                resultSet.clear();
                // The box search only narrows candidates; intersect decides the actual crossing.
                tree.find(new AABoxTest(bounds(pair.v2), 1e-6), collResult);

                for(List<Point3d> resultLineSeg : resultSet)
                {
                    if(resultLineSeg != pair.v2) //The lines can't match
                    {
                        if(intersect(pair.v2, resultLineSeg))
                        {
                            dupes.add(resultLineSeg);
                        }
                    }
                }

                erasedLineSegs.add(pair.v2);
            }
        }

        return erasedLineSegs;
    }


    private static AABox bounds(final List<Point3d> lineSeg)
    {
        final AABox bounds = new AABox();
        for(int i=0; i < lineSeg.size(); ++i)
        {
            bounds.add(lineSeg.get(i));
        }
        return bounds;
    }


    /**
     * True when the polylines cross or touch anywhere except at the first or last point of either
     * one; contact at inner corners counts. rawi[0] is the parameter on a's segment and rawi[1] on
     * b's, so two traces sharing an end point do not intersect.
     */
    private static boolean intersect(final List<Point3d> a, final List<Point3d> b)
    {
        for(int i=0; i < (a.size() - 1); ++i)
        {
            final Point3d a0 = a.get(i);
            final Point3d a1 = a.get(i+1);
            for(int j=0; j < (b.size() - 1); ++j)
            {
                final double[] rawi = Inter3D.getLineSegLineSegIntersection(a0, a1, b.get(j), b.get(j+1), 1e-6, 1e-6);
                if(rawi != null)
                {
                    //Ignore endpoint contact, but make sure all midpoints are respected (0-1 exclusive=true)
                    if(((i != 0) || !theUtil.eq0(rawi[0], 1e-6)) &&
                        ((i != (a.size()-2)) || !theUtil.eq(rawi[0], 1, 1e-6)) &&
                        ((j != 0) || !theUtil.eq0(rawi[1], 1e-6)) &&
                        ((j != (b.size()-2)) || !theUtil.eq(rawi[1], 1, 1e-6)))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Squared XY distance between the first and last point; fewer than two points give 0. (0,0,5)
     * to (3,4,0) gives 25.
     */
    private static double length2dsq(final List<Point3d> points)
    {
        if(points.size() < 2)
        {
            return 0;
        }

        final Point3d start = points.get(0);
        final Point3d end = points.get(points.size()-1);
        final double dx = end.x - start.x;
        final double dy = end.y - start.y;
        return (dx*dx + dy*dy);
    }


    /**
     * Angles are measured from tan0 with sAngle and shifted into [0, 2π). The direction to p
     * counts only when it is not along tan0 itself and lies strictly before tan1.
     */
    private static boolean isBetween(final Vertex vert, final EdgeUse eu0, final EdgeUse eu1, final Point3d p)
    {
        //Returns true if the angle between eu0 and eu1 include the vect from the base vert to p
        final double dx = p.x - vert.loc.x;
        final double dy = p.y - vert.loc.y;

        final Vector2d tan0 = getXYTangent(eu0, 0);
        final double angleToTan = Util2D.sAngle(tan0.x, tan0.y, dx, dy);
        // A negative angle wraps around; -π/2 becomes 3π/2.
        final double absAngleToTan = ((angleToTan < 0) ? (angleToTan + 2*Math.PI) : angleToTan);

        //Make sure it is not just coming out of the same start edge
        if(theUtil.eq0(absAngleToTan, 1e-9))
        {
            return false;
        }

        //See if sAngle to the tangent2 vector is greater than abs
        final Vector2d tan1 = getXYTangent(eu1, 1);
        final double angleToTan2 = Util2D.sAngle(tan0.x, tan0.y, tan1.x, tan1.y); //tan0/1 are flipped
        final double absAngleToTan2 = ((angleToTan2 < 0) ? (angleToTan2 + 2*Math.PI) : angleToTan2);

        return theUtil.lt(absAngleToTan, absAngleToTan2, 1e-9);
        //If the angles are the same, the vector is not contained within (not strictly between)
    }


    /**
     * At the end of a use (endPos 1) the tangent points into the vertex. Negating it makes both
     * tangents point away, as isBetween and the full-turn check expect. The z part is dropped.
     */
    private static Vector2d getXYTangent(final EdgeUse eu, final double endPos)
    {
        final Vector3d vtan0 = eu.getTangent(endPos);
        if(endPos == 1)
        {
            vtan0.negate();
        }
        return new Vector2d(vtan0.x, vtan0.y);
    }


    private static String toString(final EdgeUse[] edgeUses)
    {
        String s = "{";
        for(int i=0; i < edgeUses.length; ++i)
        {
            s += "EdgeUse: "+edgeUses[i].v1().toString()+"->"+edgeUses[i].v2().toString();
            if(i != (edgeUses.length - 1))
            {
                s += ", ";
            }
        }
        s += "}";
        return s;
    }


    //Returns null if the vert is no candidate, an empty array if it is a candidate without bounding
    //edge uses, or else the two edge uses enclosing a corner of more than 180deg
    private static EdgeUse[] getConstrictionEdges(final ITaskProgress progress, final Vertex connectingVert, final IEdgeClassifier edges)
    {
        if(!isBoundaryVert(connectingVert, edges))
        {
            return null; //No wall
        }

        boolean hasHorizt = false;
        boolean hasVerts = false;
        for(final Edge edge : connectingVert.edges)
        {
            for(final Face face : edge.faces)
            {
                // Faces are split by whether plane.z is near zero; the scan stops once both kinds
                // are seen.
                if(theUtil.eq0(face.plane.z, 1e-9))
                {
                    hasHorizt = true;
                }
                else
                {
                    hasVerts = true;
                }

                if(hasHorizt && hasVerts)
                {
                    break;
                }
            }

            if(hasHorizt && hasVerts)
            {
                break;
            }
        }

        if(!hasVerts) //No face with a non-zero normal z
        {
            return null;
        }
        if(hasHorizt) //Mixed face orientations
        {
            return new EdgeUse[0];
        }

        progress.check();

        //Collect the uses of all boundary edges at this vert
        final List<EdgeUse> edgeUses = new ArrayList<EdgeUse>();
        for(final Edge edge : connectingVert.edges)
        {
            if(!edges.isBoundary(edge))
            {
                continue;
            }

            for(Face face : edge.faces)
            {
                getEdgeUses(face, edge, edgeUses);
            }
        }

        // An odd number of uses cannot split into matching incoming and outgoing uses, so the
        // vertex becomes a candidate without bounding uses.
        if((edgeUses.size() % 2) != 0)
        {
            return new EdgeUse[0];
        }

        progress.check();

        //Determine the angle starting with +x axis from each edge use, either start (out) or end (in)
        final List<Pair<EdgeUse,Double>> eStartUses = new ArrayList<Pair<EdgeUse,Double>>(edgeUses.size()/2);
        final List<Pair<EdgeUse,Double>> eEndUses = new ArrayList<Pair<EdgeUse,Double>>(edgeUses.size()/2);
        for(EdgeUse eu : edgeUses)
        {
            // The angle is taken on the use leaving the vertex, so incoming uses are reversed
            // first; the pair keeps the original use.
            final EdgeUse outEu = (eu.v2() == connectingVert) ? eu.reverse() : eu;

            final Vector3d vtan = outEu.getTangent(0);
            final double angle = Util2D.sAngle(1, 0, vtan.x, vtan.y);
            final Pair<EdgeUse,Double> angleUse = new Pair<EdgeUse,Double>(eu, angle);
            if(eu.v1() == connectingVert)
            {
                eStartUses.add(angleUse);
            }
            else
            {
                eEndUses.add(angleUse);
            }
        }

        if(eStartUses.size() != eEndUses.size())
        {
            return new EdgeUse[0];
        }

        progress.check();

        //For each start use find the end use at the smallest angle past it; if that angle
        //is over 180deg, the two uses enclose a convex corner
        for(final Pair<EdgeUse,Double> edgeUse : eStartUses)
        {
            final EdgeUse eu0 = edgeUse.v1;
            final double angle0 = edgeUse.v2;

            EdgeUse nextEu = null;
            double nextAngle = Double.MAX_VALUE;
            for(final Pair<EdgeUse,Double> euPair : eEndUses)
            {
                // r is the turn from the start use to each end use in [0, 2π). A start at 0.5 and
                // an end at 0.2 give about 5.98.
                double r = euPair.v2 - angle0;
                if(theUtil.lt0(r, 1e-9))
                {
                    r += 2*Math.PI;
                }
                if(theUtil.eq0(r, 1e-9))
                {
                    r = 2*Math.PI; //Looped all the way around to itself--pick it last
                }

                if(r < nextAngle)
                {
                    nextAngle = r;
                    nextEu = euPair.v1;
                }
            }

            // A turn of more than π is a corner of more than 180deg; the first start use that has
            // one wins.
            if(theUtil.gt(nextAngle, Math.PI, 1e-9) && (nextEu != null))
            {
                return new EdgeUse[] { eu0, nextEu };
            }
        }

        // No such corner, so the vertex is not a candidate.
        return null;
    }


    /**
     * Adds every use of lineEdge in the face's loops, so an edge used twice by one face adds two
     * uses.
     */
    private static void getEdgeUses(final Face face, final Edge lineEdge, final List<EdgeUse> edgeUses)
    {
        for(FaceLoop faceLoop : face.edgeLoops)
        {
            for(EdgeUse eu : faceLoop.edges)
            {
                if(eu.edge == lineEdge)
                {
                    edgeUses.add(eu);
                }
            }
        }
    }


    private static boolean isBoundaryVert(final Vertex vert, final IEdgeClassifier edges)
    {
        for(Edge edge : vert.edges)
        {
            if(edges.isBoundary(edge))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Follows the straight XY line from baseVert towards firstPos across faces, depth first,
     * crossing only non-boundary edges. Returns the path as points, or an empty list when the
     * target is not reached or a non-splittable edge is crossed. exemptEdge is the edge holding
     * firstPos, or null when firstPos is another vertex.
     */
    private static List<Point3d> traceToBoundary(final ITaskProgress progress, final Model model, final Vertex baseVert, final Edge exemptEdge, final Point3d firstPos, final IEdgeClassifier edges)
    {
        //If exemptEdge is given, this pos came from an edge, but if not, it is the special case of another vert
        final Vector3d dir = new Vector3d(firstPos.x - baseVert.loc.x, firstPos.y - baseVert.loc.y, 0);

        final Point2d baseVert2 = to2d(baseVert.loc);
        final Point2d firstPos2 = to2d(firstPos);

        final Deque<TraceNode> traceNodes = new ArrayDeque<TraceNode>();
        final Set<Face> visitedFaces = new IdentityHashSet<Face>();
        final Set<Edge> visitedEdges = new IdentityHashSet<Edge>();

        //Trace all along the surface sheet, and depth first from there first
        for(final Edge e : baseVert.edges)
        {
            for(final Face f : e.faces)
            {
                // Every face around the base vertex is a possible first face. Roots have no
                // parent, start at the vertex and at parameter 0.
                if(visitedFaces.add(f))
                {
                    traceNodes.push(new TraceNode(null, f, baseVert.loc, 0));
                }
            }
        }

        final Point2d v1 = new Point2d();
        final Point2d v2 = new Point2d();
        final EdgeTreeTest edgeTest = new EdgeTreeTest();

        while(!traceNodes.isEmpty())
        {
            progress.check();

            final TraceNode traceNode = traceNodes.pop();
            final Face activeFace = traceNode.face;

            //Have the face, now search for the nearest edge that intersects with the new ray
            final Collection<Edge> nearestEdges;
            // A face with plane.z near zero projects to a line in XY, and projectAlongZ leaves
            // points unchanged for such planes. So the trace search does not apply and all of the
            // face's loop edges are tested instead.
            if(theUtil.eq0(activeFace.plane.z, 1e-9))
            {
                //Get all edges on the bounds of the face
                nearestEdges = new LinkedIdentityHashSet<Edge>();
                for(FaceLoop faceLoop : activeFace.edgeLoops)
                {
                    for(EdgeUse eu : faceLoop.edges)
                    {
                        nearestEdges.add(eu.edge);
                    }
                }
            }
            else
            {
                //Otherwise search only the edges near the trace line on the face
                if(!edgeTest.set(activeFace, traceNode.p, firstPos))
                {
                    continue; //Trace line misses the face bounds
                }

                nearestEdges = new ArrayList<Edge>();
                for(Edge nearEdge : model.findEdge(edgeTest))
                {
                    //Only add if is is exactly on the active face!
                    if(nearEdge.faces.contains(activeFace))
                    {
                        nearestEdges.add(nearEdge);
                    }
                }
            }

            double nearestT = 1;
            final List<Pair<Edge,Double>> results = new ArrayList<Pair<Edge,Double>>();
            for(Edge edge : nearestEdges)
            {
                progress.check();

                // Each edge is examined at most once per trace, across all faces, so an edge
                // shared by two faces is never crossed twice. Internal edges with fewer than two
                // faces are skipped.
                if((edges.isInternal(edge) &&
                    (edge.faces.size() < 2)) ||
                    !visitedEdges.add(edge))
                {
                    continue;
                }

                final boolean isBoundary = edges.isBoundary(edge);

                to2d(edge.curve.get(0), v1);
                to2d(edge.curve.get(1), v2);

                // parms[0] is the position along the ray, 0 at the base vertex and 1 at firstPos,
                // and parms[1] is the position along the edge. Only hits past the base, not behind
                // where this node started, and no farther than the best so far are kept.
                final double[] parms = isect(baseVert2, firstPos2, v1, v2);
                if((parms == null) ||
                    !theUtil.gt(parms[0], 0, 1e-9) || //Ignore negative or anything near 0: ray is in the "right dir"
                    !theUtil.ge(parms[0], traceNode.t, 1e-9) ||
                    !theUtil.le(parms[0], nearestT, 1e-9))
                {
                    continue;
                }

                // A hit exactly at this node's start, on an inner edge of a face with non-zero
                // plane.z, means the trace is passing through that edge. The neighbouring faces
                // are queued from the same point and parameter instead of counting it as a
                // crossing.
                if(theUtil.eq(parms[0], traceNode.t, 1e-9) && !isBoundary && !theUtil.eq0(activeFace.plane.z, 1e-9))
                {
                    //Crossing at the point we started from on this face: continue on the adjacent faces
                    for(Face f : edge.faces)
                    {
                        if(visitedFaces.add(f))
                        {
                            traceNodes.push(new TraceNode(traceNode, f,traceNode.p,traceNode.t));
                        }
                    }
                    continue;
                }

                // Equal nearest hits within tolerance accumulate, so a trace through a corner
                // follows every edge meeting there.
                if(theUtil.lt(parms[0], nearestT, 1e-9))
                {
                    results.clear();
                }
                results.add(new Pair<Edge,Double>(edge, parms[1]));
                nearestT = parms[0];
            }

            if(results.isEmpty())
            {
                continue; //Nothing found
            }

            //Only perform the additional check if (parent == null) so we don't remove a possible half, the first,
            //of a very close line on its 2nd step
            if(traceNode.parent == null)
            {
                final Point3d p = Util3D.linePoint(baseVert.loc, dir, nearestT * 0.5);
                projectAlongZ(p, p, activeFace.plane);

                if(model.testPointOnFace(activeFace, p).outside)
                {
                    continue;
                }
            }

            for(Pair<Edge,Double> result : results)
            {
                progress.check();

                final Point3d p = result.v1.curve.get(result.v2);

                // A path ends when it reaches its target. When the target came from an edge, that
                // means hitting exemptEdge; when it is another vertex, it means hitting firstPos
                // itself. The returned list runs from firstPos back to the base vertex's location.
                if(((exemptEdge != null) && (result.v1 == exemptEdge)) ||
                        ((exemptEdge == null) && firstPos.epsilonEquals(p, 1e-9)))
                {
                    //Line hit either the exempt edge or the 1 point: done!
                    return new TraceNode(traceNode, activeFace, firstPos, 1).toList();
                }

                // A boundary edge ends this branch without failing the trace, because other
                // pending nodes may still reach the target.
                if(edges.isBoundary(result.v1))
                {
                    //Don't push any more nodes, we've hit a wall!
                    continue;
                }

                // Crossing a non-splittable edge strictly inside its span abandons the whole
                // trace, not only this branch. Crossings at the edge ends, parameter 0 or 1, are
                // let through.
                if(theUtil.gt0(result.v2, 1e-9) &&
                    theUtil.lt(result.v2, 1, 1e-9) &&
                    !edges.canSplit(result.v1))
                {
                    //Hit a non-splittable edge away from its ends: fail this one
                    return Collections.emptyList();
                }

                //Trace further if not a boundary
                for(Face f : result.v1.faces)
                {
                    if(visitedFaces.add(f))
                    {
                        // Continuing faces start at the hit point and its ray parameter, so later
                        // hits on them must lie at or beyond it.
                        traceNodes.push(new TraceNode(traceNode, f, p, nearestT));
                    }
                }
            }
        }

        //Could not trace to the target
        return Collections.emptyList();
    }


    /**
     * Intersects the ray segment p1-p2 with the edge p3-p4 in XY and returns {ray t, edge t}, or
     * null when they do not meet.
     */
    private static double[] isect(final Point2d p1, final Point2d p2, final Point2d p3, final Point2d p4)
    {
        final double[] isect = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), p3, Util2D.vector(p3, p4), 1e-12);
        // Parallel case: only a collinear edge overlapping the ray counts. For example, a ray
        // (0,0) to (10,0) and an edge (4,0) to (2,0) give t3 0.4 and t4 0.2, swapped to 0.2 and
        // 0.4 with segT 1, returning {0.2, 1}.
        if(isect == null)
        {
            //Parallel: check whether the segment lies on the line and overlaps it
            final double dx1 = p2.x - p1.x;
            final double dy1 = p2.y - p1.y;

            if(theUtil.eq0(Inter2D.distSqToNearestPtOnLine(p1.x, p1.y, dx1, dy1, p3.x, p3.y), 1e-9))
            {
                double t3 = Inter2D.nearestTOnLine(p1.x, p1.y, dx1, dy1, p3.x, p3.y);
                double t4 = Inter2D.nearestTOnLine(p1.x, p1.y, dx1, dy1, p4.x, p4.y);
                double segT = 0;
                if(t4 < t3)
                {
                    final double t = t4;
                    t4 = t3;
                    t3 = t;
                    // segT records which end of the edge lies nearer the ray start.
                    segT = 1;
                }

                if(theUtil.le(t3, 1, 1e-9) && theUtil.ge0(t4, 1e-9))
                {
                    return new double[] { Math.max(0, t3), segT };
                }
            }
            return null;
        }

        // Rejects crossings past either segment's ends beyond the tolerance.
        if(!Util.clampTIfValid(isect, 0, 1, 1e-9))
        {
            return null;
        }

        return isect;
    }


    /**
     * Moves p vertically onto the plane, and out may be p. A plane with z exactly 0 leaves the
     * point unchanged. Plane (1,0,1,-5), that is x + z = 5, at x 2 gives z 3.
     */
    static void projectAlongZ(final Point3d out, final Point3d p, final Plane3d plane)
    {
        if(plane.z == 0)
        {
            out.set(p);
        }
        else
        {
            //a(x) + b(y) + c(z) + d = 0 ->
            //-d - a(x) - b(y) = c(z) ->
            //z = (-d - a(x) - b(y)) / c
            final double z = -(plane.w + plane.x*p.x + plane.y*p.y) / plane.z;
            out.set(p.x, p.y, z);
        }
    }


    private static void to2d(final Point3d src, final Point2d out)
    {
        out.set(src.x, src.y);
    }


    private static Point2d to2d(final Point3d src)
    {
        return new Point2d(src.x, src.y);
    }


    /**
     * Decides edge roles. Boundary edges stop traces and region floods, non-splittable edges fail
     * traces crossing them inside, and split targets may be paired with a vertex. Internal edges
     * with fewer than two faces are skipped by traces.
     */
    public interface IEdgeClassifier
    {
        public boolean isBoundary(Edge e);

        public boolean isInternal(Edge e);

        public boolean canSplit(Edge e);

        public boolean isSplitTarget(Edge e);
    }


    /**
     * Tree test for edges near one trace segment on a face; set must be called before each search.
     */
    static class EdgeTreeTest implements ITest<AABox>
    {
        public AABox bounds;
        public Point3d p1;
        public Point3d p2;
        public Vector3d dir;

        public EdgeTreeTest()
        {
        }

        //Returns true if the trace line touches the face bounds
        public boolean set(final Face face, final Point3d startPos, final Point3d endPos)
        {
            final AABox faceBounds = face.getBounds();

            //Project the trace onto the face plane
            final Point3d pp1 = new Point3d(startPos);
            ModelConstrictor.projectAlongZ(pp1, pp1, face.plane);
            final Point3d pp2 = new Point3d(endPos);
            ModelConstrictor.projectAlongZ(pp2, pp2, face.plane);
            final Vector3d dir = Util3D.vector(pp1, pp2);

            final double[] box = Inter3D.lineAABoxIsect(pp1, dir, faceBounds.getMin(), faceBounds.getMax(), 1e-9);
            if(box == null)
            {
                return false;
            }

            // The trace is clipped to the part inside the face bounds, with parameters kept within
            // 0..1.
            double t1 = Math.max(0, box[0]);
            double t2 = Math.min(1, box[1]);

            //Clip the trace to the face bounds
            this.p1 = Util3D.linePoint(pp1, dir, t1);
            this.p2 = Util3D.linePoint(pp1, dir, t2);
            this.dir = Util3D.vector(p1, p2);

            if(p1.epsilonEquals(p2, 1e-9))
            {
                this.bounds = new AABox(pp1); //A point
            }
            else
            {
                final Vector3d dirn = Util3D.normalize(this.dir);
                final double t1d = Math.abs(dirn.dot(GeomConstants.VEC3D_XPOS));
                final double t2d = Math.abs(dirn.dot(GeomConstants.VEC3D_YPOS));
                final double t3d = Math.abs(dirn.dot(GeomConstants.VEC3D_ZPOS));

                // Within 1e-3 of an axis, the box around the segment is thin enough to test. A
                // diagonal segment's box covers much area off the line, so test checks the line
                // itself.
                if(theUtil.eq(t1d, 1, 1e-3) || theUtil.eq(t2d, 1, 1e-3) || theUtil.eq(t3d, 1, 1e-3))
                {
                    this.bounds = new AABox();
                    this.bounds.add(new Point3d[] { p1, p2 });
                }
                else
                {
                    //A diagonal line: test against the line itself instead of a box
                    this.bounds = null;
                }
            }

            return true;
        }

        @Override
        public Containment test(final AABox data)
        {
            if(bounds != null)
            {
                return bounds.test(data, 1e-9);
            }

            final double[] rt = Inter3D.lineAABoxIsect(p1, dir, data.getMin(), data.getMax(), 1e-9);
            if(rt == null)
            {
                return Containment.OUTSIDE;
            }

            // The line's entry and exit parameters must overlap 0..1, so the box meets the clipped
            // segment and not its extension.
            return ((theUtil.le(rt[0], 1, 1e-9)) && theUtil.ge0(rt[1], 1e-9)) ? Containment.INTERSECTS : Containment.OUTSIDE;
        }
    }


    //Unordered pair of points, compared with a tolerance
    static class Trace
    {
        public final Point3d p1;
        public final Point3d p2;

        public Trace(final Point3d p1, final Point3d p2)
        {
            this.p1 = p1;
            this.p2 = p2;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if(!(obj instanceof Trace))
            {
                return false;
            }

            final Trace other = (Trace)obj;
            return ((p1.epsilonEquals(other.p1, 1e-9) && (p2.epsilonEquals(other.p2, 1e-9))) ||
                    (p1.epsilonEquals(other.p2, 1e-9) && (p2.epsilonEquals(other.p1, 1e-9))));
        }

        /**
         * The sum of both rounded hashes does not depend on point order, matching the unordered
         * equals.
         */
        @Override
        public int hashCode()
        {
            return Util3D.round(p1, 6).hashCode() + Util3D.round(p2, 6).hashCode();
        }
    }


    /**
     * One step of a trace: the face being crossed, plus the point and ray parameter t where it was
     * entered.
     */
    static class TraceNode
    {
        public final TraceNode parent;
        public final Face face;
        public final Point3d p;
        public final double t;

        public TraceNode(final TraceNode parent, final Face face, final Point3d p, final double t)
        {
            this.parent = parent;
            this.p = p;
            this.face = face;
            this.t = t;
        }

        /**
         * Walks parents to the root, so the list starts at this node's point and ends at the base
         * vertex.
         */
        public List<Point3d> toList()
        {
            final List<Point3d> points = new ArrayList<Point3d>();

            TraceNode n = this;
            do
            {
                points.add(n.p);
                n = n.parent;
            }
            while(n != null);

            return points;
        }
    }
}
