/*
 * Models door passage directions as open both ways, closed, or one of the four axis directions,
 * each with a unit 2D vector (null for ALL and NONE) and a localized label. Directions can be
 * flipped, snapped from any vector, or taken from the normal of a door segment, and a vector can
 * be turned into that segment's normal on its own side. generateDisplayGeom draws a small black
 * triangle on the door pointing the allowed way, tilted onto the sloped room face it points into.
 * The remaining helpers build a label map for choosers and convert constant or discrete variants
 * between ALL/NONE and booleans.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashMap;

public enum EgressDoorDir {
    ALL(null, Intl.intl("Open")),
    NONE(null, Intl.intl("Closed")),
    EAST(new Vector2d(1.0, 0.0), Intl.intl("+X")),
    WEST(new Vector2d(-1.0, 0.0), Intl.intl("-X")),
    NORTH(new Vector2d(0.0, 1.0), Intl.intl("+Y")),
    SOUTH(new Vector2d(0.0, -1.0), Intl.intl("-Y"));

    /**
     * Unit axis vector for the four axis directions; null for ALL and NONE, which the methods
     * below treat as having no single direction.
     */
    public final Vector2d vec;
    public final String name;

    private EgressDoorDir(Vector2d vec, String name) {
        this.vec = vec;
        this.name = name;
    }

    public EgressDoorDir flip() {
        switch(this) {
            case EAST: return WEST;
            case WEST: return EAST;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
        }
        return ALL;  // ALL and NONE both flip to ALL
    }

    /**
     * Snaps any vector to the nearest axis direction, testing X before Y, and returns ALL for
     * null.
     */
    public static EgressDoorDir toDir(Vector2d vec) {
        if(vec== null) {
            return EgressDoorDir.ALL;
        }

        Vector2d vNorm= new Vector2d(vec);
        vNorm.normalize();
        // A diagonal such as (1,1) normalizes to about (0.707,0.707), so the X test wins and gives
        // EAST; x of exactly -0.5 is not WEST and falls through to the Y tests.
        if(vNorm.x >= 0.5) {
            return EgressDoorDir.EAST;
        } else if(vNorm.x < -0.5) {
            return EgressDoorDir.WEST;
        } else if(vNorm.y >= 0.5) {
            return EgressDoorDir.NORTH;
        }
        return EgressDoorDir.SOUTH;
    }

    //==================================================================================================================
    // Normal Vector calculation

    /** Can return null if the vec of this dir is null (as with the ALL and NONE dirs) */
    public Vector2d adjustForDoor(LineSeg seg) {
        return adjustForDoor(vec, seg);
    }

    /** Can return null if vec is null (as with the ALL and NONE dirs) */
    public static Vector2d adjustForDoor(Vector2d vec, LineSeg seg) {
        if(vec == null) {
            return null;
        }

        Vector3d tangent= seg.getTangent(0.0, ICurve.Orient.POSITIVE, true);
        Vector3d n3d= Util3D.cross(GeomConstants.VEC3D_ZPOS, tangent); //Cross product, U3D is z-up

        //Need to make sure the normal points mostly in the correct dir, and remove any z component
        Vector2d n2d= new Vector2d(n3d.x, n3d.y);
        n2d.normalize();

        // Only the sign matters here; when vec is perpendicular to the normal the dot is zero and
        // the unflipped normal is kept.
        if(vec.dot(n2d) < 0.0) {  //Purposefully NOT normalized
            n2d.negate();
        }

        return n2d;
    }

    /**
     * isLeft selects the tangent orientation and so which side of the segment the crossed normal
     * lands on; that normal is then snapped by toDir(Vector2d).
     */
    public static EgressDoorDir toDir(LineSeg seg, boolean isLeft) {
        Vector3d tangent= seg.getTangent(0.0, isLeft ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE, true);
        Vector3d n3d= Util3D.cross(GeomConstants.VEC3D_ZPOS, tangent); //Cross product, U3D is z-up
        return EgressDoorDir.toDir(new Vector2d(n3d.x, n3d.y));
    }

    //==================================================================================================================
    // Door display geom

    public static IGeom generateDisplayGeom(IEgressObj egressObj, IMerlinDispProps dispProps, Vector2d vec, Point3d[] pts, IEgressOccupiable lRoomComp, IEgressOccupiable rRoomComp, PropsBuilder propsOut) {
        int dirops= dispProps.getDoorDrawOptions();

        //Bit 1 enables drawing of the door direction
        if(vec== null || (dirops & 1) == 0) {
            return EmptyGeom.INSTANCE;
        }

        Vector3d dirV= new Vector3d(vec.x, vec.y, 0.0);
        // The sign of the Z component of dirV crossed with the last edge of pts picks the room the
        // arrow points into. For example, dir (0,1) and a last edge along +X give z = -1, so right
        // is false and the left room is used.
        boolean right= Util3D.cross(dirV, Util3D.vector(pts[pts.length-2], pts[pts.length-1])).z >= 0.0;
        IEgressOccupiable roomComp= (right ? rRoomComp : lRoomComp);

        Point3d p1, p2;
        // Two points describe a single door line. Otherwise at least four points are read, with
        // pts[0..1] as the left edge and pts[2..3] as the right edge, so the arrow sits on the
        // edge facing its direction.
        if(pts.length == 2) {
            p1= pts[0];
            p2= pts[1];
        } else if(!right) {
            p1= pts[0];
            p2= pts[1];
        } else {
            p1= pts[2];
            p2= pts[3];
        }

        //Get midpoint of door opener
        double lineLen= Math.min(Util.feetToMeters(2), p1.distance(p2)*0.5);
        Point3d ctr= Util3D.getMidPoint(p1, p2);

        //Find the room face, project the direction into its plane
        if(roomComp != null) {
            Face f= roomComp.getModel().findFace(ctr);
            if(f != null) {
                // dirV is both input and output; keeping its length lets the arrow tip follow a
                // sloped floor without growing longer.
                projectAlongZ(dirV, f.plane, dirV, true);
            }
        }

        //Generate geom
        Vector3d dirSegV= Util3D.vectorN(p1, p2);
        dirSegV.scale(lineLen*0.5);
        Point3d pC= Util3D.add(ctr, dirSegV);
        Point3d t1= Util3D.add(ctr, Util3D.scale(dirV, lineLen*0.5));
        Point3d pA= Util3D.sub(ctr, dirSegV);
        Triangle t= new Triangle(pC, t1, pA).transform(TransformUtil.translate(0.0, 0.0, 0.003).getInfo(), 0);
        // One props entry is added per member of the returned group, in the same order: face props
        // for the triangle, then edge props for its outline.
        propsOut.add(new IPrimProps.Face(Color.BLACK, null, 0));
        PolyLine pl= new PolyLine(new Point3d[] {t.p1, t.p2, t.p3, t.p1});
        propsOut.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        return GeomUtil.group(new IGeom[] {t, pl});
    }

    /**
     * Keeps the X and Y of in and solves Z so the result is perpendicular to the plane normal.
     * Example: normal (0,-1,1) and in (0,1,0) give z = 1, so (0,1,1), rescaled to length 1. Pure-Z
     * input, or input already in the plane, is copied unchanged; a vertical plane gives +Z.
     */
    private static Vector3d projectAlongZ(Vector3d v, Plane3d tgtPlane, Vector3d in, boolean maintainLen) {
        if((in.x == 0.0 && in.y == 0.0) //Vector is only in Z dir
                || tgtPlane.x*in.x +tgtPlane.y*in.y +tgtPlane.z*in.z == 0.0) //Vector is already in the tgtPlane
        {
            v.set(in.x, in.y, in.z);
            return v;
        } else if(tgtPlane.z == 0) { //tgtPlane is vertical
            v.set(0.0, 0.0, 1.0);
            return v;
        }

        //Solve for z on tgtPlane
        double z= (-tgtPlane.x*in.x -tgtPlane.y*in.y)/tgtPlane.z;

        if(maintainLen) {
            // The length is read before v is overwritten, because v and in may be the same object,
            // as in generateDisplayGeom.
            double iLen= in.length();
            v.set(in.x, in.y, z);
            v.normalize();
            v.scale(iLen);
        } else {
            v.set(in.x, in.y, z);
        }
        return v;
    }

    //==================================================================================================================

    public static Map<EgressDoorDir, String> getMap(Predicate<EgressDoorDir> filter) {
        Map<EgressDoorDir, String> map= new LinkedIdentityHashMap<>();
        for(EgressDoorDir dir : EgressDoorDir.values()) {
            if(filter.test(dir)) {
                map.put(dir, dir.name);
            }
        }
        return map;
    }

    //==================================================================================================================

    private static boolean toBooleanDir(EgressDoorDir dir) {
        switch(dir) {
            case ALL: return true;
            case NONE: return false;
        }
        throw new IllegalArgumentException();
    }

    public static EgressDoorDir fromBooleanDir(boolean dir) {
        return dir ? ALL : NONE;
    }

    /**
     * A constant maps to a constant. For a discrete variant the initial value and every entry
     * value are mapped while each entry's key t is kept. Any other variant type trips the assert
     * and returns null.
     */
    public static IVariant<Boolean> getBooleanEgressDoorDirVariant(IVariant<EgressDoorDir> dir) {
        if(dir instanceof ConstVariant) {
            ConstVariant<EgressDoorDir> var= (ConstVariant<EgressDoorDir>)dir;
            return new ConstVariant<>(toBooleanDir(var.value));
        } else if(dir instanceof DiscreteVariant) {
            DiscreteVariant<EgressDoorDir> var= (DiscreteVariant<EgressDoorDir>)dir;
            Boolean val= toBooleanDir(var.initVal);
            DiscreteVariant.Entry<Boolean>[] entries= new DiscreteVariant.Entry[var.entries.length];
            for(int i=0; i<var.entries.length; ++i) {
                entries[i]= new DiscreteVariant.Entry<>(var.entries[i].t, toBooleanDir(var.entries[i].val));
            }
            return VariantUtil.newVariant(val, entries);
        }
        assert(false);
        return null;
    }

    /**
     * The inverse of the conversion above: true becomes ALL and false becomes NONE, keeping the
     * entry keys.
     */
    public static IVariant<EgressDoorDir> getEgressDoorDirBooleanVariant(IVariant<Boolean> var) {
        if(var instanceof ConstVariant) {
            ConstVariant<Boolean> ivar= (ConstVariant<Boolean>)var;
            return new ConstVariant<>(fromBooleanDir(ivar.value));
        } else if(var instanceof DiscreteVariant) {
            DiscreteVariant<Boolean> ivar= (DiscreteVariant<Boolean>)var;
            EgressDoorDir val= fromBooleanDir(ivar.initVal);
            DiscreteVariant.Entry<EgressDoorDir>[] entries= new DiscreteVariant.Entry[ivar.entries.length];
            for(int i=0; i<ivar.entries.length; ++i) {
                entries[i]= new DiscreteVariant.Entry<>(ivar.entries[i].t, fromBooleanDir(ivar.entries[i].val));
            }
            return VariantUtil.newVariant(val, entries);
        }
        assert(false);
        return null;
    }
}
