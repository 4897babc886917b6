/*
 * Makes the selected orientable objects face a chosen point. run() captures the deep selection,
 * opens a modeless dialog with X and Y fields and starts point picking in the model view; each
 * pick fills the fields. OK stops picking and applies the point, with z = 0, as one undoable step,
 * while Cancel and Close only stop picking. The action observes selection changes and is enabled
 * only while the deep selection holds at least one orientable.
 */
package merlin.actions;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class OrientOnAction extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
            Intl.intl(
                    "Orient on Point...,-,Orients the selected occupants or occupant targets so they face toward a specific location."),
            0);

    /**
     * Registers for IOrientable selection events and calls update once, so the initial enabled
     * state matches the current selection; update ignores its argument.
     */
    public OrientOnAction() {
        SelectionObserver.add(this, IOrientable.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        final ModelView modelView = app.getModelView();
        // The set is fixed here, so changing the selection while the dialog is open does not
        // change which objects get oriented.
        final Set<? extends IOrientable> sel = data.selection.getDeepSelected(IOrientable.class);

        modelView.getRenderComp().requestFocus();

        guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Choose Target Point"), 9);
        guiPanel pane = dlg.getDialogPane();
        GridBagHelper helper = new GridBagHelper(pane);
        guiPanel pointPanel = new guiPanel();
        GridBagHelper pointHelper = new GridBagHelper(pointPanel);
        // Both fields start at 0, so pressing OK without picking orients the objects toward (0, 0,
        // 0).
        final MerlinUDF x = new MerlinUDF(0);
        final MerlinUDF y = new MerlinUDF(0);
        pointHelper.addRow(Intl.intl("X:"), x);
        pointHelper.addRow(Intl.intl("Y:"), y);
        pointHelper.finalizeRows();
        helper.addRow("<html>" + Intl.intl("Enter a target point or select one <br>by clicking on the navigation mesh.") + "</html>");
        helper.addIdentRow(pointPanel);
        helper.finalizeRows();

        dlg.addDlgListener(new AbstractDlgListener() {
            @Override
            public void okPressed() {
                modelView.stopChoosingPoints();
                // Values are converted to meters, and z is fixed at 0, so a point picked at any
                // height yields a target in the z = 0 plane.
                UnitDouble udx = (UnitDouble) x.getValue();
                UnitDouble udy = (UnitDouble) y.getValue();
                Point3d p = new Point3d(udx.getValue(SI.METER), udy.getValue(SI.METER), 0);
                orientAgentsOn(app, data, sel, p);
            }

            @Override
            public void cancelPressed() {
                modelView.stopChoosingPoints();
            }

            @Override
            public void closePressed() {
                modelView.stopChoosingPoints();
            }
        });
        dlg.doModeless();

        modelView.startChoosingPoints(new IPointPickListener() {
            @Override
            public void pointPicked(IMerlinGeomSrc picked, UnitPoint3D pickPoint) {
                // A null pick point leaves the fields unchanged; only x and y of a real pick are
                // copied, and its z is dropped.
                if (pickPoint != null) {
                    x.setValue(pickPoint.xu());
                    y.setValue(pickPoint.yu());
                }
            }

            @Override
            public void stopPicking() {
            }

            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool cursor) {
                return new Pair<>(SnapMode.ANY, null);
            }

            @Override
            public boolean allowPickFromFloorZ() {
                return true;
            }
        });
    }

    /**
     * Wraps the change in an AMerlinOp run through UIHook.run. Inside the write lock it opens an
     * undo group, records restore state for the set's IRestorable members only, sets each target,
     * records and re-applies the selection, then closes the group.
     */
    static void orientAgentsOn(MerlinApp app, MerlinData data, final Set<? extends IOrientable> set, final Point3d p) {
        AMerlinOp runnable = new AMerlinOp() {

            @Override
            public void run(MerlinApp app, MerlinData data) {
                try (WriteLock lock = data.lockWrite();) {
                    Undo.begin(Intl.intl("Orient on Point"));
                    // Members that are not IRestorable are filtered out here, so their previous
                    // orientation is not captured for undo.
                    Undo.insertUndoEntry_restore(data, theUtil.filter(set, IRestorable.class));
                    for (IOrientable oObj : set) {
                        oObj.setOrientTarget(p);
                    }

                    // Need to force a selection change, so subscribers will update their display.
                    Undo.insertUndoEntry_restoreSelection(data);
                    data.selection.selectAll(set);

                    Undo.end(data);
                }
            }
        };

        UIHook.run(app.getMainFrame(), "OrientOnAction.run", runnable, 0);
    }

    @Override
    public void update(Events e) {
        // The action is disabled whenever the deep selection contains no IOrientable.
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IOrientable.class));
    }
}
