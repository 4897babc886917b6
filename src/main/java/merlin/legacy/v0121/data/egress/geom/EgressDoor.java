/*
 * Reads a stored egress door that joins two occupiables and replaces it with the current door
 * type. readObject sets a missing open state to a constant true. readResolve then builds the
 * current door from the exit flag, both connected components, both 3D edges and a boundary.
 * StrutUtil computes that boundary from the edges converted to LineSeg, the location parameter and
 * the width. convertProps then copies the state and flowrate over.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * The connection point between two occupiables
 *
 */
public class EgressDoor extends AEgressComp implements Serializable {

    // ****************************************** //
    // **            Class Fields             ** //
    // ****************************************** //

    static final long serialVersionUID = 1L;
    
    // ****************************************** //
    // **             Object Fields           ** //
    // ****************************************** //

    /**
     * If this is true, the door will forcefully be the exit
     */
    protected boolean               d_forceAsExit;

    /**
     * The two edges and geometrical properties of the door
     */
    protected LineSeg3D d_attachedEdge1;
    /**
     * The edges are stored as LineSeg3D, but getBoundary converts them to LineSeg before calling
     * StrutUtil.
     */
    protected LineSeg3D d_attachedEdge2;
    /**
     * This is passed with both edges to StrutUtil.calcStrutBoundary as its location argument.
     */
    protected double d_tloc;
    /**
     * This width is a plain double with no unit, unlike the corridor's width, and is passed on as
     * it is.
     */
    protected double d_width;
    /**
     * This is used only when converting the state, together with d_state, in
     * EgressDoor.convertState.
     */
    protected Vector2d d_dirVec;
    
    /**
     * These are the two occupiables the door joins, passed directly to the current door's
     * constructor.
     */
    protected IEgressOccupiable     d_comp1;
    protected IEgressOccupiable     d_comp2;


    /**
     * This field can be missing in older streams, in which case readObject makes it a constant
     * true.
     */
    protected IVariant<Boolean>          d_state;
    
    /**
     * convertProps copies this to the new door unchanged.
     */
    protected IEgressFlowrate          d_flowrate;

    // ****************************************** //
    // **                methods               ** //
    // ****************************************** //

    public EgressDoor(){
        super("");
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // An older stream without a state field leaves this null. Treating the door as always open
        // keeps convertState from receiving null.
        if(d_state == null){
            d_state = new ConstVariant<>(true);
        }
    }

    /**
     * This runs after readObject, so d_state is already set. The returned current door stands in
     * for this object in the deserialized result.
     */
    private Object readResolve() throws ObjectStreamException {
        merlin.data.egress.geom.EgressDoor obj = new merlin.data.egress.geom.EgressDoor(this.getName(), d_forceAsExit, d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2, getBoundary());
        convertProps(obj);
        return obj;
    }

    protected void convertProps(merlin.data.egress.geom.EgressDoor obj){
        // The current door derives its raw state from the stored state and the direction vector
        // together.
        obj.setRawState(merlin.data.egress.geom.EgressDoor.convertState(d_state, d_dirVec));
        obj.setFlowrate(d_flowrate);
    }

    protected Point3d[] getBoundary(){
        // Unlike the corridor, this does not check the number of points, so whatever StrutUtil
        // returns, including null, is passed to the new door.
        return StrutUtil.calcStrutBoundary(convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width);
    }

    private static LineSeg convert(LineSeg3D seg){
        // Only the two endpoints are copied, because StrutUtil takes LineSeg. A null edge throws
        // here.
        return new LineSeg(seg.p1, seg.p2);
    }

    @Override
    public void getConnectors(Collection<? super IEgressConnector> out) {

    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return null;
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return null;
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> cls) {
        return false;
    }

    @Override
    public void disconnectFrom(IEgressObj from) {

    }

    @Override
    public void connectTo(IEgressObj to) {

    }

    @Override
    public void writeTopology(ObjectOutputStream oout) throws IOException {

    }

    @Override
    public void readTopology(ObjectInputStream oin) throws IOException, ClassNotFoundException {

    }

    @Override
    public boolean updateTopo() {
        return false;
    }

    @Override
    public Point3d astarGetTestPoint() {
        return null;
    }

    @Override
    public Point3d astarProject(IEgressObj to, Point3d currentPos) {
        return null;
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj to) {
        return null;
    }

    @Override
    public AABox getBounds() {
        return null;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return null;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d P, Vector3d dir, double maxDist, ITest<AABox> selectCriterion, IDisplayProps props) {

    }

    @Override
    public void pickBox(IBoxCollector isects, IIsectFilter filter, ConvexHull base, IDisplayProps props) {

    }

    @Override
    public void getAll(Consumer<Object> out, IIsectFilter filter) {

    }

    @Override
    public void setGeom(IGeomNode geom) {

    }

    @Override
    public IGeomNode getGeom() {
        return null;
    }

    @Override
    public void getInfernoGeom(List<InfernoGeom> out, IMerlinDispProps props) {

    }

    @Override
    public Set<String> getOccTags() {
        return Collections.emptySet();
    }
}
