/*
 * Collects user-picked points and widths, searches the model for an egress corridor that fits
 * them, and adds the result as one undoable operation. In ONE_POINT mode one or two points seed
 * the search, using the width only when there is one point; in TWO_POINT mode points 0 and 2 are
 * the ends and point 1 is an optional middle. build caches its result in d_corr, and each setter
 * that changes the search inputs clears that cache through markDirty, so the next build or isValid
 * reruns the search. Setters take the base-class lock, fire a change event and release it; door
 * widths are clamped to the corridor width. Subclasses supply the undo action name and the naming
 * of new corridors.
 */
package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.CorridorUtil.IBoundaryGen;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.builders.CorridorUtil.SearchResult;
import merlin.builders.CorridorUtil.SlopedBoundaryGen;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor$CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public abstract class CorridorBuilder extends MerlinProps {
    public static final Object NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
    public static final Object COMPLETED = "CorrBuilder.COMPLETED";
    public static final Object CANCELLED = "CorrBuilder.CANCELLED";
    public static final Object WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
    public static final Object DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
    public static final Object DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
    public static final Object POINT_SET = "CorrBuilder.POINT_SET";
    public static final Object TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";
    /**
     * Events after which isValid may change; the door width events are left out because door
     * widths are applied only after the search.
     */
    public static final Object[] VALIDITY_CHANGES = {WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED};
    protected final MerlinData d_data;
    public final Mode d_mode;
    
    private UnitDouble d_width;
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
    private UnitDouble d_maxEdgeAngle;
    /**
     * Index of the point the user is placing next; commitLastPoint advances it modulo 3.
     */
    private int d_pointIx;
    /**
     * Three slots: ONE_POINT uses 0 and 1, TWO_POINT uses 0 and 2 as ends and 1 as an optional
     * middle.
     */
    private Point3d[] d_points;
    private ITermCriteria d_termCriteria;
    
    /**
     * Null means either not built since the last change or the last search found nothing, so a
     * failed search is rerun on every build call.
     */
    protected EgressCorridor d_corr = null;

    public enum Mode {
        ONE_POINT, TWO_POINT
        ;
        
    }

    public CorridorBuilder(MerlinData data, Mode mode, ITermCriteria termCriteria) {
        d_data = data;
        d_mode = mode;
        d_width = new UnitDouble(48.0, NonSI.INCH);
        d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
        // Both doors start as the shared DOOR_STAIR_WIDTH object, which the clamping below
        // recognises by identity and leaves unclamped.
        d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
        d_pointIx = 0;
        d_points = new Point3d[3];
        d_termCriteria = termCriteria;
    }
    
    protected IBoundaryGen getBoundaryGen() {
        return new SlopedBoundaryGen(0);
    }
    
    protected EgressCorridor build(EgressCorridor$CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
        return new EgressCorridor(Intl.intl("Corridor"), room1, room2, geom);
    }
    
    protected abstract String getActionName();
    
    protected abstract String generateNextName(MerlinData data);
    
    public Mode getMode() {
        return d_mode;
    }
    
    /**
     * Returns the cached corridor if present; otherwise runs the mode's search and caches either
     * the new corridor or null.
     */
    public EgressCorridor build() {
        if (d_corr == null) {
            SearchResult res;
            if (d_mode == Mode.ONE_POINT) {
               res = findOnePoint();
            } else {
                res = findTwoPoint();
            }
            
            if (res == null) {
                d_corr = null;
            } else {                
                d_corr = build(res.geom, res.room1, res.room2);
                // Door widths are applied after construction, so changing them needs no new
                // search.
                d_corr.getDoor1().setWidth(d_door1Width);
                d_corr.getDoor2().setWidth(d_door2Width);
            }
        }
        
        return d_corr;
    }
    
    private SearchResult findOnePoint() {
        if (d_points[0] != null && d_points[1] != null) {
            // With two points the segment between them seeds the search and d_width is not used;
            // 1e-6 is the tolerance passed to every search here.
            return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], 1e-6, d_termCriteria,
                    getBoundaryGen(), 0);
        }
        
        if (d_points[0] != null) {
            // With only the first point the search uses d_width to size the corridor.
            return CorridorUtil.findCorr(d_data, d_points[0], d_width, 1e-6, d_termCriteria,
                    getBoundaryGen(), 0);
        }
        
        return null;
    }
    
    private SearchResult findTwoPoint() {
        if (d_points[0] == null || d_points[2] == null) {
            return null;
        }
        
        // Only results whose boundary has exactly four points are accepted.
        Predicate<SearchResult> filter = (sr) -> sr.geom.boundary.length == 4;
        
        // Without a middle point the search uses the two ends plus the width; with one it uses all
        // three points; both pass the maximum edge angle converted to radians.
        if (d_points[1] == null) {
            return CorridorUtil.findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN), 1e-6, true, 0, filter);
        } else {
            return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN), 1e-6, true, 0, filter);
        }
    }
    
    private void reset() {
        // Only TWO_POINT clears its points and step; ONE_POINT keeps its points and only drops the
        // cached corridor.
        if (d_mode == Mode.TWO_POINT) {
            d_pointIx = 0;
            Arrays.fill(d_points, null);
        }
        
        markDirty();
    }
    
    public int getCurrentStep() {
        return d_pointIx;
    }
    
    public void cancel() {
        reset();
        firePropChanged(CANCELLED);
    }
    
    /**
     * Allowed indices: 0 to 1 in ONE_POINT, 0 to 2 in TWO_POINT.
     */
    private boolean isValidIndex(int ix) {
        return (ix >= 0
                && ((d_mode == Mode.ONE_POINT && ix <= 1)
                    || (d_mode == Mode.TWO_POINT && ix <= 2)));
    }
    
    public Point3d getPoint(int ix) {
        assert isValidIndex(ix);
        return d_points[ix];
    }
    
    public void setPoint(int ix, Point3d point, boolean commit) {
        // If the lock is not obtained the point is silently not stored.
        if (!lock())
            return;
        
        assert isValidIndex(ix);
        // Stores a copy, so later changes to the caller's point do not alter the builder.
        d_points[ix] = point == null ? null : new Point3d(point);
        
        if (commit) {
            commitLastPoint();
        }
        
        markDirty();
        firePropChanged(POINT_SET);
        release();
    }
    
    /** advance the current point index, wrapping around after the last point */
    public void commitLastPoint() {
        // Example: from step 2 the index wraps to 0, since d_points always has three slots.
        d_pointIx = (d_pointIx + 1) % d_points.length;
    }
    
    protected void markDirty() {
        d_corr = null;
    }
    
    public boolean isValid() {
        // Can trigger a full corridor search when the cache is empty.
        return build() != null;
    }
    
    public UnitDouble getWidth() {
        return d_width;
    }
    
    public void setWidth(UnitDouble width) {
        if (!lock())
            return;
        
        // pause and resume bracket both the width change and the door adjustments; the lock is
        // released first because the door setters take it themselves through setProperty.
        pause();
        d_width = width;
        markDirty();
        firePropChanged(WIDTH_CHANGED);
        
        release();
        
        // update the doors as needed
        if (d_door1Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door1Width.compareTo(d_width.abs()) > 0) {
            setDoor1Width(d_width.abs());
        }
        
        if (d_door2Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door2Width.compareTo(d_width.abs()) > 0) {
            setDoor2Width(d_width.abs());
        }
        
        resume();
    }
    
    public UnitDouble getDoor1Width() {
        return d_door1Width;
    }
    
    public void setDoor1Width(UnitDouble width) {
        // Same clamp as in setWidth, applied to the incoming value before it is stored.
        if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
            width = d_width.abs();
        }
        
        // Goes through setProperty, so the field name string must match the declared field
        // exactly.
        setProperty(CorridorBuilder.class, "d_door1Width", width, true, DOOR1_WIDTH_CHANGED);
    }
    
    public UnitDouble getDoor2Width() {
        return d_door2Width;
    }
    
    public void setDoor2Width(UnitDouble width) {
        if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
            width = d_width.abs();
        }
        
        setProperty(CorridorBuilder.class, "d_door2Width", width, true, DOOR2_WIDTH_CHANGED);
    }
    
    /**
     * @param clazz the class that declares the field
     * @param fieldName the NAME of the field
     * @param newVal is that value that you wanna set (raw, not a MerlinProp)
     * @param auto is whether the corridor should be marked dirty
     * @param propChange is the UI event
     */
    protected void setProperty(Class<? extends CorridorBuilder> clazz, String fieldName, Object newVal, boolean auto, Object propChange) {
        if (!lock())
            return;
        
        try {
            // getDeclaredField finds only fields declared directly by clazz, not inherited ones.
            Field field = clazz.getDeclaredField(fieldName);
            boolean acc = field.isAccessible();
            field.setAccessible(true);
            field.set(this, newVal);
            field.setAccessible(acc);
        } catch (Exception e) {
            // On failure the trace is printed and execution continues, so the dirty mark and
            // change event below still happen.
            e.printStackTrace();
        }
        
        if (auto) {
            markDirty();
        }
        
        firePropChanged(propChange);
        release();
    }
    
    public void finish(Component parent) {
        // Does nothing if no corridor can be found for the current inputs.
        EgressCorridor corr = build();
        if (corr == null)
            return;
        corr.setName(generateNextName(d_data));
        
        UIHook.run(
                parent,
                "CorridorBuilder.finish",
                new AMerlinOp() {

                    @Override
                    public void run(MerlinApp app, MerlinData data) {
                        // The write lock covers the whole undo block, so the insert and its undo
                        // entry are recorded together under one action name.
                        try (WriteLock lock = data.lockWrite();) {
                            Undo.begin(getActionName());
                            Undo.insertUndoEntry_restoreSelection(data);
                            NewCompUtil.addEgressComp(data, corr);
                            Undo.end(data);
                        }
                    }
                },
                4);
        
        // Resets points and cache, then normalises the width, before announcing completion.
        reset();
        resetShifts();
        
        firePropChanged(COMPLETED);
    }
    
    /** normalizes the width to its absolute value */
    protected void resetShifts() {
        // Going through setWidth re-clamps the doors and fires WIDTH_CHANGED.
        setWidth(getWidth().abs());
    }
    
    public ITermCriteria getTermCriteria() {
        return d_termCriteria;
    }
    
    public void setTermCriteria(ITermCriteria termCriteria) {
        setProperty(CorridorBuilder.class, "d_termCriteria", termCriteria, true, TERM_CRITERIA_CHANGED);
    }
    
    public boolean areStartPointsValid3() {
        if (d_points[0] != null && d_points[1] != null) {
            // True only when both first points are set and at least one valid starting segment
            // exists between them.
            return !CorridorUtil.getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-6, 0).isEmpty();
        }
        
        return false;
    }
    
    /**
     * Returns a new array each call, but it holds the builder's own point objects.
     */
    public Point3d[] getStartPoints3() {
        if (d_points[0] != null && d_points[1] != null) {
            return new Point3d[] {d_points[0], d_points[1]};
        }
        
        return null;
    }
    
    public Point3d[] getStartPoints2() {
        if (d_points[0] == null) {
            return null;
        } else {
            // Start points are derived from the side at point 0, with the width converted to the
            // geometry length unit.
            return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0], getWidth().getValue(Geometry.LENGTH_UNIT), true, 0);
        }
    }
}
