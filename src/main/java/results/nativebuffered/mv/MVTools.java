/*
 * Builds the cursor tools for navigating and selecting in the 3D/2D results scene and registers
 * them with one ToolManager. It remembers a current tool separately for 2D and 3D mode, and it
 * rebuilds the navigation toolbar's buttons to suit the session's scene mode. Once connect() is
 * called, session events for results attach/detach, scene mode and camera changes re-sync the
 * toolbar and the current tool, and refresh the roam tool's model bounds. The tool-change listener
 * is the shared path: every tool change binds the new tool to the view, records it for the active
 * mode and refreshes the roam bounds.
 */
package results.nativebuffered.mv;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JToolBar;

import results.Intl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class MVTools implements IBindable, IEventObserver
{
    private final Mediator d_mediator;
    private final Session d_session;
    /**
     * Called on demand, so the roam tool always gets bounds for the results attached at that
     * moment.
     */
    private final Supplier<AABox> d_sceneBounds;
    /**
     * Stays null until createNavToolbar() runs, and syncNavToolbar() skips a null toolbar.
     */
    private guiToolBar d_navToolbar;
    /**
     * Holds one mutable entry per scene mode, so switching between 2D and 3D brings back the tool
     * the user last picked in that mode.
     */
    private final Map<SceneMode,ModeInfo> d_modeInfo;
    private final View d_view;

    public MVTools(SessionMediator med, Component parent, IRenderSurface sceneSurface, ISelectionLogic selectionLogic, IToolController cursorControl, Supplier<AABox> sceneBounds)
    {
        d_mediator = med;
        d_session = med.getSession();
        d_sceneBounds = sceneBounds;

        // The camera is read from the session lazily, so the view follows later camera changes.
        d_view = new View(sceneSurface, () -> d_session.get(Session.CAMERA));

        mgr = new ToolManager(parent);

        // selection tools
        selFunc = new SelectionFunc(cursorControl.getSnapper(), selectionLogic);

        OrbitFunc orbit = new OrbitFunc();
        DragFunc drag = new DragFunc();

        // The 2D variant below passes drag where this one passes orbit, so the input that orbits
        // in 3D pans in 2D.
        MultiFunc f = new MultiFunc(null, selFunc, orbit, drag);

        selectionTool3D = new CursorTool(cursorControl, f);
        mgr.addTool(selectionTool3D, Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));

        f = new MultiFunc(null, selFunc, drag, drag);
        selectionTool2D = new CursorTool(cursorControl, f);
        mgr.addTool(selectionTool2D, Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));


        orbitTool = new CursorTool(cursorControl, orbit);
        mgr.addTool(orbitTool, Intl.intl("Rotate"), Intl.intl("Rotate View"), OrbitFunc.ICON);

        // roam tool
        modGameRoamTool = new CursorTool(cursorControl, new RoamFunc(selFunc));
        mgr.addTool(modGameRoamTool, Intl.intl("Roam"), Intl.intl("Roam"), RoamFunc.ICON);

        dragTool = new CursorTool(cursorControl, drag);
        mgr.addTool(dragTool, Intl.intl("Drag"), Intl.intl("Pan View"), DragFunc.ICON);

        ZoomFunc zoomFunc = new ZoomFunc();
        zoomTool = new CursorTool(cursorControl, zoomFunc);
        mgr.addTool(zoomTool, Intl.intl("Zoom"), Intl.intl("Zoom"), ZoomFunc.ICON);

        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        zoomBoxTool = new CursorTool(cursorControl, zoomBoxFunc);
        mgr.addTool(zoomBoxTool, Intl.intl("Zoom Box"), Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);

        // add composite tool
        compositeViewTool3d = new CursorTool(cursorControl,
                NavtoolUtil.newCompositeNav3DTool(orbitTool.getFunction(), zoomTool.getFunction(), dragTool.getFunction(), selFunc));
        mgr.addTool(compositeViewTool3d, Intl.intl("3D Orbit Navigation"), Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // Must be filled before the listener and sync() below run, because both look up the entry
        // for the current mode.
        d_modeInfo = new HashMap<>();
        d_modeInfo.put(SceneMode.MODE2D, new ModeInfo(selectionTool2D));
        d_modeInfo.put(SceneMode.MODE3D, new ModeInfo(compositeViewTool3d));

        mgr.addToolChangeListener((old, curr) ->
                {
                    CursorTool ntool = (CursorTool)curr;
                    ntool.setView(d_view);
                    // Records the tool under whichever mode the session is in now, so a later mode
                    // switch back restores it in syncCurrTool().
                    d_modeInfo.get(SceneMode.get(d_session)).tool = ntool;
                    updateNavToolSpeed();
                });

        // Runs after the listener is registered, so any change notice raised by the first
        // setCurrentTool() finds the view and the mode map ready.
        sync();
        updateNavToolSpeed();
    }

    /**
     * These public finals are assigned in the constructor above, before sync() uses them.
     */
    public final ToolManager mgr;
    public final SelectionFunc selFunc;

    public final CursorTool selectionTool3D;
    public final CursorTool selectionTool2D;
    public final CursorTool compositeViewTool3d;
    public final CursorTool orbitTool;
    public final CursorTool modGameRoamTool;
    public final CursorTool dragTool;
    public final CursorTool zoomTool;
    public final CursorTool zoomBoxTool;

    @Override
    public void connect()
    {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect()
    {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync()
    {
        syncMode();
    }

    private void syncMode()
    {
        SceneMode mode = SceneMode.get(d_session);
        syncNavToolbar(d_navToolbar, mode);
        syncCurrTool(mode);
    }

    private void syncNavToolbar(JToolBar navToolbar, SceneMode mode)
    {
        if(navToolbar == null)
            return;

        // Clears and re-adds the buttons so a mode switch leaves no stale buttons; drag, zoom and
        // zoom box appear in both modes.
        navToolbar.removeAll();

        if(mode == SceneMode.MODE2D)
            navToolbar.add(mgr.getToolbarButton(selectionTool2D));
        else
        {
            navToolbar.add(mgr.getToolbarButton(selectionTool3D));
            navToolbar.add(mgr.getToolbarButton(compositeViewTool3d));
            navToolbar.add(mgr.getToolbarButton(modGameRoamTool));
        }

        navToolbar.add(mgr.getToolbarButton(dragTool));
        navToolbar.add(mgr.getToolbarButton(zoomTool));
        navToolbar.add(mgr.getToolbarButton(zoomBoxTool));
    }

    private void syncCurrTool(SceneMode mode)
    {
        ModeInfo ntool = d_modeInfo.get(mode);
        mgr.setCurrentTool(ntool.tool);
    }

    public guiToolBar createNavToolbar()
    {
        if(d_navToolbar == null)
        {
            d_navToolbar = new guiToolBar();
            syncNavToolbar(d_navToolbar, SceneMode.get(d_session));
        }
        return d_navToolbar;
    }

    @Override
    public void update(Events myEvents)
    {
        IEventRecord r = myEvents.getEvents(Session.class);
        // Attaching or detaching results does a full sync and returns, which also covers the mode
        // and camera checks below for this pass.
        if(r.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) || r.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_DETACHED))
        {
            sync();

            // model bounds may change as different pathfinder results attached and detached
            updateNavToolSpeed();
            return;
        }

        if(SceneMode.isChanged(d_session, myEvents))
            syncMode();

        if(r.isChanged(d_session, Session.CAMERA) || r.isChanged(d_session, results.api.Events.CAMERA_RESET))
            updateNavToolSpeed();
    }

    /**
     * Only acts when the roam tool is current; the other tools get no bounds, and the roam tool
     * picks up new bounds only on the next event or tool change.
     */
    private void updateNavToolSpeed()
    {
        CursorTool ct = (CursorTool)mgr.getCurrentTool();
        if(ct == modGameRoamTool)
        {
            AABox modelBounds = d_sceneBounds.get();
            modGameRoamTool.findFunc(RoamFunc.class).ifPresent(im -> im.setModelBounds(modelBounds));
        }
    }

    /**
     * Mutable holder, so the tool-change listener can swap the stored tool in place.
     */
    static class ModeInfo
    {
        public CursorTool tool;
        public ModeInfo(CursorTool t)
        {
            tool = t;
        }
    }
}
