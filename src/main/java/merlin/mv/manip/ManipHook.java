/*
 * Wires the generic handle-manipulation manager into the application and turns finished
 * manipulations into undoable geometry edits. The constructor builds an app hook that routes
 * search registration to data.geomLocation and selection queries to data.selection, creates a
 * ManipMgr with a HandleDispMgr, and registers itself as the manager's listener. Events then flow
 * through manipChanged. A start saves the tool property panel's current editor and shows the
 * handle panel in its place. Handle changes refresh that panel. An end restores the saved editor
 * and, when committed, hands the new node to CommitTask, which writes it under a write lock inside
 * one undo group.
 */
package merlin.mv.manip;

import java.awt.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.gui.HandleManipPanel;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.manip.IManipListener;
import thunderheadeng.scene3d.manip.ManipEvent;
import thunderheadeng.scene3d.manip.ManipEvent.Type;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

public class ManipHook implements IManipListener {

    private final ModelView d_mv;
    private final ManipMgr d_manipMgr;
    /**
     * Editor that was in the tool property panel when a manipulation started; end puts it back, so
     * begin must run before end or the panel is set to null.
     */
    private IPropEditor d_nullPanel;
    private final HandleManipPanel d_handleManipPanel;

    public ManipHook(MerlinData data, ModelView mv, GlobalDisplayMgr globalDispMgr, ModelScene scene) {
        d_mv = mv;

        // The hook gives ManipMgr access to application data: geometry sources it wants searchable
        // are added to data.geomLocation, and selection questions are answered by data.selection.
        final ManipMgr.IAppHook appHook = new ManipMgr.IAppHook() {
            @Override
            public void addSearch(IDisplayableGeomSrc src) {
                data.geomLocation.add(src);
            }

            @Override
            public void removeSearch(IDisplayableGeomSrc src) {
                data.geomLocation.remove(src);
            }

            @Override
            public <T> Set<T> getSelected(Class<T> type) {
                return data.selection.getSelected(type);
            }

            @Override
            public boolean isResetEvent(Events events) {
                final IEventRecord<MerlinData> merlinEvents = events.getEvents(MerlinData.class);
                // A model reset and a model load both count as reset events.
                return merlinEvents.containsChange(MerlinData.MODEL_RESET) || merlinEvents.containsChange(MerlinData.MODEL_LOADED);
            }

            @Override
            public <T> boolean isSelectionEvent(IEventRecord<T> rec) {
                return rec.containsChange(MerlinData.SELECTION_CHANGED);
            }

            @Override
            public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> groups) {
                ((HandleDispMgr)groups).updateVisIfModified(events);
            }
        };
        final HandleDispMgr handleDispMgr = new HandleDispMgr(data, scene);
        d_manipMgr = new ManipMgr(data.getEvents(), MerlinApp.getApp().getPrefs(), globalDispMgr, handleDispMgr, appHook);

        // The panel is created before the listener is registered, so begin and updateHandles
        // always find it in place.
        d_handleManipPanel = new HandleManipPanel(d_manipMgr, d_mv.getRenderComp());

        d_manipMgr.addListener(this);
    }

    public ManipMgr getManager() {
        return d_manipMgr;
    }

    @Override
    public void manipChanged(ManipEvent e) {
        final Type changeType = e.getType();
        switch(changeType) {
            case MANIP_STARTED:
                begin();
                break;
            case HANDLES_MODIFIED:
                updateHandles();
                break;
            case MANIP_ENDED:
                end();
                // end runs for committed and cancelled manipulations alike, so the previous editor
                // is restored either way; only a committed one writes geometry.
                if (e.isCommitted()) {
                    commit(d_manipMgr.getCurrentManipObj(), e.getNewNode());
                }
                break;
        }
    }

    protected void updateHandles() {
        // The handle panel is on screen only between begin and end, so updates outside a
        // manipulation are skipped.
        if (d_manipMgr.isManipulating()) {
            d_handleManipPanel.update();
        }
    }

    protected void begin() {
        final PropPanel propPanel = d_mv.getToolPropsPanel();
        // The current editor is saved before it is replaced, and the panel is refreshed before it
        // is shown, so it never displays stale handle values.
        d_nullPanel = propPanel.getEditor();
        d_handleManipPanel.update();
        propPanel.setEditor(d_handleManipPanel);
    }

    protected void end() {
        d_mv.getToolPropsPanel().setEditor(d_nullPanel);
    }

    protected void commit(final IMutableGeomSrc src, final IGeomNode newNode) {
        // Hands the write to UIHook as a CommitTask with no parent component instead of changing
        // the data directly from the listener.
        UIHook.run((Component)null, "ManipListener.commit", new CommitTask(src, newNode), 0);
    }

    /**
     * Applies one finished manipulation as an edit that can be undone: it records an undo entry,
     * swaps in the new geometry, then runs the follow-up steps that rooms and room components
     * need.
     */
    static class CommitTask extends AMerlinOp {

        private final IMutableGeomSrc d_src;
        private final IGeomNode d_newNode;

        public CommitTask(IMutableGeomSrc src, IGeomNode newNode) {
            d_src = src;
            d_newNode = newNode;
        }

        @Override
        public void run(MerlinApp app, MerlinData data) {
            // The write lock is held for the whole edit and released by try-with-resources, even
            // when a step throws.
            try (WriteLock lock = data.lockWrite()) {
                Undo.begin(Intl.intl("Edit"));
                {
                    // Restorable sources get an entry that can restore their prior state; for any
                    // other source the undo chain is broken instead. The entry must be made before
                    // setGeom so that it captures the old geometry.
                    if (d_src instanceof IRestorable) {
                        Undo.insertUndoEntry_restore(data, (IRestorable)d_src);
                    } else {
                        Undo.insertEntry_breakChain(data);
                    }
                    d_src.setGeom(d_newNode);

                    // post processing only required if room or room component:
                    final List<EgressRoom> rmsToSubtract = new ArrayList<>();
                    if (d_src instanceof EgressRoom) {
                        SubtractAction.subtract(app, data, 0, rmsToSubtract::add, (EgressRoom)d_src);
                    }
                    if (d_src instanceof IEgressComp) {
                        // Component floors are recomputed for the moved component, passed as a
                        // one-element list.
                        FloorSortActions.updateComponentFloors(data, Arrays.asList((IEgressComp)d_src));
                    }
                    EgressRoom.cleanup(data, rmsToSubtract);
                }
                Undo.end(data);
            }
        }
    }

}
