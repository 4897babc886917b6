package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import merlin.data.ImportedGeom;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;

public class EgressRoom extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1L;

	/** 
	 * @deprecated non-null only on deserialization, if prior to Version.006 
	 */
	@Deprecated
	private ImportedGeom d_area;

	private Model d_geometry;

	@Override
	public merlin.data.egress.geom.EgressRoom fromLegacy() {
		return super.fromLegacy(
				new merlin.data.egress.geom.EgressRoom(getName(),d_geometry));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// d_area is read only from files older than 0006; newer files carry d_geometry directly.
		if(MerlinOIS.isPrior(in, MerlinIO$Version.VER_0006)) {
			//before 0006: geometry from ImportedGeom -> single group Model
			d_geometry=new Model();
			// Every face of the flattened imported geometry goes into one Model, all on group 0.
			for(IFace face: (List<IFace>) (List) GeomUtil.explode(d_area.getGeom().flatten().getLocalGeom(),IFace.class))
				merlin.geom.GeomUtil.addFaceToModel(face, d_geometry, 0, .1, .1);
			//fixup edge groups; all edges share the same group array
			int[] groups= {1};
			for(Iterator it= d_geometry.getEdges().iterator(); it.hasNext();)
				((Edge) it.next()).groups= groups; 
			// Clearing d_area keeps it non-null only during this conversion.
			d_area= null; //clear deserialized d_area; it has now been converted
		}
	}

}
