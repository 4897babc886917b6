/*
 * Draws a simulated occupant agent in an OpenGL view, handing all drawing and the bounds query to
 * RendAgentVehicle whenever the agent has a vehicle. The opaque pass draws debug geometry for a
 * selected agent (path points, seek curve and goal, navmesh direction fan, an optional A* search
 * trace) plus lines to fellow group members. The translucent pass draws the body disk, outline,
 * social distance disk and whisker lines. Both passes stop early when the props are null or the
 * occupant filter is off, and each filter class serves only as a key for view.testFilter.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.DirData;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.StringPull;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.RegroupPlanner;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendOccAgent implements IRenderer<OccAgent> {

    /**
     * Cached display list ids for this renderer instance; -1 means the list has not been compiled
     * yet.
     */
    private int d_outlineId = -1;
    private int d_diskId = -1;

    /**
     * Compiles once a unit circle of 36 segments plus a radius line along +x, so after the caller
     * rotates and scales it the line shows the facing direction at the agent's radius.
     */
    private int getOutline() {
        if (d_outlineId == -1) {
            d_outlineId = GL11.glGenLists(1);
            GL11.glNewList(d_outlineId, GL11.GL_COMPILE);

            RenderUtil.renderCircle(1, 3 * 12);

            // draw a line to show the orientation
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex3d(0, 0, 0);
            GL11.glVertex3d(1, 0, 0);
            GL11.glEnd();

            GL11.glEndList();
        }
        return d_outlineId;
    }

    /**
     * Same lazy compile for a filled unit disk, which callers scale to the radius they need.
     */
    private int getDisk() {
        if (d_diskId == -1) {
            d_diskId = GL11.glGenLists(1);
            GL11.glNewList(d_diskId, GL11.GL_COMPILE);

            RenderUtil.renderDisk(1);

            GL11.glEndList();
        }
        return d_diskId;
    }

    static private int s_bangList = -1;
    /**
     * Shared by every instance; unlike the instance lists it is rebuilt whenever glIsList says the
     * cached id is no longer a list.
     */
    static private int getBangList() {
        if (s_bangList == -1 || !GL11.glIsList(s_bangList)) {
            s_bangList = GL11.glGenLists(1);
            GL11.glNewList(s_bangList, GL11.GL_COMPILE);

            Color3f color = new Color3f(1, 0.8f, 0.8f);
            GL11.glColor3f(color.x, color.y, color.z);

            RenderUtil.renderDisc2(0.5, 1.0, 36);

            GL11.glEndList();
        }
        return s_bangList;
    }

    @Override
    public void renderOpaque(GLView view, KB kb, OccAgent agent) throws Exception {
        // Vehicle-bound agents are drawn entirely by the vehicle renderer, so none of the occupant
        // layers below apply to them.
        if (agent.hasVehicle()) {
            RendAgentVehicle.renderOpaque(view, kb, agent.getVehicle());
            return;
        }

        // Later steps read debug values through the props object, so a null props ends the pass.
        if (kb.getProps().isNull()) {
            return;
        }

        if (!view.testFilter(RendOccAgent$OCC_FILTER.class)) {
            return;
        }

        double zOffset = 0.05d;
        double d_radius = agent.getOccupantRadius();

        // Path, debug values and group are read while holding the occupant's monitor, so they are
        // serialized with any other code that synchronizes on the same occupant.
        synchronized (agent.getOcc()) {
            if (agent.isSelected()) {
                renderPathGenDebug(view, kb, agent);

                // line segments:
                GL11.glColor3d(0.9d, 0.2d, 0.2d);
                // The pt_seek debug point decides where path drawing starts and where the goal
                // circle is placed.
                Point3d dbgPt = kb.getProps().getDbgP3D(agent.getOcc(), "pt_seek");

                PathFollow pf = agent.getPathFollow();
                if (pf != null && pf.getPath() != null) {
                    // numPts counts only the planned points; with the full path filter on,
                    // fullPathSize comes from getNumPoints(true) and the extra points get a second
                    // color.
                    int numPts = pf.getPath().getNumPoints(false);
                    int fullPathSize = numPts;
                    if (view.testFilter(RendOccAgent$FULL_PATH_FILTER.class)) {
                        fullPathSize = pf.getPath().getNumPoints(true);
                    }
                    IPathSeek[] fullPath = new IPathSeek[fullPathSize];
                    for (int ii = 0; ii < fullPathSize; ii++) {
                        fullPath[ii] = pf.getPath().pointAt(ii);
                    }

                    // start rendering where this agent last was, not at seg beginning
                    int startIx = -1;
                    // Finds the first point whose seek position equals pt_seek; with no match
                    // startIx stays -1 and no path is drawn, while a null pt_seek falls back to
                    // the first point.
                    for (int ii = 0; ii < fullPath.length; ii++) {
                        if (fullPath[ii].getSeekPt().p.equals(dbgPt)) {
                            startIx = ii;
                            break;
                        }
                    }
                    if (dbgPt == null) {
                        startIx = 0;
                    }

                    if (startIx != -1 && fullPath.length > 0) {
                        GL11.glColor3d(0.9d, 0.2d, 0.2d);
                        point(fullPath[startIx].getSeekPt().p);
                        // points beyond the planned segments are drawn in a different color
                        for (int ii = startIx; ii < fullPathSize - 1; ii++) {
                            RenderUtil.lineTo(fullPath[ii].getSeekPt().p, fullPath[ii + 1].getSeekPt().p);
                            // Switches to magenta once the first point past the planned count is
                            // reached: with numPts 3 and six points, segment 2 to 3 is still red
                            // but point 3 and every later segment are magenta.
                            if (ii + 1 == numPts) {
                                GL11.glColor3d(0.9d, 0.2d, 0.9d);
                            }
                            point(fullPath[ii + 1].getSeekPt().p);
                        }
                    }
                }

                if (dbgPt != null) {
                    GL11.glColor3d(0.2d, 0.8d, 0.2d);
                    // curve
                    GL11.glPushAttrib(GL11.GL_LINE_BIT);

                    GL11.glLineWidth(3.0f);

                    // A straight seek curve is drawn as one line; any other curve is sampled at
                    // parameters 0, 1/15, up to 1, giving 15 chords.
                    IParametric3D seekCurve = agent.getSeekCurve();
                    if (seekCurve instanceof LineSeg3D) {
                        LineSeg3D ls = (LineSeg3D) seekCurve;
                        RenderUtil.lineTo(ls.p1, ls.p2);
                    } else {
                        int numSegs = 15;
                        for (int ss = 0; ss < numSegs; ss++) {
                            Point3d start = seekCurve.get(ss / (double) numSegs);
                            Vector3d dir = Util3D.vector(start, seekCurve.get((ss + 1) / (double) numSegs));
                            RenderUtil.lineSeg(start, dir);
                        }
                    }
                    // goal
                    GL11.glPushMatrix();
                    // The goal circle is lifted by zOffset and has one fifth of the occupant
                    // radius, e.g. 0.05 for a radius of 0.25.
                    GL11.glTranslated(dbgPt.x, dbgPt.y, dbgPt.z + zOffset);
                    RenderUtil.renderCircle(d_radius * 0.2, 16);
                    GL11.glPopMatrix();

                    // Restores the line width saved before the curve was widened to 3.
                    GL11.glPopAttrib();
                }

                {
                    // NAVMESH_DIR
                    Serializable dbgDir = kb.getProps().getDbgObj(agent.getOcc(), "NAVMESH_DIR");
                    if (dbgDir != null) {
                        GL11.glLineWidth(3f);
                        NavigateMeshData dirData = (NavigateMeshData) dbgDir;
                        // The best direction is drawn thick only when its index is below the list
                        // size and its direction is non-null; the whole fan then follows thin and
                        // blue.
                        int bestIx = dirData.getBestDirIndex();
                        if (dirData.getData().size() > bestIx && dirData.getData().get(bestIx).dir != null) {
                            RenderUtil.lineSeg(new Point3d(agent.getOcc().getDisplayLoc()), dirData.getData().get(bestIx).dir);
                        }

                        // full fan 
                        GL11.glLineWidth(1f);
                        GL11.glColor3d(0, 0, 1);
                        for (DirData dd : dirData.getData()) {
                            if (dd.dir != null) {
                                RenderUtil.lineSeg(new Point3d(agent.getOcc().getDisplayLoc()), dd.dir);
                            }
                        }
                    }
                }
            }

            // occupant groups
            if (view.testFilter(RendOccAgent$OCC_GROUPS_FILTER.class)) {
                // A selected agent draws its group lines red and 3 wide, others orange; lines
                // toward selected members are skipped, so the selected agent's own red lines are
                // not overdrawn in orange by other members.
                if (agent.getOcc().occupantGroup != null) {
                    Set<OccAgent> members = agent.getOcc().occupantGroup.getMembers();
                    Point3d fromPos = new Point3d(agent.getOcc().getDisplayLoc());
                    if (agent.isSelected()) {
                        GL11.glColor3d(1, 0, 0);
                        GL11.glLineWidth(3);
                    } else {
                        GL11.glColor3d(1, 0.65, 0);
                    }
                    for (OccAgent otherAgent : members) {
                        if (otherAgent != agent && !otherAgent.isSelected()) {
                            Point3d toPos = new Point3d(otherAgent.getOcc().getDisplayLoc());
                            RenderUtil.lineTo(fromPos, toPos);
                        }
                    }

                    // Resets the width that the selected branch may have raised to 3.
                    GL11.glLineWidth(1);
                }
            }
        }
    }

	/**
	 * Draws, for the A* node chosen by the view's path debug index, the mesh edges crossed on the
	 * parent chain in black, then that node's path points as blue dots joined by lines. Nothing is
	 * drawn when the filter is off, no PATH_DEBUG info exists, or the index is past the opened
	 * node list.
	 */
	private void renderPathGenDebug(GLView view, KB kb, OccAgent agent) {
		if (!view.testFilter(RendOccAgent$PATH_GEN_INFO.class)) return;

		AStar.DebugInfo ai = (AStar.DebugInfo) kb.getDbgProps(agent).get(PathFollow.PATH_DEBUG);
		if (ai == null) return;

		int nodeIx = view.getPathDebug().nodeIx;
		if (nodeIx >= ai.openedNodes.size()) return;

		AStar.MTSearchNode node = ai.openedNodes.get(nodeIx);

		// Only the current color is pushed, so the line width 2 and point size 5 set here stay in
		// effect after the method returns.
		GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
		GL11.glColor3d(0, 0, 0);
		GL11.glLineWidth(2);
		// edges crossed on the way to this node
		for (AStar.MTSearchNode temp = node; temp != null; temp = temp.parent) {
			WingedEdge we = temp.edge;
			if (we != null) {
	            RenderUtil.lineTo(we.p1(), we.p2());
			}
		}

		List<TriPoint> pathPoints = getPathPoints(kb, agent, node, ai);    
	    // path line
	    GL11.glPointSize(5);
	    GL11.glColor3d(0.1, 0.1, 1);
	    GL11.glBegin(GL11.GL_POINTS);
	    for (TriPoint tp : pathPoints) {
	    	vertex3d(tp.p);
	    }
	    GL11.glEnd();
	    // n points give n-1 joining lines; an empty list draws none.
	    if (!pathPoints.isEmpty()) {
	    	TriPoint lastPt = pathPoints.get(0);
	    	for (int ii = 1; ii < pathPoints.size(); ii++) {
	    		TriPoint tp = pathPoints.get(ii);
	            RenderUtil.lineTo(lastPt.p, tp.p);
	            lastPt = tp;
	    	}
	    }
		GL11.glPopAttrib();
	}


	/**
	 * Collects the TriEdges from the root to node in root-first order, then string-pulls from the
	 * root node's destination point toward the search goal using the agent's geometry radius.
	 * startNode ends as the last node walked, the root; a null node yields an empty list.
	 */
	private static List<TriPoint> getStringPullPoints(KB kb, OccAgent agent, AStar.MTSearchNode node, AStar.DebugInfo ai) {		
		Deque<TriEdge> path = new ArrayDeque<TriEdge>();
		AStar.MTSearchNode startNode = null;
		while (node != null) {
			startNode = node;
			if (node.edge != null) {
				path.addFirst(new TriEdge(node.dstTri, node.edge));
			}
			node = node.parent;
		}
	    
		if (startNode == null) return Collections.emptyList();
		
		return StringPull.stringPullFixedStartPoint(kb.getMesh(), 
				new ArrayList<TriEdge>(path),
				null, 
				new TriPoint(startNode.dstTri, startNode.destpt),
				ai.goal, 
				agent.getGeometryRadius());		
	}	
	/**
	 * Walks parent links and prepends each destination point, so the list runs from the root side
	 * to node; the root, which has no edge, adds nothing. A chain root, A, B yields [A, B].
	 */
	private static List<TriPoint> getPathPoints(KB kb, OccAgent agent, AStar.MTSearchNode node, AStar.DebugInfo ai) {		
		Deque<TriPoint> path = new ArrayDeque<TriPoint>();
		while (node != null) {
			if (node.edge != null) {
				path.addFirst(new TriPoint(node.dstTri, node.destpt));
			}
			node = node.parent;
		}
	    return new ArrayList<TriPoint>(path);		
	}

    @Override
    public void renderTranslucent(GLView view, KB kb, OccAgent agent) {
        if (agent.hasVehicle()) {
            RendAgentVehicle.renderTranslucent(view, kb, agent.getVehicle());
            return;
        }
    	
        if (kb.getProps().isNull()) {
            return;
        }

        if (!view.testFilter(RendOccAgent$OCC_FILTER.class)) {
            return;
        }
    	
        Point3d p = agent.getOcc().getDisplayLoc();
        double zOffset = 0.05d;

        
        // Starts from the occupant's own color; the branches below override it in the order
        // priority, group, counterflow, selection, and only the first enabled branch applies.
        Color disk = RenderUtil.toColor(agent.getOcc().visColor);
        Color outline = new Color(0.0f, 0, 0.53f);

        GL11.glPushMatrix();

        // move to the display location
        // rotate for the facing direction
        // scale to actual size (radius)
        {
            // Angle of the facing direction from +x, measured about +z in radians and turned into
            // degrees for glRotatef; facing along +y gives pi/2, so 90 degrees.
            double thetaRad = Util3D.angle0To2PI(new Vector3d(1, 0, 0), agent.getDirFacing(), new Vector3d(0, 0, 1));
            GL11.glLoadIdentity();
            GL11.glTranslated(p.x, p.y, p.z + zOffset);
            GL11.glRotatef((float) (thetaRad * 180 / Math.PI), 0, 0, 1);

            // The social distance disk is drawn before any scaling, so its radius is in world
            // units; a NaN distance skips it.
            if (!Float.isNaN(agent.getSocialDistance()) &&
               (view.testFilter(RendOccAgent$SOCIAL_DIST_FILTER.class) || (view.testFilter(RendOccAgent$SEL_SOCIAL_DIST_FILTER.class) && agent.isSelected()))) {
                GL11.glColor4f(1.0f, 0.5f, 0.5f, 0.5f);
                RenderUtil.renderDisk(agent.getSocialDistance());
            }
           
            if (view.testFilter(RendOccAgent$COLOR_PRIORITY_FILTER.class)) {
            	// Bands of 0.5 pick the color: 0.7 gives green, 1.2 yellow, while 2.7 or any
            	// negative value gives black.
            	double priority = agent.getPriority(kb);
            	if (priority >= 0 && priority < 0.5) {
            		disk = Color.BLUE;
            	} else if (priority >= 0.5 && priority < 1) {
            		disk = Color.GREEN;
            	} else if (priority >= 1 && priority < 1.5){
            		disk = Color.YELLOW;
            	} else if (priority >= 1.5 && priority < 2){
            		disk = Color.ORANGE;
            	} else if (priority >= 2 && priority < 2.5){
            		disk = Color.RED;
            	} else {
            		disk = Color.BLACK;
            	}
           }
            else if (view.testFilter(RendOccAgent$OCC_GROUPS_FILTER.class) && agent.getOcc().occupantGroup != null) {
            		PathFollow pf = agent.getPathFollow();
            		if (pf != null) {
            			IPathPlanner plnr = pf.getPathPlanner();
            			if (plnr instanceof RegroupPlanner) {
	            			OccAgent tempLeader = ((RegroupPlanner)plnr).getTempLeader();
	            			if (tempLeader != null && tempLeader == agent) {
	            				disk = Color.GREEN;
	            			} else {
	            				RegroupPlanner.State state = ((RegroupPlanner)plnr).getState();
	            				if (state != null && state.equals(RegroupPlanner.State.DISCONNECTED_LEADER_SIDE)) {
	            					disk = Color.ORANGE;
	            				} else if (state != null && state.equals(RegroupPlanner.State.DISCONNECTED_NON_LEADER_SIDE)) {
	            					disk = Color.RED;
	            				} else if (state != null && state.equals(RegroupPlanner.State.CONNECTED)) {
	            					disk = Color.BLUE;
	            				}
	            			}
            			}
            		}
           }        
            else if (view.testFilter(RendOccAgent$COUNTERFLOW_FILTER.class)) {
            	// COUNTERFLOWING value 1 gives orange, 2 red, any other value green; a missing
            	// value keeps the earlier color.
            	Integer i = kb.getProps().getDbgInt(agent.getOcc(), "COUNTERFLOWING");
            	if (i != null) {
            		if (i == 1) {
                		disk = Color.ORANGE;
            		} else if (i == 2) {
            			disk = Color.RED;
            		} else {
            			disk = Color.GREEN;
            		}
            	}
            }
            else if (agent.isSelected()) {
                disk = Color.yellow; 
            }
            
            double collisionRadius = agent.getOccupantRadius() * agent.getCollisionFactor();

            // The geometry radius circle is drawn unscaled and only when it differs from the
            // occupant radius.
            if (agent.getOccupantRadius() != agent.getGeometryRadius()) {
                GL11.glColor3ub((byte) 0, (byte) 0, (byte) 255);
                RenderUtil.renderCircle(agent.getGeometryRadius(), 10);
            }

            // From here the unit display lists come out at the occupant radius.
            GL11.glScaled(agent.getOccupantRadius(), agent.getOccupantRadius(), agent.getOccupantRadius());

            GL11.glColor3ub((byte) outline.getRed(), (byte) outline.getGreen(), (byte) outline.getBlue());
            GL11.glCallList(getOutline());

            // The collision highlight needs geom_collide both defined and true.
            if (kb.getProps().isDbgDefined(agent.getOcc(), "geom_collide") &&
                    kb.getProps().getDbgBool(agent.getOcc(), "geom_collide") ) {
                GL11.glColor4d(1.0, 0.3, 0.3, 0.5);
                GL11.glCallList(getDisk());
            }

            // The factor equals the collision factor and multiplies the earlier scale: radius 0.25
            // with factor 0.8 gives collisionRadius 0.2 and scale 0.8, so the disk ends at 0.2. A
            // zero occupant radius makes this 0/0, which is NaN.
            double collisionfactorScale =  collisionRadius / agent.getOccupantRadius();
            GL11.glScaled(collisionfactorScale, collisionfactorScale, collisionfactorScale);

            // Alpha 128 draws the body disk half transparent.
            RenderUtil.glColor4(disk.getRed(), disk.getGreen(), disk.getBlue(), 128);
            GL11.glCallList(getDisk());

            GL11.glColor3ub((byte) outline.getRed(), (byte) outline.getGreen(), (byte) outline.getBlue());
            // The outline is drawn a second time at the collision scale, so both radii show.
            GL11.glCallList(getOutline());

            GL11.glPopMatrix();
        }

        // exclusively lock Occ for remaining rendering
        synchronized (agent.getOcc()) {
            // render whiskers
            {
                Occupant occ = agent.getOcc();        
                // Whiskers are drawn only when the origin point is set, and all four points are
                // then cleared, so each set appears once until it is set again.
                if (kb.getProps().getDbgP3D(occ, "ptWiskOrigin") != null) {
                    GL11.glColor4d(1, 1, 1, 0.5);
                    RenderUtil.lineTo(
                            kb.getProps().getDbgP3D(occ, "ptWiskOrigin"),
                            kb.getProps().getDbgP3D(occ, "ptWiskLeft"));
                    RenderUtil.lineTo(
                            kb.getProps().getDbgP3D(occ, "ptWiskLeft"),
                            kb.getProps().getDbgP3D(occ, "ptWiskAhead"));


                    GL11.glColor4d(1, 1, 1, 0.5);
                    RenderUtil.lineTo(
                            kb.getProps().getDbgP3D(occ, "ptWiskOrigin"),
                            kb.getProps().getDbgP3D(occ, "ptWiskRight"));
                    RenderUtil.lineTo(
                            kb.getProps().getDbgP3D(occ, "ptWiskRight"),
                            kb.getProps().getDbgP3D(occ, "ptWiskAhead"));

                    kb.getProps().setDbg(occ, "ptWiskOrigin", null);
                    kb.getProps().setDbg(occ, "ptWiskAhead", null);
                    kb.getProps().setDbg(occ, "ptWiskLeft", null);
                    kb.getProps().setDbg(occ, "ptWiskRight", null);
                }
            }
        }
    }


    @SuppressWarnings("unused")
    private void rendTouchingTris(OccAgent agent) {
        // mark tris
        synchronized (agent.getOcc()) {
            // Reads debug triangles under touchingtris0, touchingtris1 and so on, stopping at the
            // first missing index, and draws them 0.1 above the mesh.
            for (int ii = 0;; ii++) {
                Tri t = (Tri) agent.getOcc().dbgProps.get("touchingtris" + ii);
                
                if (t == null)
                    break;
 
                triangle(t, 0.1d, 1.0f, 0.0f, 0.0f);
            }
        }
    }

    /**
     * Flat triangle with a +z normal, each vertex raised by zOffset.
     */
    private void triangle(Tri tri, double zOffset, float r, float g, float b) {
        Point3d p0 = tri.v[0].p;
        Point3d p1 = tri.v[1].p;
        Point3d p2 = tri.v[2].p;

        GL11.glNormal3f(0, 0, 1);
        GL11.glColor3f(r, b, g);

        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex3d(p0.x, p0.y, p0.z + zOffset);
        GL11.glVertex3d(p1.x, p1.y, p1.z + zOffset);
        GL11.glVertex3d(p2.x, p2.y, p2.z + zOffset);
        GL11.glEnd();
    }

    /**
     * Raises the point 0.01 so it sits just above the surface.
     */
    static void point(Point3d p) {
        GL11.glBegin(GL11.GL_POINTS);
        GL11.glVertex3d(p.x, p.y, p.z + 0.01d);
        GL11.glEnd();
    }

    @Override
    public AABox getBounds(OccAgent agent) {
        if (agent.hasVehicle()) {
            return RendAgentVehicle.getBounds(agent.getVehicle());
        }
    	
        // Bounds are taken at the display location, the same spot the translucent pass draws at.
        Point3d loc = agent.getOcc().getDisplayLoc();
        return agent.getOcc().getBoundingBox(loc, false);
    }
}
