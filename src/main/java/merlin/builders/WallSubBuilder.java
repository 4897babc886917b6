/*
 * Draws a wall-shaped strip between two points and hands it to a subtracting room builder, which
 * cuts that strip out of existing rooms. The strip has a set width and lies to the left of the
 * line, to its right, or centred on it. Width and alignment change only under the builder's lock,
 * with ALIGN or WIDTH fired. getShape picks the outline by alignment. Every outline is built from
 * a perpendicular offset vector and closed into a quadrilateral.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import merlin.data.MerlinData;

import thunderheadeng.util.IResponder;

public class WallSubBuilder extends ATwoPointBuilder {
    
    public static final Object WIDTH = "WallSubBuilder.WIDTH";
    public static final Object ALIGN = "WallSubBuilder.ALIGN";
    
    /**
     * Alignment codes held in d_wallAlign; getShape handles these three values only.
     */
    public static final int WALL_ALIGN_LEFT = 0;
    public static final int WALL_ALIGN_CENTER = 1;
    public static final int WALL_ALIGN_RIGHT = 2;

    /**
     * Starts right-aligned.
     */
    private int d_wallAlign = WALL_ALIGN_RIGHT;
    private double d_wallWidth = 0.1524; // 6 inches
    
    public WallSubBuilder(MerlinData data, IResponder<String> responder, WorkingPlane p) {
        // The two-point builder passes the finished shape to a room builder that subtracts it and
        // may ask through responder before removing occupants.
        super(data, p, new RoomGeomBuilder(RoomGeomBuilder$BooleanOp.SUBTRACT, responder));
    }
    
    public String getShapeName() {
        return null;
    }
    
    public void setAlignment(int a) {
        
        // A failed lock drops the change silently, and no ALIGN event fires.
        if( !lock() )
            return;
        
        d_wallAlign = a;
        firePropChanged(ALIGN);
        
        release();
    }
    
    public int getAlignment(int a) {
        return d_wallAlign;
    }
    
    public void setWidth(double w) {
        // The same lock rule applies: no lock, no change and no event.
        if( !lock() )
            return;
        
        d_wallWidth = w;
        firePropChanged(WIDTH);
        
        release();
    }
    
    public double getWidth() {
        return d_wallWidth;
    }

    @Override
    public Shape getShape() {
        switch(d_wallAlign) {
            case WallSubBuilder.WALL_ALIGN_RIGHT:
                return getRightAlignedWall();
            case WallSubBuilder.WALL_ALIGN_CENTER:
                return getCenterAlignedWall();
            case WallSubBuilder.WALL_ALIGN_LEFT:
                return getLeftAlignedWall();
            default:
                // An alignment outside the three codes gives a null shape when assertions are off.
                assert( false );
                return null;
        }
    }
    
    private static Vector2d offsetVec(Point2d p1, Point2d p2, double width) {
        double dx = (p2.x - p1.x);
        double dy = (p2.y - p1.y);
        // (dy, -dx) is the segment direction turned a quarter-turn clockwise. After normalizing
        // and scaling it has length width; for p1=(0,0), p2=(2,0) and width 1 it is (0,-1). When
        // the points coincide, normalize divides by a zero length and the components become NaN.
        Vector2d v = new Vector2d( dy, -dx );
        v.normalize();
        v.scale(width);
        
        return v;
    }
    
    private Shape getLeftAlignedWall() {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        if( p1 == null || p2 == null )
            return new Path2D.Double();
        
        Point2d p0 = p2;
        
        // Passing the points in reverse turns the offset to the other side; for p1=(0,0) and
        // p2=(2,0) it is (0,+width), the opposite of the right-aligned case.
        Vector2d v = offsetVec(p0, p1, d_wallWidth);
                
        return createRect(
            p1,
            p0,
            new Point2d( p0.x + v.x, p0.y + v.y ),
            new Point2d( p1.x + v.x, p1.y + v.y ) );
        
    }
    
    private Shape getRightAlignedWall() {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        if( p1 == null || p2 == null )
            return new Path2D.Double();
        
        // For p1=(0,0) and p2=(2,0) the strip spans y from -width to 0.
        Vector2d v = offsetVec(p1, p2, d_wallWidth);
                
        return createRect(
            new Point2d( p1.x + v.x, p1.y + v.y ),
            new Point2d( p2.x + v.x, p2.y + v.y ),
            p2,
            p1 );
    }
    
    private Shape getCenterAlignedWall() {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        if( p1 == null || p2 == null )
            return new Path2D.Double();
        
        Point2d p0 = p2;
        
        // Half the width goes to each side of the line, so the full strip width stays d_wallWidth.
        Vector2d v0 = offsetVec(p0, p1, d_wallWidth * 0.5) ;
        Vector2d v1 = new Vector2d( -v0.x, -v0.y );
                
        return createRect(
            new Point2d( p1.x + v1.x, p1.y + v1.y ),
            new Point2d( p0.x + v1.x, p0.y + v1.y ),
            new Point2d( p0.x + v0.x, p0.y + v0.y ),
            new Point2d( p1.x + v0.x, p1.y + v0.y ) );
        
    }

    
    /**
     * Joins the four corners in the given order and closes the path, so callers must pass them in
     * order around the outline.
     */
    private static Shape createRect(Point2d a, Point2d b, Point2d c, Point2d d) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(d.x, d.y);
        path.closePath();
        
        return path;
    }
    
    
}
