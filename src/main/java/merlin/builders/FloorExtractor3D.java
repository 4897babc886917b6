/*
 * Holds the settings for extracting a floor from a picked point and turns them into a
 * floor-extraction operation. Each setter takes the lock, stores its value, fires its own change
 * event and releases; if lock() fails the value stays unchanged and no event fires. extractFloor
 * converts the stored values to Geometry.LENGTH_UNIT and radians and hands a 3D or 2D operation to
 * UIHook.run.
 */
package merlin.builders;

import java.awt.Component;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.floorextract.ExtractFloor2D;
import merlin.actions.floorextract.ExtractFloor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class FloorExtractor3D extends MerlinProps {

    private static final boolean EXTRACT_V2 = false;

    public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
    public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
    public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
    public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";

    private UnitPoint3D d_pickPoint = null;
    private ImportedGeom d_pickGeom = null;
    private UnitDouble d_maxSlope = new UnitDouble(45, NonSI.DEGREE_ANGLE);
    private UnitDouble d_maxHeadHeight = new UnitDouble(6, NonSI.FOOT);
    private UnitDouble d_closeGapSize = new UnitDouble(6, NonSI.INCH);

    public void setGapTolerance(UnitDouble tolerance) {
        if (! lock()) { return; }
        d_closeGapSize = tolerance;
        firePropChanged(GAP_TOLERANCE);
        release();
    }
    public UnitDouble getGapTolerance() { return d_closeGapSize; }

    /**
     * The point and its geometry are stored together under one lock and announced with one event,
     * so they always change as a pair. Passing a null geometry selects the 2D path in
     * extractFloor.
     */
    public void setPickPoint(UnitPoint3D surfPt, ImportedGeom geom) {
        if (! lock()) { return; }
        d_pickPoint = surfPt;
        d_pickGeom = geom;
        firePropChanged(PICK_POINT_CHANGED);
        release();
    }
    public UnitPoint3D getPickPoint() { return d_pickPoint; }
    public ImportedGeom getPickGeom() { return d_pickGeom; }


    public void setMaxSlope(UnitDouble slope) {
        if (! lock()) { return; }
        d_maxSlope = slope;
        firePropChanged(SLOPE_CHANGED);
        release();
    }
    public UnitDouble getMaxSlope() { return d_maxSlope; }


    public void setMaxHeadHeight(UnitDouble hh) {
        if (! lock()) { return; }
        d_maxHeadHeight = hh;
        firePropChanged(HEAD_HEIGHT_CHANGED);
        release();
    }
    public UnitDouble getMaxHeadHeight() { return d_maxHeadHeight; }


    /**
     * Only the point is checked here. The geometry may still be null, which is allowed and leads
     * to the 2D extraction.
     */
    public boolean canExtractFloor() {
        return d_pickPoint != null;
    }
    public void extractFloor(Component parent) {
        if (! canExtractFloor()) { return; }

        AMerlinOp op;
        // The 3D operation uses every setting. The 2D branch below reads only the point and the
        // gap tolerance, so slope and head height have no effect there. The default slope of 45
        // degrees reaches ExtractFloor3D as about 0.785 radians.
        if (d_pickGeom != null) {
            op = new ExtractFloor3D(d_pickGeom,
                    d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
                    d_maxSlope.getValue(SI.RADIAN),
                    d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
                    d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
        } else {
            op = new ExtractFloor2D(d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
                        d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
        }

        UIHook.run(parent, "FloorExtractor3D.extractFloor", op, 4);
    }
}
