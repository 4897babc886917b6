/*
 * Deserializes a legacy egress door and converts it to merlin.data.egress.geom.EgressDoor.
 * readObject first repairs streams older than VER_0005 by reversing the attached edges and
 * replacing tloc with 1 - tloc. fromLegacy then passes the name, exit flag, both edges and a
 * boundary polygon to the new type, with null for two arguments, and finishes through the base
 * fromLegacy.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;

public class EgressDoor extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1L;

	private boolean d_forceAsExit;
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
    private double d_tloc;
    private double d_width;

    @Override
	public merlin.data.egress.geom.EgressDoor fromLegacy() {
		return super.fromLegacy(
				new merlin.data.egress.geom.EgressDoor(getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, getBoundary()));
	}

	protected Point3d[] getBoundary() {
        // Each edge is rebuilt as a LineSeg with the same endpoints because the boundary helper
        // takes LineSeg arguments.
        return merlin.legacy.v0121.geom.StrutUtil.calcStrutBoundary(convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width);
	}

	private static LineSeg convert(LineSeg3D seg3d) {
		return new LineSeg(seg3d.p1, seg3d.p2);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	
	    if(MerlinOIS.isPrior(in, MerlinIO$Version.VER_0005)) {
		    // This is an identity comparison: a door on a single edge holds the same object in
		    // both fields, so that edge is reversed once and shared again, keeping the fields
		    // identical.
		    if(d_attachedEdge1!=d_attachedEdge2) {
				//before 0005, endpoints reversed
				d_attachedEdge1= (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2= (LineSeg3D) d_attachedEdge2.reverse();
		    }
		    else {
				//before 0005, direction of the single attachedEdge flipped
				d_attachedEdge1= (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2= d_attachedEdge1;
		    }
			//before 0005, t measured from other end of linesegs
			d_tloc= 1 - d_tloc; 								
	    }
	}

}
