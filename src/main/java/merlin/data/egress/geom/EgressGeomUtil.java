/*
 * Finds egress components that conflict with a set of line segments, and drops resolved conflicts
 * from a list. For each segment the scene locator is searched with the segment's bounding box, and
 * candidates that pass the caller's filter get an exact collinear-overlap test. Corridors and
 * doors that overlap yield EDGE conflicts; rooms are flagged NON_MANIFOLD when their total
 * adjacency count along a segment exceeds a limit. removeConflict drops one object's entries and,
 * if any of them was non-manifold, clears every non-manifold entry, reporting through
 * ConflictRemovalStatus that these need recomputing.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class EgressGeomUtil {

    /**
     * removed is true when any entry was dropped; recompute is true when all non-manifold entries
     * were cleared together.
     */
    public static enum ConflictRemovalStatus {
        NONE(false, false),
        REMOVED(true, false),
        REMOVED_ALL_NONMANIFOLD(true, true);

        public final boolean removed;
        public final boolean recompute;

        private ConflictRemovalStatus(boolean removed, boolean recompute) {
            this.removed= removed;
            this.recompute= recompute;
        }
    }


    /**
     * Edge-overlap results come first, then non-manifold ones. A component can appear more than
     * once, once for each segment or conflict type that hits it.
     */
    public static Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(final MerlinData data, final Predicate<? super IEgressComp> filter,
                                                                                           boolean overlap, boolean nonManifold, int maxAdjacentCount, LineSeg... segs) {
        List<Pair<IEgressComp, IEgressComp.ConflictType>> out= new ArrayList<>();

        if(overlap) {
            out.addAll(EgressGeomUtil.computeEdgeOverlap(data, filter, segs));
        }
        if(nonManifold) {
            out.addAll(EgressGeomUtil.computeNonManifoldConnections(data, filter, maxAdjacentCount, segs));
        }

        return out;
    }

    public static Collection<Pair<IEgressComp, ConflictType>> computeEdgeOverlap(final MerlinData data, final Predicate<? super IEgressComp> filter, LineSeg... segs) {
        final AABox bbox= new AABox();
        final List<Pair<IEgressComp, ConflictType>> errs= new ArrayList<>();
        for(final LineSeg seg : segs) {
            bbox.reset();
            seg.getBoundingBox(bbox);

            // The box is widened by 1e-06 so that components merely touching the segment are
            // found; the exact overlap test below then decides.
            data.geomLocation.getLocator().find((ITest)new AABoxTest(bbox, 1e-06), new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc rc, Containment containment) { //Containment is ignored, anything that hits the bbox is checked
                    if((rc instanceof IEgressComp) && filter.test((IEgressComp)rc) && overlaps(seg, (IEgressComp)rc)) {
                        errs.add(new Pair<>((IEgressComp)rc, ConflictType.EDGE));
                    }
                }
            }, 1);
        }
        return errs;
    }

    /**
     * Only corridors and doors have a boundary to test; any other component type never overlaps.
     */
    public static boolean overlaps(LineSeg a, IEgressComp c) {
        Point3d[] cParts=null;
        if(c instanceof EgressCorridor) {
            cParts= ((EgressCorridor)c).getBoundary();
        } else if(c instanceof EgressDoor) {
            cParts= ((EgressDoor)c).getDoorGeom().getBoundary();
        }

        if(cParts == null) {
            return false;
        }

        // The boundary is read as consecutive point pairs, each pair one edge.
        for(int i=0; i<cParts.length; i+=2) {
            double[] overlap= Inter3D.lineSeglineSegOverlap(a.p1, a.p2, cParts[i], cParts[i+1], 1e-09, 1e-12);
            if(overlap == null) {
                continue;
            }
            // Segments that meet at a single point give two equal values, so they touch but do not
            // count as overlapping; the shared length must exceed 1e-06.
            if(!theUtil.eq(overlap[0], overlap[1], 1e-06)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each segment, the adjacency counts of all touching rooms are summed. If the sum exceeds
     * allowedAdjacent, every touching room is flagged, not just the extra one. Example: with a
     * limit of 2, two rooms each bordering the segment once total 2 and pass, but a third makes 3
     * and flags all three.
     */
    public static Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeNonManifoldConnections(final MerlinData data, final Predicate<? super IEgressComp> filter,
                                                                                                        int allowedAdjacent, final LineSeg ... segs)
    {
        final AABox bbox= new AABox();
        final List<Pair<IEgressComp, ConflictType>> errs= new ArrayList<>();

        for(final LineSeg seg : segs) {
            //Contains rooms which directly come into contact with this seg
            final List<Pair<EgressRoom, Integer>> adjRooms= new ArrayList<>();

            bbox.reset();
            seg.getBoundingBox(bbox);

            data.geomLocation.getLocator().find((ITest)new AABoxTest(bbox, 1e-06), new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc rc, Containment containment) {
                    if(rc instanceof EgressRoom && filter.test((EgressRoom)rc)) {
                        int count= getAdjacentCount((EgressRoom)rc, seg);
                        if(count > 0) {
                            adjRooms.add(new Pair<>((EgressRoom)rc, count));
                        }
                    }
                }
            }, 1);

            int total= 0;
            for(Pair<EgressRoom, Integer> rm : adjRooms) {
                total+= rm.v2;
            }

            if(total > allowedAdjacent) {
                for(Pair<EgressRoom, Integer> rm : adjRooms) {
                    errs.add(new Pair<>((IEgressComp)rm.v1, ConflictType.NON_MANIFOLD));
                }
            }
        }

        return errs;
    }

    /** 0 == doesn't touch; each overlapping edge adds 1 per face, or 2 per face where it is an interior edge */
    public static int getAdjacentCount(final EgressRoom input, final LineSeg seg) {
        // Candidate edges come from the room model's bounding-box search, and each is confirmed by
        // the same overlap test used for corridors.
        final List<Edge> edges= input.getModel().findEdges(seg.getBoundingBox(new AABox()));
        int rtn= 0;
        for(Edge edge : edges) {
            double[] overlap= Inter3D.lineSeglineSegOverlap(seg.p1, seg.p2, edge.v1.loc, edge.v2.loc, 1e-09, 1e-12);
            if(overlap == null) { continue; }
            if(!theUtil.eq(overlap[0], overlap[1], 1e-06)) {
                for(Face f : (List<Face>)(List)edge.faces) {
                    // A segment along an edge inside one face already counts 2, so with a limit of
                    // 1 it is flagged by a single room.
                    if(f.isInternalEdge(edge)) {
                        rtn += 2;
                    } else {
                        rtn += 1;
                    }
                }
            }
        }

        return rtn;
    }

    /**
     * Non-component objects never match. Entries are matched by identity against obj.
     */
    public static ConflictRemovalStatus removeConflict(Collection<Pair<IEgressComp, ConflictType>> col, IEgressObj obj) {
        if(!(obj instanceof IEgressComp)) {
            return ConflictRemovalStatus.NONE;
        }

        boolean removed= false;
        boolean allNonManifold= false;
        for(Iterator<Pair<IEgressComp, ConflictType>> it= col.iterator(); it.hasNext();) {
            Pair<IEgressComp, ConflictType> conflict= it.next();
            if(conflict.v1 == obj) {
                removed= true;
                // Records whether any dropped entry for this object was a non-manifold conflict.
                allNonManifold|= (conflict.v2 == ConflictType.NON_MANIFOLD);
                it.remove();
            }
        }

        //A non-manifold conflict was removed, so remove the other non-manifold conflicts as well
        if(allNonManifold) {
            // The limit applies to the sum over all rooms, so removing one room can resolve the
            // others; every non-manifold entry is dropped, and the status tells the caller to
            // recompute them.
            for(Iterator<Pair<IEgressComp, ConflictType>> it= col.iterator(); it.hasNext();) {
                Pair<IEgressComp, ConflictType> conflict= it.next();
                if(conflict.v2 == ConflictType.NON_MANIFOLD) {
                    it.remove();
                }
            }
            return ConflictRemovalStatus.REMOVED_ALL_NONMANIFOLD;
        } else if(removed) {
            return ConflictRemovalStatus.REMOVED;
        }
        return ConflictRemovalStatus.NONE;
    }
}
