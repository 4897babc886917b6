/*
 * Assembles the model viewing window as a Swing panel: a native-rendered scene view in the center,
 * a row of nested toolbars above it, and the time and status views below. The camera, tool,
 * action, view-property, media and status helpers that implement IBindable are gathered in one
 * list, so connect and disconnect attach or detach them as a group along with this panel's own
 * event observer. When session events arrive, the panel resyncs its controls, resets every
 * predefined camera when results are attached, and then requests a repaint.
 */
package results.nativebuffered.mv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JSeparator;

import merlin.MerlinPrefs;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.api.IView;
import results.nativebuffered.mv.ResultsSceneView.ObjectSet;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.PredefCamera;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.animate.StatusView;
import thunderheadeng.gui.animate.TimeView;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TypedProp;

/**
 * GUI window and support logic for viewing the model.
 */
public class ModelView extends guiPanel
                    implements IView, IToolController, IEventObserver
{
    private static final long serialVersionUID = -3525461376158352262L;

    
    /**
     * The mediator is only used to reach the event hub in connect and disconnect; the helpers
     * built in the constructor receive it directly.
     */
    private final SessionMediator d_mediator;
    private final Session d_session;
    private final ColorMgr d_colors;
    private final ResultsSceneView d_sceneView;
    private final TimeView d_timeView;
    private final StatusView d_statusView;
    private final MVActions d_actions;
    private final guiStatusMessage d_statusMsg;
    private final MVTools d_tools;
    private final MVCameras d_cameras;
    private final MVViewProps d_viewProps;
    private final MVMedia d_record;
    /**
     * Helpers are connected and disconnected in insertion order; anything that needs session
     * events must be added here or it stays detached.
     */
    private final List<IBindable> d_bindables = new ArrayList<>();
    /**
     * Keyed by SceneMode; only the 2D and 3D modes get entries.
     */
    private final Map<SceneMode, ModeInfo> d_modeInfos;

    
    public ModelView(SessionMediator mediator) {
        // Fields
        d_session = mediator.getSession();
        // The session is read before any component is built because the scene, time and status
        // views all take it.
        d_mediator = mediator;
        d_colors = new ColorMgr();
        
        // Core UI components
        d_sceneView = new ResultsSceneView(d_session);
        // The scene view must exist first: the media recorder captures from it, and its record UI
        // is embedded in the time view.
        d_record = new MVMedia(mediator, d_sceneView);
        d_bindables.add(d_record);
        d_timeView = new TimeView(mediator, d_session, 3, d_record.createRecordUI());
        d_bindables.add(d_timeView);
        d_statusMsg = new guiStatusMessage();
        d_statusView = new StatusView(mediator, d_session);
        // The same status message object is placed in the status bar and returned by
        // getStatusMessage, so text set through either appears in the bar.
        d_statusView.getBarInfo().bar.setStatusMessage(d_statusMsg);
        d_bindables.add(d_statusView);

        // Tools
        d_actions = new MVActions(mediator);
        d_bindables.add(d_actions);
        // The same render component fills both component arguments; Selector turns click and drag
        // selections into native picks, and the bounds supplier queries native bounds of all
        // objects each time it is invoked.
        d_tools = new MVTools(mediator, d_sceneView.getComponent(), d_sceneView.getComponent(),
            new Selector(d_sceneView, d_session), this,
            () -> d_sceneView.getBounds(ObjectSet.ALL));
        d_bindables.add(d_tools);
        // The predicate is evaluated when the camera helper asks, and it is true only while the
        // current tool is the tool manager's modGameRoamTool.
        d_cameras = new MVCameras(mediator, () -> d_tools.mgr.getCurrentTool() ==
            d_tools.modGameRoamTool, d_sceneView);
        d_bindables.add(d_cameras);
        d_viewProps = new MVViewProps(mediator, d_sceneView);
        d_bindables.add(d_viewProps);

        // Per-mode info
        d_modeInfos = new HashMap<>();
        d_modeInfos.put(SceneMode.MODE2D, createMode2d());
        d_modeInfos.put(SceneMode.MODE3D, createMode3d());
        
        guiToolBar bar = new guiToolBar();
        bar.setFloatable(false);
        // Each sub-toolbar is made non-floatable and has its focus behavior cleared before being
        // nested in the outer bar.
        Consumer<guiToolBar> addToBar = b -> {
            b.setFloatable(false);
            Utils.noToolBarFocus(b);
            bar.add(b);
        };
        addToBar.accept(d_cameras.createCameraSelectionToolbar());
        bar.addSeparator();
        addToBar.accept(d_tools.createNavToolbar());
        bar.addSeparator();
        addToBar.accept(d_cameras.createCameraResetToolBar());
        bar.addSeparator();
        addToBar.accept(d_viewProps.createViewPropsToolBar());
        bar.addSeparator();
        // Create floor settings toolbar
        guiToolBar floorBar = d_viewProps.createFloorSettingsToolBar();
        floorBar.setFloatable(false);
        bar.add(floorBar);
        Utils.noToolBarFocus(bar);
        
        // Layout
        setLayout(new BorderLayout());
        // North holds the toolbar, center the scene, and south a panel with the time view over a
        // separator and the status view beneath it.
        add(bar, BorderLayout.NORTH);
        add(d_sceneView.getComponent(), BorderLayout.CENTER);
        guiPanel timePanel = new guiPanel(new BorderLayout());
        timePanel.add(d_timeView.getViewUI(), BorderLayout.CENTER);
        timePanel.add(new JSeparator(), BorderLayout.SOUTH);
        guiPanel bottomPanel = new guiPanel(new BorderLayout());
        bottomPanel.add(timePanel, BorderLayout.CENTER);
        bottomPanel.add(d_statusView.getViewUI(), BorderLayout.SOUTH);
        add(bottomPanel, BorderLayout.SOUTH);
        
        // Initial sync
        sync();
    }
    
    @Override
    public void connect() {
        // The observer is registered before the helpers connect, and disconnect reverses the
        // order, removing it only after every helper has detached.
        d_mediator.getEvents().addObserver(this);
        d_bindables.forEach(IBindable::connect);
    }
    
    @Override
    public void disconnect() {
        d_bindables.forEach(IBindable::disconnect);
        d_mediator.getEvents().removeObserver(this);
    }

    /**
     * Reads a typed preference through the shared preference instance's system-over-local lookup.
     */
    public <T> T getPreference(TypedProp<T> pref) {
        return MerlinPrefs.instance().getSystemOverLocal(pref);
    }
    
    /**
     * Returns whatever the tool manager reports for ending the given tool, with abort passed
     * through unchanged.
     */
    public boolean endTool(Tool tool, boolean abort) {
        return d_tools.mgr.endTool(tool, abort);
    }
    
    public void backgroundTaskStarted(Runnable cancel) {
    }

    public void backgroundTaskEnded(Runnable restart) {
    }
    
    /**
     * Called once at the end of the constructor, so the time and status views show the session
     * state before connect is called.
     */
    private void sync() {
        syncMode();
        d_timeView.sync();
        d_statusView.sync();
    }
    
    private void syncMode() {
    }

    /**
     * With all set, every PredefCamera value is reset to frame objs; otherwise the camera helper's
     * single-camera reset is used.
     */
    public void resetCameras(ObjectSet objs, boolean all) {
        if (all)
            d_cameras.resetCameras(Stream.of(PredefCamera.values()), objs);
        else
            d_cameras.resetCamera(objs);
    }

    private ModeInfo createMode2d() {
        return new ModeInfo();
    }
    
    private ModeInfo createMode3d() {
        return new ModeInfo();
    }

    @Override
    public Component getViewUI() {
        return this;
    }

    @Override
    public void update(Events events) {
        // Sync controls
        IEventRecord rec = events.getEvents(Session.class);
        // Pathfinder attach or detach triggers a full sync; otherwise a scene mode change alone
        // triggers only syncMode.
        if (rec.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
            rec.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
            sync();
        } else if (SceneMode.isChanged(d_session, events)) {
            syncMode();
        }
        
        // Checked separately from the sync branch, so an FDS attach with no pathfinder change
        // still resets all cameras to fit every object.
        if (rec.getChangedObjs(results.api.Events.PATHFINDER_RESULTS_ATTACHED,
            results.api.Events.FDS_RESULTS_ATTACHED).contains(d_session)) {
            resetCameras(ObjectSet.ALL, true);
        }

        // Repaint
        render();
    }
    
    /**
     * Repaints the whole scene component; update calls it after every batch of events, whether or
     * not anything was synced.
     */
    protected void render() {
        d_sceneView.render();
    }

    public Component getRenderComp() {
        return d_sceneView.getComponent();
    }

    /**
     * Both tool scenes are created once, so every getToolScenes call returns the same two
     * instances, 3D first and 2D second, in a fresh array.
     */
    private final ModelScene d_toolScene3d = new ModelScene();
    private final ModelScene d_toolScene2d = new ModelScene();

    @Override
    public ModelScene[] getToolScenes() {
        return new ModelScene[] { d_toolScene3d, d_toolScene2d };
    }

    public ColorMgr getColors() {
        return d_colors;
    }

    public guiStatusMessage getStatusMessage() {
        return d_statusMsg;
    }

    @Override
    public GeomPicker getSnapper() {
        return null;
    }

    /**
     * Both length unit slots are meters.
     */
    public Unit[] getLengthUnits() {
        return new Unit[] { SI.METER, SI.METER };
    }

    @Override
    public Session getAnimSession() {
        return d_session;
    }

    /**
     * Device management is owned by the tool manager; this only exposes it.
     */
    public IDeviceManager getDevices() {
        return d_tools.mgr.getDevices();
    }


    /**
     * Values for a specific {@link SceneMode}.
     */
    static class ModeInfo {
    }
}
