/*
 * Deserializes a legacy egress stair and converts it to merlin.data.egress.geom.EgressStair.
 * readObject repairs streams older than VER_0005, and fromLegacy then builds the new stair from
 * the name, converted edges, rise, run and boundary before setting both door widths. Unlike the
 * door, both edges are reversed separately even when they reference one segment.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1L;

	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
    private double d_tloc;
    private UnitDouble d_width;
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
	private UnitDouble d_rise, d_run;

    @Override
	public merlin.data.egress.geom.EgressStair fromLegacy() {
    	merlin.data.egress.geom.EgressStair comp=
    		new merlin.data.egress.geom.EgressStair(getName(),
    				null, null,
    				convert(d_attachedEdge1), convert(d_attachedEdge2),
    				d_rise, d_run,
    				getBoundary());
    	// A null door width, as after reading a stream that lacks that field, falls back to
    	// EgressCorridor.DOOR_STAIR_WIDTH.
    	comp.getDoor1().setWidth(d_door1Width!=null? d_door1Width: EgressCorridor.DOOR_STAIR_WIDTH);
    	comp.getDoor2().setWidth(d_door2Width!=null? d_door2Width: EgressCorridor.DOOR_STAIR_WIDTH);
		return super.fromLegacy(comp);
	}
    
	private static LineSeg convert(LineSeg3D seg3d) {
		return new LineSeg(seg3d.p1, seg3d.p2);
	}

	private Point3d[] getBoundary() {
    	// The width is turned into a plain double in Geometry.LENGTH_UNIT, and a null d_width
    	// throws here.
    	return getBoundary(
    			convert(d_attachedEdge1),d_tloc,
    			convert(d_attachedEdge2),d_width.getValue(Geometry.LENGTH_UNIT));
	}

	private static Point3d[] getBoundary(LineSeg seg1, double tloc, LineSeg seg2, double width) {
		Point3d[] boundary=	merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary(seg1, seg2, tloc, width);
    	// Any result other than a four-point array, including null, gives the stair a null
    	// boundary.
    	return (boundary!=null && boundary.length==4)? boundary: null;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Older streams measured t from the other end, so after the edges are reversed, 1 - tloc
		// keeps the same point; for example, 0.3 becomes 0.7.
		if(MerlinOIS.isPrior(in, MerlinIO$Version.VER_0005 ) ) {
			
			//before 0005, direction of wallseg is reversed
			d_attachedEdge1= (LineSeg3D) d_attachedEdge1.reverse();
			d_attachedEdge2= (LineSeg3D) d_attachedEdge2.reverse();
			//before 0005, t measured from other end of linesegs
			d_tloc= 1 - d_tloc; 								
		}
	}

}
