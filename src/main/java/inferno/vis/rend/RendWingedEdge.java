/*
 * Draws one mesh edge as an OpenGL line, choosing width and color by whether it is a boundary, a
 * door or an interior edge, and drawing nothing if no adjacent triangle's node is visible. For
 * non-boundary edges, when an agent is selected, it overlays the parts of the edge that the agent
 * can cross (blue) and the parts trimmed away for the agent's radius (red). The view's filter
 * classes switch outlines and overlays off. RenderUtil supplies the visibility test and any
 * animation matrix. Line attributes are pushed before drawing and popped at the end.
 */
package inferno.vis.rend;

import inferno.data2.SplitEdge;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;
import java.util.function.BiConsumer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class RendWingedEdge implements IRenderer<WingedEdge>
{
  /**
   * TODO make these customisable
   */
  private static final Color3f bColorRoom, bColorStair;
  /**
   * Colour for interior (non-boundary, non-door) edges.
   */
  private static final Color3f iColor;
  /**
   * Door colours; a closed door is tested first, so a closed exit shows the closed colour.
   */
  private static final Color3f colorOpenDoor, colorClosedDoor, colorExit;
  private static final Color3f trimmedColor;
  private static final Color3f traversableColor;
  /**
   * Width for boundary edges, also used for overlay lines and overlay points.
   */
  private static final float bwidth;
  private static final float iwidth;
  
  /**
   * Reused direct buffer of 16 doubles for the animation matrix, so no buffer is allocated per
   * draw; each refill overwrites it from index 0.
   */
  private final DoubleBuffer d_matrixBuffer;
  
  static
  {
    bColorRoom = new Color3f(0.8f, 0.6f, 0.0f);
    bColorStair = new Color3f(0.8f, 0.6f, 0.0f);
    iColor = new Color3f(0.7f, 0.7f, 0.7f);
    colorOpenDoor = new Color3f(0.9f, 0.7f, 0.0f);
    colorClosedDoor = new Color3f(1.0f, 0.0f, 0.0f);
    colorExit = new Color3f(0.2f, 1.0f, 0.2f);
    
    trimmedColor = new Color3f(1.0f, 0.0f, 0.0f);
    traversableColor = new Color3f(0.0f, 0.2f, 1.0f);
    
    bwidth = 4;
    iwidth = 1;
  }

  public RendWingedEdge()
  {
    this.d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);
  }
  
  /**
   * Linear scan that returns the first selected active agent, or null when none is selected.
   */
  private static OccAgent getSelectedAgent(KB kb)
  {
    OccAgent selectedAgent = null;
    for (OccAgent oa: kb.getActiveAgents())
    {
      if (oa.isSelected())
      {
        selectedAgent = oa;
        break;
      }
    }
    return selectedAgent;
  }

  @Override
  public void renderOpaque(GLView view, KB kb, WingedEdge e)
  {
    // TODO in theory only most front-facing triangle matters in visibility?
    if (!RenderUtil.isComponentVisible(view, kb, e.getAdjTris()))
    {
      return;
    }

    float lineWidth;
    Color3f color;
    // Boundary is tested before door, so an edge that is both gets the boundary style; either side
    // may be null.
    if (e.isBoundary()) {
      lineWidth = bwidth;
      //TODO allow props
      if ((e.t1 != null && e.t1.terrain.isStair()) || 
          (e.t2 != null && e.t2.terrain.isStair()))
      {
          color = bColorStair; 
      }
      else
      {
          color = bColorRoom;
      }
    } else if (e.isDoor()) {
      lineWidth = 2.0f;
      if (e.data.node.isPhysicallyClosed()) {
        color = colorClosedDoor;
      } else if(e.isExit()) {
        color = colorExit;
      } else {
        color = colorOpenDoor;
      }
    } else {
      // Only interior edges obey the outline filter, and the return comes before any GL state is
      // pushed, so nothing needs popping.
      if(view.getFilters().isFilteringAllOf(RendWingedEdge$TRI_OUTLINE_FILTER.class)) {
        return;
      }
      lineWidth = iwidth;
      color = iColor;
    }
    
    GL11.glPushAttrib(GL11.GL_LINE_BIT);
    GL11.glLineWidth(lineWidth * 1);
    GL11.glColor3d(color.x, color.y, color.z);
    
    // Non-null only when every adjacent triangle shares one node that is animating; the matching
    // pop is after all drawing.
    Matrix4d animMat = RenderUtil.getAnimXform(view, kb, e.getAdjTris());
    if(animMat != null) {
      GL11.glPushMatrix();
      GL11.glMultMatrix(RenderUtil.toGLTransform(animMat, d_matrixBuffer));
    }
    
    GL11.glBegin(GL11.GL_LINES);
    {
      GL11.glVertex3d(e.base.n1.p.x, e.base.n1.p.y, e.base.n1.p.z);
      GL11.glVertex3d(e.base.n2.p.x, e.base.n2.p.y, e.base.n2.p.z);
    }
    GL11.glEnd();
    
    //render stuff about shortened edges
    final boolean renderTraversable = !view.getFilters().isFilteringAllOf(RendWingedEdge$TRAVERSABLE_EDGE_FILTER.class);
    final boolean renderTrimmed = !view.getFilters().isFilteringAllOf(RendWingedEdge$TRIMMED_EDGE_FILTER.class);
    // Boundary edges never get overlays, and nothing is drawn when both overlays are filtered out.
    if(e.isBoundary() || (!renderTraversable && !renderTrimmed)) {
      //do nothing
    }
    else
    {
      OccAgent sa = getSelectedAgent(kb);
      if(sa != null)
      {
        // Trimmed-edge data for the agent's radius is indexed by edge id; a null entry means the
        // whole edge is crossable.
        SplitEdge dse = kb.getMesh().getShortenedEdges(sa.getGeometryRadius())[e.id];
        
        // Must run between glBegin(GL_LINES) and glEnd. If the endpoints agree within 1e-5 per
        // coordinate, it ends the line batch, draws a point at the midpoint so the zero-length
        // piece stays visible, then reopens GL_LINES.
        BiConsumer<Point3d, Point3d> pointConsumer = (p,q) ->
        {
          GL11.glVertex3d(p.x, p.y, p.z);
          GL11.glVertex3d(q.x, q.y, q.z);
          if(p.epsilonEquals(q, 0.00001))
          {
            GL11.glEnd();
            //render a point
            GL11.glBegin(GL11.GL_POINTS);
            Point3d m = Util3D.getMidPoint(p, q);
            GL11.glVertex3d(m.x, m.y, m.z);
            GL11.glEnd();
            GL11.glBegin(GL11.GL_LINES);
          }
        };
        // Maps two edge parameters in 0..1 to points on the edge and draws the piece between them.
        RendWingedEdge$BiDoubleConsumer splitConsumer = (s,t) -> pointConsumer.accept(dse.get(s), dse.get(t));
       
        //edge is definitely traversable if dse == null
        if(renderTraversable && (dse == null || dse.isTravellable()))
        {
          GL11.glLineWidth(bwidth);
          GL11.glPointSize(bwidth);
          GL11.glColor3d(traversableColor.x, traversableColor.y, traversableColor.z);
          GL11.glBegin(GL11.GL_LINES);
          if(dse == null)
          {
            pointConsumer.accept(e.p1(), e.p2());
          }
          else
          {
            // splits holds start/end pairs of crossable intervals, read two at a time.
            for(int i=0; i<dse.splits.length; i+=2)
            {
              splitConsumer.accept(dse.splits[i], dse.splits[i+1]); 
            }  
          }
          GL11.glEnd();
        }
        
        if(renderTrimmed && dse != null)
        {
          //only render blocked regions
          GL11.glLineWidth(bwidth);
          GL11.glPointSize(bwidth);
          GL11.glColor3d(trimmedColor.x, trimmedColor.y, trimmedColor.z);
          GL11.glBegin(GL11.GL_LINES);
          {
            // Draws the gaps between crossable intervals: for splits {0.2,0.5,0.7,0.9} it draws
            // 0–0.2, 0.5–0.7 and 0.9–1.0, while {0.0,1.0} draws nothing. The comparisons are
            // exact, so any nonzero gap is drawn.
            double last = 0;
            for(int i=0; i<dse.splits.length; i+=2)
            {
              double start = dse.splits[i];
              if(last != start)
              {
                splitConsumer.accept(last, start);
              }
              last = dse.splits[i+1];
            }

            if(last != 1.0)
            {
              splitConsumer.accept(last, 1.0);
            }
          }
          GL11.glEnd();
        } 
      }
    }
    
    if(animMat != null) {
      GL11.glPopMatrix();
    }
    
    GL11.glPopAttrib();
  }

  /**
   * Edges draw nothing in the translucent pass.
   */
  @Override
  public void renderTranslucent(GLView view, KB kb, WingedEdge e)
  {
    //nope nothing
  }
  
  /**
   * Box spans the two base endpoints only and ignores any animation transform.
   */
  @Override
  public AABox getBounds(WingedEdge e)
  {
    AABox bb = new AABox();
    bb.add(new Point3d[]{e.base.n1.p, e.base.n2.p});
    
    return bb;
  }
}
