/*
 * Static helpers for fixed-function OpenGL drawing. One group turns vecmath matrices into
 * column-major double buffers. Another decides whether mesh nodes are visible or animating from
 * the view's animation filter and its elevator nodes. The rest emit immediate-mode primitives and
 * colours. Every drawing helper opens and closes its own glBegin/glEnd, so none may be called
 * inside another primitive.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;
import inferno.vis.GLView$ANIMATION_FILTER;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.LineSeg3D;

public class RenderUtil
{
  /**
   * Buffers are direct and in native byte order, as LWJGL's GL calls read them.
   */
  public static DoubleBuffer toGLTransform(Matrix4d mat)
  {
    //128 bytes hold 4*4 doubles
    DoubleBuffer buffer = ByteBuffer.allocateDirect(64*2).order(ByteOrder.nativeOrder()).asDoubleBuffer();
    toGLTransform(mat, buffer);
    return buffer;
  }
  
  /**
   * Writes the columns in order, giving OpenGL's column-major layout, so a translation in column 3
   * lands at indices 12–14. Writing starts at the buffer's current position, and the buffer is
   * then rewound to 0.
   */
  public static DoubleBuffer toGLTransform(Matrix4d mat, DoubleBuffer buffer)
  {
    double[] column = new double[4];
    for (int i = 0; i < 4; i++) {
      mat.getColumn(i, column);
      buffer.put(column);
    }
    buffer.position(0);
    return buffer;
  }
  
  /**
   * A node is hidden only when the animation filter is off, the node has a negative animation id
   * and the node is among the view's elevator nodes.
   */
  public static boolean isVisible(GLView view, KB kb, ANode node)
  {
    return view.getFilters().isFilteringAllOf(GLView$ANIMATION_FILTER.class) || node.getAnimationId() >= 0
        || !view.getElevatorNodes(kb.getElevatorModel()).contains(node);
  }

  public static boolean isAnimating(GLView view, KB kb, ANode node)
  {
    return (!view.getFilters().isFilteringAllOf(GLView$ANIMATION_FILTER.class) && node.getAnimationId() >= 0);
  }
  
  /**
   * True if any triangle's node is visible; an empty array gives false.
   */
  public static boolean isComponentVisible(GLView view, KB kb, Tri... tris)
  {
    for (Tri t : tris) {
      if(RenderUtil.isVisible(view, kb, t.node)) return true;
    }
    
    return false;
  }
  
  /**
   * Returns null for no triangles, for triangles on different nodes (compared by reference), or
   * when the shared node is not animating.
   */
  public static Matrix4d getAnimXform(GLView view, KB kb, Tri... tris)
  {
    if(tris.length == 0) return null;
    
    ANode node = tris[0].node;
    for(int i=1; i<tris.length; i++)
    {
      if(tris[i].node != node) return null;
    }
    
    return isAnimating(view, kb, node) ? node.getAnimXform() : null;
  }

  /**
   * Ring drawn as a strip of inner/outer vertex pairs every 10 degrees, with a closing pair at 360
   * that repeats the one at 0.
   */
  public static void renderDisc2(double innerRadius, double outerRadius, int discPower)
  {
    GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
    double rad = Math.PI / 180;
    GL11.glVertex2d(0, 0);
    for (int i = 0; i < 360; i += 10)
    {
      GL11.glVertex2d(innerRadius * Math.cos(rad * i), innerRadius * Math.sin(rad * i));
      GL11.glVertex2d(outerRadius * Math.cos(rad * i), outerRadius * Math.sin(rad * i));
    }
    GL11.glVertex2d(innerRadius * Math.cos(rad * 360), innerRadius * Math.sin(rad * 360));
    GL11.glVertex2d(outerRadius * Math.cos(rad * 360), outerRadius * Math.sin(rad * 360));
    GL11.glEnd();
  }
  
  /**
   * Fan of the centre and 37 rim vertices in the xy plane; the last rim vertex repeats the first
   * to close the disk.
   */
  public static void renderDisk(double dist)
  {
    GL11.glBegin(GL11.GL_TRIANGLE_FAN);
    double rad = Math.PI / 180;
    GL11.glVertex2d(0, 0);
    for (int i = 0; i < 360; i += 10)
    {
      GL11.glVertex2d(dist*Math.cos(rad*i), dist*Math.sin(rad*i));
    }
    GL11.glVertex2d(dist*Math.cos(rad*360), dist*Math.sin(rad*360));
    GL11.glEnd();
  }
  
  /**
   * The line loop closes itself, so only the 36 vertices from 0 to 350 degrees are sent.
   */
  public static void renderCircle(double dist, int discpower)
  {
    GL11.glBegin(GL11.GL_LINE_LOOP);
    double rad = Math.PI / 180;
    for (int i = 0; i < 360; i += 10)
    {
      GL11.glVertex2d(dist*Math.cos(rad*i), dist*Math.sin(rad*i));
    }
    GL11.glEnd();
  }

  /**
   * Each face is read as four corner points drawn as one quad.
   */
  public static void renderBox(Box3d box)
  {
    GL11.glBegin(GL11.GL_QUADS);
    Point3d[][] faces = box.getFaces();
    for(int i = 0; i < faces.length; i++)
    {
      Point3d[] f = faces[i];
      for(int j = 0; j < 4; j++)
      {
        GL11.glVertex3d(f[j].x, f[j].y, f[j].z);
      }
    }
    GL11.glEnd();
  }
  
  /**
   * Java bytes are signed, so each channel is masked back to 0..255.
   */
  public static Color toColor(Color3b c)
  {
    return new Color(toColorCC(c.x), toColorCC(c.y), toColorCC(c.z));
  }

  private static int toColorCC(byte c)
  {
    // For example, byte -1 becomes 255.
    return 0xFF & c;
  }
  
  /**
   * Both ends are raised by 0.01 in z so the line sits just above geometry in the same plane.
   */
  public static void lineSeg(LineSeg3D l)
  {
    Point3d p1 = l.getP1();
    Point3d p2 = l.getP2();
    
    GL11.glBegin(GL11.GL_LINES);
    {
      GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
      GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
    }  
    GL11.glEnd();
  }
  
  /**
   * draws a line from a point along a direction
   * @param p1 start point
   * @param d1 direction and length of the line
   */
  public static void lineSeg(Point3d p1, Vector3d d1)
  {
    // p1 is copied, so the caller's point is not changed.
    Point3d p2 = new Point3d(p1);
    p2.add(d1);
    
    GL11.glBegin(GL11.GL_LINES);
    {
      GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
      GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
    }  
    GL11.glEnd();
  }
  
  public static void lineTo(Point3d p1, Point3d p2)
  {
    GL11.glBegin(GL11.GL_LINES);
    {
      GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
      GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
    }
    GL11.glEnd();
  }
  
  /**
   * Channels in 0..255 are scaled to 0..1, so 128 becomes about 0.502.
   */
  public static void glColor4(int r, int g, int b, int a)
  {
    GL11.glColor4d(r / 255.0, g / 255.0, b / 255.0, a / 255.0);
  }

  public static void glColor4(Color c)
  {
    // Casting 255 to byte gives -1, which glColor4ub reads as unsigned full intensity.
    GL11.glColor4ub((byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue(), (byte)c.getAlpha());
  }
}
