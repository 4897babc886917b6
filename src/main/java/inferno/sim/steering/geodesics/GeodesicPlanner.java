/*
 * Flattens the navigation mesh into arrays for the native geodesic solver in GeodesicsJNI, asks
 * that solver for a shortest path between two surface points, and rebuilds the returned polyline
 * as a list of TriPoints tied to mesh triangles and crossed edges. The constructor uploads the
 * mesh only when the native side reports no mesh yet. getPath projects the goal onto the mesh and
 * calls findPath. findPath pairs each pair of consecutive native points with a triangle that holds
 * both, and bridges gaps between triangles with a breadth-first triangle search. The last raw
 * native path is kept for debug drawing.
 */
package inferno.sim.steering.geodesics;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.Engine;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen.GoalDest;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PathFailure;
import inferno.sim.path.PathGen.PathSuccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theTimer;

public class GeodesicPlanner {
    
    public static final boolean isON = false;
    
    private Mesh mesh;
    
    /**
     * Vertex coordinates indexed by vertex id: vertex k fills slots 3k, 3k+1 and 3k+2.
     */
    private double[] points;
    /**
     * Three vertex ids per triangle, stored from slot 3 * tri.id.
     */
    private int[] faces;
    /**
     * Two vertex ids per mesh boundary edge, in the order getBoundaryEdges returns them.
     */
    private int[] forcedBoundaryEdges;
    
    // for debug draw
    private Point3d[] debugPath;
    
    private static final boolean DEBUG_PRINT = true;
    
    /**
     * The native mesh state lives in GeodesicsJNI rather than in this object, so a planner built
     * later for a different Mesh skips init and keeps using the mesh uploaded first.
     */
    public GeodesicPlanner(Mesh mesh) {
        this.mesh = mesh;
        if (!GeodesicsJNI.isMeshCreated())
            init();
    }

    public Point3d[] getDebugPath() {
        return debugPath;
    }
    
    /**
     * Calling init directly rebuilds the arrays and uploads again whatever the native flag says;
     * findPath depends on an uploaded mesh.
     */
    public void init() {
        createFacesAndPoints();
        GeodesicsJNI.createMesh(points, faces, forcedBoundaryEdges);
    }
    
    private void createFacesAndPoints() {
        Vertex[] verts = mesh.getVerts();
        Tri[] tris = mesh.getTris();
        WingedEdge[] be = mesh.getBoundaryEdges();
        
        // One spare vertex slot is allocated, so ids 0..verts.length fit, e.g. 10 vertices give 33
        // doubles. Triangle ids must stay below tris.length.
        points = new double[3 * (verts.length + 1)];
        faces = new int[3 * tris.length];
        forcedBoundaryEdges = new int[2 * be.length];
        for (int i = 0; i < verts.length; i++) {
            int index = verts[i].id;
            points[3 * index] = verts[i].p.x;
            points[3 * index + 1] = verts[i].p.y;
            points[3 * index + 2] = verts[i].p.z;
        }
        for (int i = 0; i < tris.length; i++) {
            int index = tris[i].id;
            faces[3 * index] = tris[i].v[0].id;
            faces[3 * index + 1] = tris[i].v[1].id;
            faces[3 * index + 2] = tris[i].v[2].id;
        }
        
        for (int i = 0; i < be.length; i++) {
            forcedBoundaryEdges[2 * i] = be[i].v1().id;
            forcedBoundaryEdges[2 * i + 1] = be[i].v2().id;
        }
    }
    
    private List<TriPoint> findPath (Point3d start, int startFaceIndex, Point3d end, int endFaceIndex) {
        // Native solving time and Java post-processing time go into separate accumulators.
        Engine.TIME_ACCUM.begin("GEO_JNI");
        Point3d[] path = GeodesicsJNI.findPath(start, startFaceIndex, end, endFaceIndex);
        Engine.TIME_ACCUM.end("GEO_JNI");
        // Kept unmodified, still in the solver's reverse order.
        debugPath = path; 

        Engine.TIME_ACCUM.begin("GEO_JAVA");
        theTimer timer = new theTimer();
        
        ArrayList<TriPoint> travPath = new ArrayList<TriPoint>();
        // A boundary edge becomes null and is added without the duplicate check. A null edge
        // passed in is compared, so an interior point that follows another interior point is
        // dropped, as is a second point on the same edge.
        TriConsumer<Tri, Point3d, WingedEdge> addPt = (Tri t, Point3d p, WingedEdge we) -> {
            // we is the edge you travers over.  Null means p is within the tri
            if (we != null && we.isBoundary()) {
                we = null;
            }else if(!travPath.isEmpty()){
                TriPoint lastTP = travPath.get(travPath.size()-1);
                if(lastTP.getEdge()==we)
                    return;
            }
            travPath.add(new TriPoint(t, p, we));
        };
        
        // path is in reverse order, start at end
        for (int i = path.length - 2; i >= 0; i--) {
            Point3d d1 = path[i + 1];
            Point3d d2 = path[i];
            WingedEdge commonEdge = null;
            if (d1.epsilonEquals(d2, 0.0001))
                continue;
            // When no triangle holds both points, the segment is skipped and nothing is recorded
            // for d1.
            Tri sharedTri = getSharedTri(d1, d2);
            if (sharedTri == null) {
                System.out.println("Warning: possible unconnected triangle");
                continue;
            } else {
                if (!travPath.isEmpty()) {
                    Tri lastTri = travPath.get(travPath.size() - 1).tri;

                    // Make sure geodesic route is connected and line segment between points is within the mesh.
                    // If the triangles share no edge, then interpolate a connected route
                    commonEdge = trianglesConnected(lastTri, sharedTri);
                    // getTriPath returns the chain from lastTri through sharedTri, both included.
                    // Each triangle gets an edgeless point at d1, plus an edge-tagged point for
                    // every one of its edges that passes through d1.
                    if (commonEdge == null) {
                        ArrayList<Tri> triPath = getTriPath(lastTri, sharedTri);
                        for (Tri extraTri : triPath) {
                            travPath.add(new TriPoint(extraTri, d1));
                            
                            for (TriEdge te : getAdjacentEdges(extraTri, d1))
                                addPt.accept(te.tri, d1, te.edge);
                            
                        }
                    }
                }

                // Points on an edge are tagged with that edge; a vertex is recorded only when the
                // triangles share an edge through it to attribute it to.
                if (!isVertex(d1)) {
                    WingedEdge we = getEdge(d1);
                    if(we != null)
                        addPt.accept(sharedTri, d1, we);
                } else if (commonEdge != null && isPointOnEdge(d1, commonEdge)) {
                    addPt.accept(sharedTri, d1, commonEdge);
                }
            }
        }
        // The array's first point closes the route; getEdge gives null when it lies strictly
        // inside a triangle.
        Tri sharedTri = mesh.getTri(path[0]);
        WingedEdge we = getEdge(path[0]);
        addPt.accept(sharedTri, path[0], we);
        
        System.out.format("Geodesic Java: %g s%n", timer.curr() );
        Engine.TIME_ACCUM.end("GEO_JAVA");
                
        return travPath;
    }

    /**
     * Collects the edges of t that pass through d1: two for a vertex of t, one for a point inside
     * an edge, none for an interior point.
     */
    private ArrayList<TriEdge> getAdjacentEdges(Tri t, Point3d d1) {
        ArrayList<TriEdge> we = new ArrayList<TriEdge>();
        
        WingedEdgeUse[] triEUs = t.eu;
        for (WingedEdgeUse eu : triEUs) {
            WingedEdge ew = eu.wedge;
            if (isPointOnEdge(d1, ew)) {
                we.add(new TriEdge(t, ew));
            }
        }
        
        return we;
    }
    
    // Returns the edge shared by the two triangles, or null if they share none.
    // Triangles touching only at a vertex can still be walked between, but blockers may be missed that way.
    private WingedEdge trianglesConnected(Tri t1, Tri t2) {
        if (t1 == null || t2 == null)
            return null;
        
        WingedEdgeUse[] t1EUs = t1.eu;
        WingedEdgeUse[] t2EUs = t2.eu;
        
        // Nine pairwise comparisons. Edge ids decide equality, not references.
        for (WingedEdgeUse eu1: t1EUs) {
            WingedEdge w1 = eu1.wedge;
            for (WingedEdgeUse eu2: t2EUs) {
                WingedEdge w2 = eu2.wedge;
                if (w1.id == w2.id) 
                    return w1;
            }
        }
        
        return null;
        
    }
    
    /**
     * True once the triangles have two vertex ids in common, which means they share an edge. This
     * tests vertex arrays instead of edge uses.
     */
    private boolean trianglesConnected2(Tri t1, Tri t2) {
        Vertex[] v1 = t1.v;
        Vertex[] v2 = t2.v;
        int vCount = 0;
        for (Vertex t1v : v1) {
            for(Vertex t2v : v2) {
                if (t1v.id == t2v.id) {
                    vCount++;
                    if (vCount == 2)
                        return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Both lookups use a 1e-6 tolerance. For points on an edge shared by two triangles, the winner
     * depends on the order of d1's list.
     */
    private Tri getSharedTri(Point3d d1, Point3d d2) {
        List<Tri> d1Tris = mesh.getTris(d1, 0.000001);
        List<Tri> d2Tris = mesh.getTris(d2, 0.000001);
        for (Tri t : d1Tris) {
            if (d2Tris.contains(t)) {
                return t;
            }
        }
        System.out.println("Error: no shared tri: " + d1 + ", " + d2);
        return null;
    }
    
    /**
     * Uses exact equality, unlike the tolerant tests elsewhere, so a point a hair off a vertex
     * counts as a non-vertex. Each call scans every vertex.
     */
    private boolean isVertex(Point3d d) {
        Vertex[] verts =  mesh.getVerts();
        for (Vertex v : verts) {
            if (v.p.equals(d))
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns the first edge found through p; at a vertex this is one of several edges that meet
     * there.
     */
    private WingedEdge getEdge(Point3d p) {
        List<Tri> tris = mesh.getTris(p, 0.000001);
        for (Tri t : tris) {
            ArrayList<TriEdge> edges = getAdjacentEdges(t, p);
            if (!edges.isEmpty())
                return edges.get(0).edge;
        }
        
        return null;
    }
    
    /**
     * By the triangle inequality, d1 + d2 equals d3 only when p lies on the segment. For the edge
     * (0,0,0)-(2,0,0), p = (1,0,0) gives 1 + 1 - 2 = 0, so true; p = (1,1,0) gives about 2.83 - 2
     * = 0.83, so false.
     */
    private boolean isPointOnEdge(Point3d p, WingedEdge e) {
        double x1 = e.v1().p.x;
        double x2 = e.v2().p.x;
        double y1 = e.v1().p.y;
        double y2 = e.v2().p.y;
        double z1 = e.v1().p.z;
        double z2 = e.v2().p.z;
        double d1 = Math.sqrt(Math.pow(x1 - p.x, 2) + Math.pow(y1 - p.y, 2) + Math.pow(z1 - p.z, 2));
        double d2 = Math.sqrt(Math.pow(x2 - p.x, 2) + Math.pow(y2 - p.y, 2) + Math.pow(z2 - p.z, 2));
        double d3 = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) + Math.pow(z1 - z2, 2));
        if ((d1 + d2 - d3) < 1E-10) {
            return true;
        }

        return false;
    }


    public IPathResult getPath(Tri startTri, WingedEdge startEdge, Vertex startVert, Point3d start, IPathGoal goal, double predDist, double magLimit, Predicate<PathChange> mesh_valid_check) {
        // Edges are shortened by predDist before the goal is projected. The projected TriPoint
        // supplies the end point and its triangle id.
        Pair<GoalDest, TriPoint> dest = goal.project(mesh.getShortenedEdges(predDist), start);
        List<TriPoint> trav = findPath(start, startTri.id, dest.v2.p, dest.v2.tri.id);
        
        if (trav == null)
            return new PathFailure(1);
        
        return new PathSuccess(trav, dest.v1);
        
    }
    
    /**
     * True when the two edges share any endpoint id; an edge compared with itself also gives true.
     */
    public static boolean edgesGoThroughtVertex(WingedEdge s_edge, WingedEdge e_edge) {
        return (s_edge.v1().id == e_edge.v1().id || 
                s_edge.v1().id == e_edge.v2().id ||
                s_edge.v2().id == e_edge.v1().id ||
                s_edge.v2().id == e_edge.v2().id); 
    }
    
    /**
     * Breadth-first search across edge-adjacent triangles, so the chain has the fewest triangle
     * steps.
     */
    private ArrayList<Tri> getTriPath(Tri startTri, Tri endTri) {
        ArrayList<Tri> traversalPath = new ArrayList<Tri>();
        
        LinkedList<Tri> queue = new LinkedList<>();
        HashSet<Tri> visited = new HashSet<>();
        HashMap<Tri, Tri> parentMap = new HashMap<>();
        
        queue.add(startTri);
        visited.add(startTri);
        boolean foundEndTri = false;
        
        while (!queue.isEmpty() && !foundEndTri) {
            Tri currentNode = queue.poll();
            Tri nextNode = currentNode;
            WingedEdgeUse[] eus = nextNode.eu;
            for (WingedEdgeUse eu : eus) {
                if (foundEndTri) break;
                WingedEdge we = eu.wedge;
                Tri[] children = we.getAdjTris();
                for (Tri child : children) {
                    
                    if (child == null)
                        continue;
                    
                    // The end triangle is tested before the visited check, so its parent is
                    // recorded the first time it appears as a neighbour, and both loops stop.
                    if (child.id == endTri.id) {
                        foundEndTri = true;
                        parentMap.put(endTri, currentNode);
                        break;
                    }
                    
                    // Check if node is visited already or node is parent node of current node
                    if (child.id != nextNode.id && !visited.contains(child)) {
                        queue.add(child);
                        visited.add(child);
                        parentMap.put(child, currentNode);
                    }
                }
            }
        }

        // retrace and go from src to dest
        Tri currNode = endTri;
        traversalPath.add(0, endTri);
        boolean gotStartTriBack = false;
        // Parents are prepended until startTri is reached, so A->B->C comes back as [A, B, C]. If
        // endTri was never reached, it has no parent and the list holds only endTri.
        while (!gotStartTriBack) {
            currNode = parentMap.get(currNode);
            if (currNode == null)
                break;
            traversalPath.add(0, currNode);
            if (currNode.id == startTri.id) {
                gotStartTriBack = true;
                break;
            }
        }

        return traversalPath;
    }
    
}
