/*
 * Reads a stored egress corridor and replaces it with the current corridor type. readObject first
 * moves any old per-end edge, width and connection fields into two DoorInfo objects and fills in a
 * default speed modifier and tags. readResolve then builds the current corridor from the door
 * connections and edges and from a four-corner boundary. It computes that boundary from the edges,
 * the location parameter and the width, and copies the remaining settings over through
 * convertParams. readTopology can fill in the contained objects and both door connections from a
 * separate stream.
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

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EgressCorridor extends AEgressComp implements Serializable {

    static final long serialVersionUID = 1L;

    // ****************************************** //
    // **                fields                ** //
    // ****************************************** //

    public double  d_tloc;
    
    /**
     * getBoundary reads this width in Geometry.LENGTH_UNIT.
     */
    public UnitDouble     d_width;

    /**
     * These old per-end fields are read only when d_door1 is null. They are then folded into the
     * DoorInfo objects and set to null.
     */
    @Deprecated
    public UnitDouble d_door1Width;

    @Deprecated
    public UnitDouble d_door2Width;

    /**
     * These fields are transient, so they are always null after defaultReadObject. A DoorInfo
     * built from them starts with a null connection until readTopology sets it.
     */
    @Deprecated
    public transient IEgressOccupiable     d_conn1;
    @Deprecated
    public transient IEgressOccupiable     d_conn2;

    @Deprecated
    public LineSeg d_attachedEdge1; //edges at each end to which the corridor segments are connected
    @Deprecated
    public LineSeg d_attachedEdge2;

    /**
     * These fields replace the per-end fields above. They must be non-null by the time readResolve
     * runs, because it dereferences both.
     */
    public DoorInfo d_door1;
    public DoorInfo d_door2;

    public Vector2d        d_dirVec; //direction vector
    public SpeedModifier   d_speedModifier;
    public Set<String>     d_tags;
    /**
     * This is transient, so readObject gives it a new LinkedIdentityHashSet.
     */
    public transient Set<IEgressObj> d_containedObjs;
    /**
     * This is transient and is reset to an immutable empty list on read.
     */
    public transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;

    public EgressCorridor(){
        super("");
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The stream's fields must be read first, because every step below checks what the stream
        // held.
        in.defaultReadObject();
        d_containedObjs = new LinkedIdentityHashSet<>();
        d_conflicts = Collections.emptyList();

        // A null first door marks the older layout, where the per-end fields hold the door data.
        // The assert records that both doors are absent together.
        if(d_door1 == null){
            assert d_door2 == null;

            // Old doors had no open or blocked state, so each one is made permanently open with a
            // constant true and given a null flowrate, which means no limit.
            d_door1 = new DoorInfo(this, d_attachedEdge1, d_door1Width, new ConstVariant<>(true), null, d_conn1);
            // The old fields are cleared once copied, so only the DoorInfo holds the door data.
            d_attachedEdge1 = null;
            d_door1Width = null;
            d_conn1 = null;

            d_door2 = new DoorInfo(this, d_attachedEdge2, d_door2Width, new ConstVariant<>(true), null, d_conn2);
            d_attachedEdge2 = null;
            d_door2Width = null;
            d_conn2 = null;

        }

        // Streams without a speed modifier or a tag set get SpeedModifier.DEFAULT and an immutable
        // empty set, so convertParams never passes null for either.
        if(d_speedModifier == null){
            d_speedModifier = SpeedModifier.DEFAULT;
        }

        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }

    /**
     * Serialization calls this after readObject, and the returned current corridor stands in for
     * this object in the result. The boundary passed in is null when the edges do not give exactly
     * four corners.
     */
    private Object readResolve() throws ObjectStreamException {
        merlin.data.egress.geom.EgressCorridor obj = new merlin.data.egress.geom.EgressCorridor(this.getName(), d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge, getBoundary());
        // Door conversion needs the new corridor as the owner, so it has to run after
        // construction.
        convertParams(obj);
        return obj;
    }

    /**
     * Each DoorInfo is converted against the new corridor so that the new doors belong to it.
     * Tags, speed modifier and direction vector are passed over unchanged.
     */
    protected void convertParams(merlin.data.egress.geom.EgressCorridor obj){
        obj.setDoor1(d_door1.convert(obj));
        obj.setDoor2(d_door2.convert(obj));
        obj.setPredefinedOccTags(d_tags);
        obj.setSpeedModifier(d_speedModifier);
        obj.setDirectionVec(d_dirVec);
    }


    @Override
    public void readTopology(ObjectInputStream oin) throws IOException, ClassNotFoundException {
        // This reads the contained objects, then door 1's connection, then door 2's, so the stream
        // must have been written in that same order.
        this.d_containedObjs = (Set<IEgressObj>) oin.readObject();
        this.d_door1.conn = (IEgressOccupiable)oin.readObject();
        this.d_door2.conn = (IEgressOccupiable)oin.readObject();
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


    /**
     * The width is converted to Geometry.LENGTH_UNIT and passed on as a plain double.
     */
    protected Point3d[] getBoundary(){
        return getBoundary(d_door1.attachedEdge, d_tloc, d_door2.attachedEdge, d_width.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * The StrutUtil result is kept only when it has exactly four points. A null or, for example, a
     * three-point result gives null.
     */
    private static Point3d[] getBoundary(LineSeg attachedEdge1, double tloc, LineSeg attachedEdge2, double width){
        Point3d[] boundary = StrutUtil.calcStrutBoundary(attachedEdge1, attachedEdge2, tloc, width);
        if(boundary != null && boundary.length == 4){
            return boundary;
        }else{
            return null;
        }
    }

    @Override
    public Set<String> getOccTags() {
        return Collections.emptySet();
    }

    public static class DoorInfo extends NamedMerlinObj implements Serializable, Cloneable {

        static final long serialVersionUID = 1L;


        /**
         * This is typed as Object, although the constructor only accepts an EgressCorridor.
         */
        public Object                   corridor;
        public LineSeg attachedEdge;
        public UnitDouble               width;
        public IVariant<Boolean> state; //true is open, false is blocked
        public IEgressFlowrate          flowrate; //if null, there is no flowrate limit
        public IEgressOccupiable        conn;

        public DoorInfo(EgressCorridor corridor,
                        LineSeg attachedEdge,
                        UnitDouble width,
                        IVariant<Boolean> state,
                        IEgressFlowrate flowrate,
                        IEgressOccupiable conn){
            this.corridor = corridor;
            this.attachedEdge = attachedEdge;
            this.width = width;
            this.state = state;
            this.flowrate = flowrate;
            this.conn = conn;
        }

        /**
         * Builds a current DoorInfo from this door's edge, width, state, flowrate and connection,
         * owned by the given new corridor.
         */
        protected merlin.data.egress.geom.EgressCorridor$DoorInfo convert(merlin.data.egress.geom.EgressCorridor obj){
            return new merlin.data.egress.geom.EgressCorridor$DoorInfo(obj, attachedEdge, width, state, flowrate, conn);
        }
    }
}
