/*
 * Rotates the search geometry of selected obstacles so that an axis of each one points along a
 * plane normal. It is enabled only when the selection holds nothing but blockages or their
 * components, and at least one of them has settable search geometry. run fills a modeless
 * SetNormalDialog with the last normal used, or on the first run with one taken from an extruded
 * polygon or with +Z. It then starts face picking in the model view, so that a clicked face loads
 * its normal into the dialog. OK runs alignNormal under the write lock as one undo step, and OK,
 * cancel and close all stop the picking.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;

public class AlignBlockageNormalAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new AlignBlockageNormalAction(),
        Intl.intl("Align Obstacle with Plane...,-,Aligns the selected obstacles with a plane."));

    /**
     * Holds the last normal applied by this instance; it stays null until the first run fills it.
     */
    Vector3d d_lastNormal = null;
    
    public AlignBlockageNormalAction() {
        SelectionObserver.add(this, EgressBlockage.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData data = MerlinApp.getApp().getData();

        setEnabled(
            data.selection.isExclusive(EgressBlockage.class, EgressBlockageComp.class) &&
            !data.selection.flatten(EgressBlockage.class, egressBlockage -> egressBlockage.isSearchGeomSettable()).isEmpty()
        );
    }
    
    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        final ModelView mv = app.getModelView();
        final Collection<EgressBlockage> blockages;
        
        // Copied into a new list, so OK aligns the obstacles selected when run started, even if
        // the selection changes while the modeless dialog is open.
        blockages = new ArrayList<>(data.selection.flatten(
            EgressBlockage.class, egressBlockage -> egressBlockage.isSearchGeomSettable()
        ));
        
        // Cache this so the last entered one will persist.
        
        if (d_lastNormal == null) {
            // On the first run the starting normal is the plane normal of the first blockage whose
            // search geometry is a single childless extruded polygon.
            for (EgressBlockage blockage: blockages) {
                IGeomNode searchGeom = blockage.getSearchGeom();
    
                if (searchGeom.getChildren().isEmpty() && searchGeom.getLocalGeom() instanceof ExtrudedPoly) {
                    ExtrudedPoly extrudedPoly = (ExtrudedPoly)searchGeom.getLocalGeom();
                    d_lastNormal = extrudedPoly.poly.getPlane(true).getNormal();
                    break;
                }
            }
            if (d_lastNormal == null) {
                // Falls back to +Z when no selected blockage has such a polygon.
                d_lastNormal = new Vector3d(0, 0, 1);
            }
        }
        
        final SetNormalDialog dlg = new SetNormalDialog(app.getMainFrame());
    
        IPointPickListener listener = new IPointPickListener() {
            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool cursorTool) {
                // Only faces are snapped to, because only a face supplies a normal.
                SnapMode snapMode = SnapMode.FILTERED_ONE_PASS;
                IIsectFilter filter = new DefaultFilter(new GeomType[] {GeomType.FACE});
                return new Pair<>(snapMode, filter);
            }
    
            @Override
            public void pointSnapped(SnapInfo info) {
                // The first snap that carries a face normal fills the dialog, and later snaps in
                // the same event are ignored.
                for (IsectInfo snap : info.snaps) {
                    if (snap.getFaceNormal != null) {
                        dlg.load(snap.getFaceNormal.get());
                        return;
                    }
                }
            }
    
            @Override
            public void pointPicked(IMerlinGeomSrc geomSrc, UnitPoint3D pos) {}
            
            @Override
            public void stopPicking() {}
        };
        
        dlg.load(d_lastNormal);
        
        dlg.addDlgListener(new AbstractDlgListener() {
            public void okPressed() {
                // The alignment is dispatched through UIHook.run as a MerlinOpImpl, which receives
                // its own app and data.
                UIHook.run(null, "AlignBlockageNormalAction", new MerlinOpImpl((app, data) -> {
                    int unaligned;
                    try (MerlinData.WriteLock lock = data.lockWrite()) {
                        Undo.begin(Intl.intl("Align Obstacle Plane"));
                        
                        // The normal is read inside the lock and remembered so that the next run
                        // starts from it.
                        Vector3d normal = dlg.save();
                        d_lastNormal = normal;

                        unaligned = alignNormal(app, data, blockages, normal);

                        Undo.end(data);
                    }
                    // The warning is shown after the lock has been released.
                    if (unaligned != 0) {
                        JOptionPane.showMessageDialog(app.getMainFrame(),
                            String.format(Intl.intl("%d obstacles could not be aligned."), unaligned),
                            Intl.intl("Unaligned Obstacles"),
                            JOptionPane.WARNING_MESSAGE
                        );
                    }
                }), 0);

                // Picking stops only after the alignment has been dispatched.
                mv.stopChoosingPoints();
            }
        
            public void cancelPressed() {
                mv.stopChoosingPoints();
            }
        
            public void closePressed() {
                mv.stopChoosingPoints();
            }
        });

        // doModeless returns without waiting for the dialog, so face picking can run while the
        // dialog stays open.
        dlg.doModeless();
        data.ui(() -> {
            mv.startChoosingPoints(listener);
        });

    }
    
    /**
     * Rotates each blockage so that its search geometry faces the given normal.
     * Returns the number of blockages whose geometry could not be aligned.
     */
    static int alignNormal(MerlinApp app, MerlinData data, Collection<? extends EgressBlockage> blockages, Vector3d normal) {
        // Counts the blockages whose search geometry has a kind that alignNormal cannot handle.
        MutableInt unaligned = new MutableInt(0);

        for (EgressBlockage blockage: blockages) {
            IGeomNode searchGeom = blockage.getSearchGeom();

            // Maps a local pivot and direction through the geometry's local transform, then
            // rotates the geometry about that pivot so the direction lines up with the normal.
            BiConsumer<Point3d, Vector3d> alignVec = (pt, vec) -> {
                ITransform.ITransformer tr = searchGeom.getLocalTransform().getTransformer();
                Vector3d transVec = tr.transformNew(vec);

                Vector3d rotAxis = Util3D.cross(transVec, normal);
                
                // A zero cross product, as with parallel or opposite vectors, leaves the geometry
                // unchanged.
                if (Util3D.safeNormalize(rotAxis, 1e-6) == 0) {
                    return;
                }
                
                // The signed angle is measured about the normalized axis, so the rotation below
                // turns the vector onto the normal.
                double rotAngle = Util3D.angle(transVec, normal, rotAxis);

                if (rotAngle == 0) {
                    return;
                }

                Point3d orgPt = tr.transformNew(pt);

                // Applied right to left, the pivot is moved to the origin, rotated and moved back,
                // which rotates the geometry about orgPt.
                ITransform rotate = TransformUtil.translate(orgPt)
                    .concatenate(
                        TransformUtil.rotate(rotAxis.x, rotAxis.y, rotAxis.z, rotAngle)
                    )
                    .concatenate(
                        TransformUtil.translate(-orgPt.x, -orgPt.y, -orgPt.z)
                    );

                IGeomNode newNode = searchGeom.transform(rotate.getInfo());

                // An undo entry is recorded and the geometry replaced only when the transform
                // produced a new node.
                if (newNode != searchGeom) {
                    Undo.insertUndoEntry_restore(data, blockage);
                    blockage.setSearchGeom(newNode);
                }
            };

            // The label lets a polygon without a valid normal leave this statement without
            // reaching the other branches.
            covered: if (searchGeom.isLeaf() && searchGeom.getLocalGeom() instanceof ExtrudedPoly) {
                ExtrudedPoly extrudedPoly = (ExtrudedPoly)searchGeom.getLocalGeom();

                Vector3d extrudeVector = extrudedPoly.poly.getNormalIfValid(true);

                if (extrudeVector == null) {
                    break covered;
                }

                // The pivot is the centre of the prism; a centroid of (0,0,0) with an extrusion of
                // (0,0,2) gives (0,0,1).
                alignVec.accept(
                    Util3D.add(
                        extrudedPoly.poly.getCentroid(),
                        Util3D.scale(extrudedPoly.extrusion, 0.5d)
                    ),
                    extrudeVector
                );
            } else if (searchGeom.isLeaf() && searchGeom.getLocalGeom() instanceof AABoxGeom) {
                // A box is rotated about its centre, and its local +Z axis is the axis that gets
                // aligned.
                AABoxGeom aaBoxGeom = (AABoxGeom)searchGeom.getLocalGeom();
                
                alignVec.accept(
                    Util3D.scale(Util3D.add(aaBoxGeom.min, aaBoxGeom.max), 0.5d),
                    GeomConstants.VEC3D_ZPOS
                );
            } else {
                // Incremented only for geometry that is neither a leaf extruded polygon nor a leaf
                // axis-aligned box.
                ++unaligned.val;
            }
        }

        return unaligned.val;
    }
    
    /**
     * Dialog for entering the normal of the plane the obstacles are aligned with.
     */
    public class SetNormalDialog extends guiDialog {
        private static final long serialVersionUID = -1067617725256271244L;
        
        private final ValueField<Double> d_x = ValueFields.doubleFld();
        private final ValueField<Double> d_y = ValueFields.doubleFld();
        private final ValueField<Double> d_z = ValueFields.doubleFld();
        
        public SetNormalDialog(Window owner) {
            super(owner, Intl.intl("Set Normal"), 9);

            guiLabel lblNormal = guiUtil.lbl(Intl.intl("Plane Normal:"),
                    Intl.intl("The normal of the plane with which to align the selected obstacles."));
            MultiLineLabel asterisk =
                    new MultiLineLabel(Intl.intl("NOTE: You can also pick the plane by clicking in the 2D/3D View."));

    
            GridBagHelper helper = new GridBagHelper(getDialogPane());

            helper.addRow(new Object[] {lblNormal, Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z});
            helper.addFilledRow(asterisk);

            helper.finalizeRows();
        }

        /**
         * Called both for the initial normal and for each snapped face normal, and it overwrites
         * whatever the user typed.
         */
        public void load(Vector3d normal) {
            d_x.setValue(normal.x);
            d_y.setValue(normal.y);
            d_z.setValue(normal.z);
        }
        
        /**
         * Builds the vector from the three fields and normalizes it in place; validateData uses
         * the same result to reject a zero-length normal.
         */
        public Vector3d save() {
            Vector3d normal = new Vector3d(d_x.getValue(), d_y.getValue(), d_z.getValue());
            Util3D.safeNormalize(normal, 0);
            return normal;
        }
        
        @Override
        public boolean validateData(boolean showErrors, boolean validateControlsOnly) {
            // Base validation runs first, so the vector is built only from fields that passed it.
            if (!super.validateData(showErrors, validateControlsOnly))
                return false;
            
            Vector3d normal = save();
            if (normal.lengthSquared() == 0) {
                if (showErrors) {
                    JOptionPane.showMessageDialog(
        this, Intl.intl("The normal vector must have a length greater than 0."),
        Intl.intl("Invalid Normal"), JOptionPane.WARNING_MESSAGE
    );
                }
                return false;
            }
            
            return true;
        }
    }
}
