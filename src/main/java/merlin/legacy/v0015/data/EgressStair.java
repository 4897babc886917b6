/*
 * Deserializes an old egress stair and swaps it for a current merlin.data.egress.geom.EgressStair.
 * readResolve builds the replacement from the two attached edges, the rise, the run and a boundary
 * that StrutUtil computes from the edges, the t location and the width. It also fills in the door
 * widths and copies visibility, color and opacity. The A-star, topology, display and validation
 * overrides are stubs that do nothing or return null, false, a blank point or an empty collection.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class EgressStair extends AEgressComp implements Serializable {
    static final long serialVersionUID = 1L;

    // A-star ///
    
    @Override
    public boolean updateTopo() {return false;}
    
    @Override
    public Point3d astarGetTestPoint() {return new Point3d();}

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d a) {return null;}

    @Override
    public Point3d astarGetSharedPt(IEgressObj obj) {return null;}
    
    // data
    
    private LineSeg3D d_attachedEdge1;
    private LineSeg3D d_attachedEdge2;
    /**
     * Parameter along the first attached edge where the stair's middle lies. Half the width is
     * spread on each side of it, and the ends are clamped to [0, 1].
     */
    private double d_tloc;
    /**
     * Converted to Geometry.LENGTH_UNIT for the boundary. It is shrunk there if either edge is too
     * short to hold the full width.
     */
    private UnitDouble d_width;
    /**
     * May be null after reading, and then the stair-door default is used.
     */
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
    private UnitDouble d_rise;
    private UnitDouble d_run;
    
    private EgressStair() {super("");}
    
    // convert
    
    private Object readResolve() throws ObjectStreamException {
        // The stream returns this new stair in place of the old object. The boundary can be null,
        // and it is passed on unchanged.
        merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(), null, null, 
                convert(d_attachedEdge1), convert(d_attachedEdge2), d_rise, d_run, getBoundary());
        
        // A null width on either door falls back to the shared default from EgressCorridor.
        stair.getDoor1().setWidth(
                null == d_door1Width ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
        stair.getDoor2().setWidth(
                null == d_door2Width ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
        
        stair.setVisible(isVisible());
        stair.setColor(getColor());
        stair.setOpacity(getOpacity());
        return stair;
    }
    
    /**
     * Reads edge.p1 directly, so the edge must not be null.
     */
    private static LineSeg convert(LineSeg3D edge) {
        return new LineSeg(edge.p1, edge.p2);
    }
    
    private Point3d[] getBoundary() {        
        return getBoundary(convert(d_attachedEdge1), d_tloc, convert(d_attachedEdge2), d_width.getValue(Geometry.LENGTH_UNIT));
    }
    
    /**
     * calcStrutBoundary gives 2 points when the edges coincide and null when it finds no valid
     * quad. Any result that is not exactly 4 points becomes null, so coincident edges, for
     * example, give no boundary.
     */
    private static Point3d[] getBoundary(LineSeg edge1, double t, LineSeg edge2, double width) {
        Point3d[] pts = StrutUtil.calcStrutBoundary(edge1, edge2, t, width);
        if (null == pts || pts.length != 4)
            return null;
        return pts;
    }

    // editable topology //////////////////////////////////////////////////////
    
    @Override
    public void getConnectors(Collection<? super IEgressConnector> dest) {}
    
    // disp //////////////////////////////////////////////////////////////////
    
    @Override
    public void getInfernoGeom(List<InfernoGeom> dest, IMerlinDispProps props) {}
    
    // layout //////////////////////////////////////////////////////////////////
    
    @Override
    public void connectTo(IEgressObj obj) {}
    @Override
    public void disconnectFrom(IEgressObj obj) {}
    @Override
    public Collection<? extends IEgressObj> getConnections() {return null;}
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {return null;}
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> c) {return false;}
    @Override
    public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {}
    @Override
    public void writeTopology(ObjectOutputStream out) throws IOException {}
    
    // disp
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {return null;}
    @Override
    public IGeomNode getGeom() {return null;}
    @Override
    public void setGeom(IGeomNode geom) {}
    
    // validation //////////////////////////////////////////////////////////////////
    
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {return Collections.EMPTY_LIST;}

	/**
	 * No occupant tags: an empty, unmodifiable set.
	 */
	@Override
	public Set<String> getOccTags() {
		return Collections.emptySet();
	}
}
