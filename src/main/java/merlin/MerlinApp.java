/*
 * Builds and runs the editor's main window. The constructor creates the model, its views, the
 * error analysis and the recent-files list, and registers the instance for static access. It then
 * assembles the frame, menus, tool bars and context menu from static UI hooks, subscribes to model
 * events and may open a file named on the command line. Static helpers reach the running instance,
 * its model and the preferences, and give null or an empty Optional when no editor exists.
 * Preference changes are saved at once and reported to the model; closing the window goes through
 * quit, which may ask to save and then ends the process.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import merlin.actions.AboutAction;
import merlin.actions.ActivateTagAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.AddOccTargetsFromOccs;
import merlin.actions.AddOccsFromOccTargets;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.AlignBlockageNormalAction;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.ClearSelection;
import merlin.actions.CloseGapsAction;
import merlin.actions.ConvertToAttractorTemplate;
import merlin.actions.ConvertToBlockage;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.ErrorAction;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.MergeImportedGeomAction;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOpImpl;
import merlin.actions.New;
import merlin.actions.NewAttractorTemplateObject;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewQueueObject;
import merlin.actions.NewSeeds;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OrientOnAction;
import merlin.actions.PrioritizeOccTargetOnDist;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RandomizeOrientAction;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RemoveImportedUVAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.ReversePathAction;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectConnectedObjs;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectNonGroupDescendants;
import merlin.actions.SelectReferencing;
import merlin.actions.SelectSubitems;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetGroupLeaderAction;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.ShowOverridingScenarios;
import merlin.actions.ShowReferencingObjects;
import merlin.actions.ShowTaggedObjects;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.geomops.SubtractGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The editor: the model, its main frame with the model tree and the 3D view, the menus, the tool
 * bars and the status bar. Command line: an optional model file to open; -safemode starts the 3D
 * view without testing the graphics adapter.
 */
public class MerlinApp extends Application implements IEventObserver {
    private static final Logger LOGGER = Logger.getLogger(MerlinApp.class.getName());

    /**
     * This is assigned only in the constructor and is never cleared. The static accessors below
     * treat null as meaning the model classes are running without the editor.
     */
    private static MerlinApp s_app = null;

    /**
     * This is true when any argument equals -safemode in any letter case.
     */
    private final boolean d_safeMode;
    private final MerlinData d_data;
    private final MerlinColors d_colors;
    private final ModelView d_modelView;
    private final TreeView d_treeView;
    private final ErrorAnalysis d_errors;
    private final RecentFilesAction d_recentFiles;
    private final JFrame d_mainFrame;
    private final JToolBar d_mainToolbar = new JToolBar();
    /**
     * A left-aligned row with no gaps between its tool bars. The main tool bar sits at index 0,
     * and the view tool bars added through registerHorizontalViewToolbar follow it.
     */
    private final JPanel d_toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /** The main frame first, then the frames added later, while they are open. */
    private final List<JFrame> d_frames = new ArrayList<>();
    /** Context hooks; the context menu shows those enabled for the current selection. */
    private final JPopupMenu d_contextMenu = new JPopupMenu();

    /**
     * s_app is set before anything else is built, so getApp and isFP already answer for this
     * instance while the model, views and frame below are created.
     */
    public MerlinApp(String[] args) {
        super(MerlinPrefs.APP_NAME, args, CrashHandler.INSTANCE, 0);
        s_app = this;
        d_safeMode = hasArg(args, "-safemode");

        d_data = new MerlinData(true);
        final String unitPref = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
        // Only a stored value equal to the English system's name selects it; any other value, or a
        // missing preference, selects SIUS.
        d_data.setInitialUnitSystem(EnglishUS.getInstance().getSystemName().equals(unitPref) ? EnglishUS.getInstance() : SIUS.getInstance());

        d_mainFrame = new JFrame();
        // The main frame is always the first entry, so getActiveFrame and getWaitMgrs check it
        // before any frame added later.
        d_frames.add(d_mainFrame);

        d_colors = new MerlinColors();
        d_modelView = new ModelView(d_data, d_colors);
        d_treeView = new TreeView(d_data);
        d_errors = new ErrorAnalysis(d_data, true);
        d_recentFiles = new RecentFilesAction(d_data, getPrefs());
        new Undo.StackSizePrefObserver(this);

        // key bindings reach the hooks, tool buttons and views here
        MerlinActionMap.getInstance().resetActionMap();

        // The frame can only be built once the views, tree and recent-files action exist, because
        // buildFrame takes their panels, buttons, status message and menus.
        buildFrame();
        d_modelView.showIntelWarning();
        // Subscribing after the frame exists means update always has a title to compare and set.
        d_data.getEvents().addObserver(this);
        updateTitle();

        // Only the first argument that is not an option is opened. The open runs as a UI hook
        // operation on the main frame, labelled "Open " followed by the path, with the path
        // captured by the lambda.
        final String file = getModelFileArg(args);
        if (file != null) {
            UIHook.run(d_mainFrame, "Open " + file, new MerlinOpImpl((MerlinApp app, MerlinData data) -> Open.open(app, data, file)), 0);
        }
    }

    /**
     * The comparison ignores case, so -SafeMode also matches; an empty array gives false.
     */
    private static boolean hasArg(String[] args, String arg) {
        for (String a : args) {
            if (a.equalsIgnoreCase(arg)) return true;
        }
        return false;
    }

    /** The first argument that is not an option names the model file to open. */
    private static String getModelFileArg(String[] args) {
        // Any argument that starts with a dash is always skipped as an option. The result is null
        // when every argument is an option or none is given.
        for (String a : args) {
            if (!a.startsWith("-")) return a;
        }
        return null;
    }

    //{{{ FRAME
    private void buildFrame() {
        // The frame never closes itself. windowClosing calls quit(false) instead, so the user may
        // be asked to save, and choosing cancel leaves the window open.
        d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit(false);
            }
        });
        // createContextMenu fills d_contextMenu only here; later calls to getContextMenu just show
        // or hide its existing items.
        d_mainFrame.setJMenuBar(createMenuBar());
        createContextMenu();

        // tool bars along the top
        d_mainToolbar.setFloatable(false);
        // A null entry in this array becomes a separator. This divides the buttons into file,
        // undo, clipboard and run groups.
        for (Action a : new Action[] {New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, null, Undo.UI_HOOK_UNDO, Undo.UI_HOOK_REDO, null,
                Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK, null, RunInferno.UI_HOOK_RUN, Behemoth.UI_HOOK}) {
            if (a == null) d_mainToolbar.addSeparator();
            else d_mainToolbar.add(guiUtil.createToolbarButton(a));
        }
        // the model view may already have registered its view tool bar; the main one goes first
        d_toolbarPanel.add(d_mainToolbar, 0);

        // the model tree
        final JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setName("MerlinApp.treePanel");
        final JToolBar treeToolbar = new JToolBar();
        treeToolbar.setFloatable(false);
        treeToolbar.add(d_treeView.getAutoExpandButton());
        treeToolbar.add(d_treeView.getCollapseAllButton());
        treeToolbar.add(d_treeView.getExpandAllButton());
        treePanel.add(treeToolbar, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(d_treeView), BorderLayout.CENTER);
        // The minimum size stops the split pane's divider from shrinking the tree below 150 pixels
        // wide.
        treePanel.setMinimumSize(new Dimension(150, 200));

        // the 3D view
        final JPanel panel3dCont = new JPanel(new BorderLayout());
        panel3dCont.setName("MerlinApp.panel3dCont");
        panel3dCont.add(d_modelView.getMainPanel(), BorderLayout.CENTER);

        // The true argument turns on continuous layout, so both sides redraw while the divider is
        // dragged. The divider starts 250 pixels from the left edge.
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
        splitPane.setName("MerlinApp.splitPane");
        splitPane.setDividerLocation(250);

        // status bar
        final JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        statusBar.add(d_modelView.getStatusMessage(), BorderLayout.CENTER);

        d_mainFrame.getContentPane().setLayout(new BorderLayout());
        d_mainFrame.getContentPane().add(d_toolbarPanel, BorderLayout.NORTH);
        d_mainFrame.getContentPane().add(splitPane, BorderLayout.CENTER);
        d_mainFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);

        // These lines set the default size and a position chosen by the platform. Nothing in this
        // class makes the frame visible.
        d_mainFrame.setSize(1280, 900);
        d_mainFrame.setLocationByPlatform(true);
    }

    /**
     * Builds a menu with a translated title. A null item becomes a separator, a UIHook adds its
     * menu item, and a JMenuItem, including a nested JMenu from another call, is added as it is.
     * Any other object is skipped without notice.
     */
    private static JMenu menu(String name, Object... items) {
        final JMenu menu = new JMenu(Intl.intl(name));
        for (Object item : items) {
            if (item == null) menu.addSeparator();
            else if (item instanceof UIHook) menu.add(((UIHook) item).getMenuItem());
            else if (item instanceof JMenuItem) menu.add((JMenuItem) item);
        }
        return menu;
    }

    private JMenuBar createMenuBar() {
        final JMenuBar bar = new JMenuBar();

        // Exit runs the same quit(false) as closing the window, so it also offers to save.
        final JMenuItem exit = new JMenuItem(Intl.intl("Exit"));
        exit.addActionListener(e -> quit(false));
        bar.add(menu("File",
                New.UI_HOOK, Open.UI_HOOK, d_recentFiles.getMenu(), null,
                Save.UI_HOOK, SaveAs.UI_HOOK, null,
                Import.UI_HOOK, ExportObj.UI_HOOK, null,
                WriteMesh.UI_HOOK, WriteViews.UI_HOOK, WriteVis.UI_HOOK, SaveOutputLogAction.UI_HOOK, Screenshot.UI_HOOK, null,
                exit));

        bar.add(menu("Edit",
                Undo.UI_HOOK_UNDO, Undo.UI_HOOK_REDO, Undo.UI_HOOK_UNDO_MAJOR, Undo.UI_HOOK_REDO_MAJOR, null,
                Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK, RenameAction.UI_HOOK, FindAction.UI_HOOK, null,
                EditProps.UI_HOOK, EnableAction.UI_ENABLE_HOOK, EnableAction.UI_DISABLE_HOOK, null,
                menu("Select",
                        ClearSelection.UI_HOOK, SelectByColor.UI_HOOK, SelectByMaterial.UI_HOOK,
                        SelectConflictingComps.UI_HOOK, SelectConnectedComps.UI_HOOK, SelectCustomOccs.UI_HOOK,
                        SelectInvalidObjs.CRITICAL_HOOK, SelectInvalidObjs.MODERATE_HOOK, null,
                        SelectConnectedObjs.ROOM_OCCS, SelectConnectedObjs.ROOM_TARGETS,
                        SelectConnectedObjs.ROOM_BLOCKAGES, SelectConnectedObjs.BLOCKAGE_ROOMS, null,
                        SelectReferencing.UI_HOOK, SelectSubitems.UI_HOOK, SelectNonGroupDescendants.UI_HOOK),
                null,
                EditPreferences.UI_HOOK));

        // When the model view supplies its own menu, that menu becomes the View menu and the
        // common hooks are added after a separator. Otherwise a new, translated, empty View menu
        // is used.
        final JMenu view = d_modelView.getMainMenu() != null ? d_modelView.getMainMenu() : new JMenu(Intl.intl("View"));
        view.addSeparator();
        for (UIHook h : new UIHook[] {Hide.UI_HOOK, Show.UI_HOOK, ShowAll.UI_HOOK, FilterVisible.UI_HOOK, ShowAllFloors.UI_HOOK,
                SortByFloor.UI_HOOK, SortAlphaAction.UI_HOOK, null, NewViewFromCamera.MENU_HOOK,
                ShowReferencingObjects.UI_HOOK, ShowOverridingScenarios.UI_HOOK, ShowTaggedObjects.UI_HOOK}) {
            if (h == null) view.addSeparator();
            else view.add(h.getMenuItem());
        }
        bar.add(view);

        bar.add(menu("Model",
                NewFloor.UI_HOOK, SetActiveFloor.UI_HOOK, SetZAction.UI_HOOK, null,
                menu("Geometry",
                        SeparateGeom.UI_HOOK, MergeGeom.UI_HOOK, SubtractGeom.UI_HOOK, CleanupRooms.UI_HOOK, CloseGapsAction.UI_HOOK,
                        AddDoorsForRoomEdges.UI_HOOK, MakeDoorsOneway.UI_HOOK, CreateElevator.UI_HOOK, null,
                        ConvertToBlockage.UI_HOOK, AlignBlockageNormalAction.UI_HOOK, null,
                        GenerateModelFromBIM.UI_HOOK_GLOBAL, MergeImportedGeomAction.UI_HOOK, IgnoreImportedGeom.UI_HOOK,
                        RemoveImportedUVAction.UI_HOOK, AddBackgroundQuad.UI_HOOK, AddBGImage.UI_HOOK),
                menu("Occupants",
                        AddOccupants.UI_HOOK, AddOccupantSourceAction.UI_HOOK, null,
                        CreateGroupsAction.UI_HOOK, CreateSingleGroupAction.UI_HOOK, ChangeGroupAction.UI_HOOK,
                        SetGroupLeaderAction.UI_HOOK, null,
                        RandomizeOccPositions.UI_HOOK, RandomizeOrientAction.UI_HOOK, OrientOnAction.UI_HOOK,
                        ReducePopulation.UI_HOOK, NewSeeds.UI_HOOK, null,
                        AddOccTargetsFromOccs.UI_HOOK, AddOccsFromOccTargets.UI_HOOK, PrioritizeOccTargetOnDist.UI_HOOK),
                null,
                NewBehavior.MENU_HOOK, NewQueueObject.MENU_HOOK, NewAttractorTemplateObject.MENU_HOOK, NewGroup.MENU_HOOK, null,
                NewObject.UI_HOOK_PROFILE, NewObject.UI_HOOK_VEHICLE_SHAPE, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM,
                NewObject.UI_HOOK_OCCGROUP_TYPE, null,
                EditObjects.UI_HOOK_PROFILE, EditObjects.UI_HOOK_VEHICLE_SHAPE, EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM,
                EditObjects.UI_HOOK_OCC_GROUP_TYPES, EditObjects.UI_HOOK_LIBRARIES, EditObjects.UI_HOOK_ANIMATIONS,
                EditObjects.UI_HOOK_SCENARIOS, ManageMaterials.UI_HOOK, EditCustomScripts.UI_HOOK, EditJsonObjs.UI_HOOK));

        bar.add(menu("Simulation",
                EditSimParams.UI_HOOK, ErrorAction.UI_HOOK, null,
                RunInferno.UI_HOOK_RUN, RunInferno.UI_HOOK_DEBUG, ResumeInferno.UI_HOOK));

        bar.add(menu("Results",
                Behemoth.UI_HOOK, null,
                ShowFile.SHOW_SUMMARY_HOOK, ShowFile.SHOW_PERFORMANCE_HOOK, null,
                TimeHistoryPlots.UI_HOOK_DOOR_FLOW, TimeHistoryPlots.UI_HOOK_ROOM_USAGE,
                TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES));

        bar.add(menu("Help",
                AboutAction.UI_HOOK, License.UI_HOOK, CheckForUpdatesAction.UI_HOOK));
        return bar;
    }

    /**
     * Built once. Null entries become separators, and updateContextMenu later hides whichever
     * items and separators do not apply.
     */
    private void createContextMenu() {
        final UIHook[] hooks = {
                EditProps.UI_HOOK, ShowView.CONTEXT_HOOK, ActivateTagAction.UI_HOOK, null,
                Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK, RenameAction.UI_HOOK, null,
                Hide.UI_HOOK, Show.UI_HOOK, EnableAction.UI_ENABLE_HOOK, EnableAction.UI_DISABLE_HOOK, null,
                NewBehavior.CONTEXT_HOOK, NewQueueObject.CONTEXT_HOOK, NewAttractorTemplateObject.CONTEXT_HOOK,
                ConvertToAttractorTemplate.CONTEXT_HOOK, NewGroup.CONTEXT_HOOK, ReversePathAction.CONTEXT_HOOK,
                CaptureCamera.CONTEXT_HOOK, NewViewFromCamera.CONTEXT_HOOK, GenerateModelFromBIM.UI_HOOK_CONTEXT, null,
                SetActiveFloor.UI_HOOK, SelectConnectedObjs.ROOM_OCCS, SelectConnectedObjs.ROOM_TARGETS,
                SelectConnectedObjs.ROOM_BLOCKAGES, SelectConnectedObjs.BLOCKAGE_ROOMS, SelectSubitems.UI_HOOK,
                SelectReferencing.UI_HOOK, ShowReferencingObjects.UI_HOOK, ShowOverridingScenarios.UI_HOOK};
        for (UIHook h : hooks) {
            if (h == null) d_contextMenu.addSeparator();
            else d_contextMenu.add(h.getMenuItem());
        }
    }

    /** Shows the items of enabled hooks only, without leading, trailing or doubled separators; null when none is enabled. */
    private JPopupMenu updateContextMenu() {
        // Every separator starts hidden and becomes pending only after some enabled item; the next
        // enabled item shows the pending one. Example: A off, sep1, B on, sep2, C off, sep3, D on.
        // sep1 stays hidden because nothing shown comes before it. After B, sep2 is pending, and
        // sep3 then replaces it, so D shows only sep3. A single separator therefore lies between B
        // and D, and none follows D.
        boolean any = false;
        java.awt.Component pendingSep = null;
        for (java.awt.Component c : d_contextMenu.getComponents()) {
            if (c instanceof JPopupMenu.Separator) {
                c.setVisible(false);
                if (any) pendingSep = c;
            } else {
                final boolean on = c.isEnabled();
                c.setVisible(on);
                if (on) {
                    if (pendingSep != null) pendingSep.setVisible(true);
                    pendingSep = null;
                    any = true;
                }
            }
        }
        // Null when every item is disabled, so the caller can skip showing an empty menu.
        return any ? d_contextMenu : null;
    }

    /**
     * The title is "*" when the model is modified, then the file name or the translated
     * "untitled", then " - " and Version.FULL_NAME. For example, a modified model named demo gives
     * "*demo - " followed by the full name.
     */
    private void updateTitle() {
        final String name = d_data.filename == null ? Intl.intl("untitled") : d_data.filename;
        d_mainFrame.setTitle((d_data.modified ? "*" : "") + name + " - " + Version.FULL_NAME);
    }

    @Override
    public void update(Events events) {
        // Besides the four model events, this also refreshes the title whenever the modified flag
        // disagrees with the title's leading "*". That covers a flag that changed without one of
        // those events.
        if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED,
                MerlinData.MODEL_SAVED, MerlinData.MODIFIED_CHANGED) || d_data.modified != d_mainFrame.getTitle().startsWith("*")) {
            // The title is updated through d_data.ui rather than directly inside the event
            // callback.
            d_data.ui(() -> updateTitle());
        }
    }
    //}}}

    //{{{ STATIC ACCESS
    /** The running editor, or null outside the editor. */
    public static MerlinApp getApp() {
        return s_app;
    }

    /**
     * Empty outside the editor, so callers can map over the instance without a null test.
     */
    public static Optional<MerlinApp> getAppOpt() {
        return Optional.ofNullable(s_app);
    }

    /** The model of the running editor. */
    public static MerlinData getAppData() {
        // This is null outside the editor, as are the other static accessors that go through
        // s_app.
        return s_app == null ? null : s_app.getData();
    }

    /** True inside the editor; false where the model classes are used without it (results viewer, simulator). */
    public static boolean isFP() {
        return s_app != null;
    }

    /** The error analysis of the running editor, if any. */
    public static Optional<ErrorAnalysis> getGlobalErrors() {
        return getAppOpt().map(MerlinApp::getErrors);
    }

    /** The context menu for the current selection, or null when nothing applies. */
    public static JPopupMenu getContextMenu() {
        // Each call first recomputes which items are visible, then returns the same shared menu,
        // or null.
        return s_app == null ? null : s_app.updateContextMenu();
    }

    /** Reports an unexpected error through the application's crash handling. */
    public static void crash(Throwable t) {
        // The error is always logged at SEVERE. It is then passed to the current Application,
        // which need not be this editor; with no application, only the log entry remains.
        LOGGER.log(Level.SEVERE, "Unexpected error", t);
        final Application app = Application.getApp();
        if (app != null) app.handle(t);
    }

    /** Reads the preferences file. */
    public static TeciProps loadAppPreferences() throws IOException {
        return MerlinPrefs.read();
    }

    /** Sets one preference, saves the preferences and tells the model they changed. */
    public static <T> void setPref(TypedProp<T> prop, T val) {
        // The preferences are saved in every case, but the model hears PREFS_CHANGED only when an
        // editor is running.
        MerlinPrefs.set(prop, val);
        prefsChanged();
    }

    /** Sets every preference the given set holds. */
    public static void setPrefs(TeciProps props) {
        // putAll adds or overwrites keys, so preferences missing from props keep their current
        // values.
        MerlinPrefs.instance().putAll(props);
        prefsChanged();
    }

    public static <T> void removePref(TypedProp<T> prop) {
        // The preference is removed by its key, then saved and reported like a change made through
        // setPref.
        MerlinPrefs.instance().remove(prop.key);
        prefsChanged();
    }

    private static void prefsChanged() {
        // Saving happens before PREFS_CHANGED is raised. A failed save only logs a warning, so the
        // event is raised either way.
        savePrefs();
        if (s_app != null) s_app.getData().getEvents().changed(s_app.getData(), MerlinData.PREFS_CHANGED);
    }

    private static void savePrefs() {
        try {
            // An IOException is logged as a warning and not rethrown, so callers of the save
            // helpers never see the failure.
            MerlinPrefs.save();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not save the preferences", e);
        }
    }
    //}}}

    //{{{ ACCESSORS
    public MerlinData getData() {
        return d_data;
    }

    public JFrame getMainFrame() {
        return d_mainFrame;
    }

    /** The focused frame of this application, or the main frame. */
    public JFrame getActiveFrame() {
        // Frames are checked in the order they were added. When none is active, for example while
        // focus is in another application, the main frame is returned.
        for (JFrame f : d_frames) {
            if (f.isActive()) return f;
        }
        return d_mainFrame;
    }

    /** Adds a frame of its own to this application; it counts for getActiveFrame and waits while it is open. */
    public void addFrame(JFrame frame) {
        // The listener removes the frame on windowClosed, which fires after dispose; merely hiding
        // the frame keeps it in the list.
        d_frames.add(frame);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                d_frames.remove(frame);
            }
        });
    }

    public UnitSystem getUnitSystem() {
        return d_data.getUnitSystem();
    }

    public TeciProps getPrefs() {
        // Always the single MerlinPrefs instance, so every preference getter and setter here works
        // on the same set.
        return MerlinPrefs.instance();
    }

    public String getPreference(String key) {
        return getPrefs().getProperty(key);
    }

    public void setPreference(String key, String value) {
        // Unlike setPref, this saves the preferences but raises no PREFS_CHANGED event.
        getPrefs().setProperty(key, value);
        savePrefs();
    }

    public boolean getBooleanPreference(String key) {
        // parseBoolean gives true only for "true" in any case. A missing key yields null and
        // therefore false.
        return Boolean.parseBoolean(getPreference(key));
    }

    public ModelView getModelView() {
        return d_modelView;
    }

    public TreeView getTreeView() {
        return d_treeView;
    }

    public MerlinColors getColorManager() {
        return d_colors;
    }

    public ErrorAnalysis getErrors() {
        return d_errors;
    }

    public guiStatusMessage getStatusMessage() {
        return d_modelView.getStatusMessage();
    }

    public MRUMenu getMruMenu() {
        return d_recentFiles.getMenu();
    }

    public boolean isSafeMode() {
        return d_safeMode;
    }

    /** Adds a tool bar of the 3D view to the row of tool bars above the views. */
    public void registerHorizontalViewToolbar(JToolBar toolbar) {
        // The tool bar is appended after the main tool bar. revalidate lays the row out again when
        // this is called after the frame has been built.
        d_toolbarPanel.add(toolbar);
        d_toolbarPanel.revalidate();
    }

    /** The wait cursor managers of the open frames; a new list the caller may add to. */
    public List<WaitCursorMgr> getWaitMgrs() {
        final List<WaitCursorMgr> mgrs = new ArrayList<>();
        for (JFrame f : d_frames) {
            final WaitCursorMgr m = guiUtil.getWaitMgr(f);
            // A manager shared by several frames is listed once, so it gets one begin or end call;
            // frames without a manager are skipped.
            if (m != null && !mgrs.contains(m)) mgrs.add(m);
        }
        return mgrs;
    }

    public void beginWaitCursor() {
        // endWaitCursor rebuilds the list, so a frame opened or closed between the two calls
        // changes which managers are reached.
        for (WaitCursorMgr m : getWaitMgrs()) m.beginWaitCursor(true);
    }

    public void endWaitCursor() {
        for (WaitCursorMgr m : getWaitMgrs()) m.endWaitCursor();
    }

    public void error(String title, String message) {
        // The dialog is centred on whichever frame is active at that moment.
        JOptionPane.showMessageDialog(getActiveFrame(), message, title, JOptionPane.ERROR_MESSAGE);
    }
    //}}}

    //{{{ SAVE AND QUIT
    /**
     * Offers to save a modified model. Returns false when the user cancels or the save fails, so
     * the caller leaves the model alone.
     */
    public boolean promptSaveIfModified() {
        // An unmodified model returns true at once, with no dialog.
        if (!d_data.modified) return true;
        final String name = d_data.filename == null ? Intl.intl("untitled") : d_data.filename;
        final int r = JOptionPane.showConfirmDialog(getActiveFrame(),
                String.format(Intl.intl("Save changes to %s?"), name), Version.NAME, JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Yes saves and returns the result of the save, and No returns true without saving.
        // Cancel, or closing the dialog, returns false.
        if (r == JOptionPane.YES_OPTION) return Save.saveToFile(this, d_data, false);
        return r == JOptionPane.NO_OPTION;
    }

    /**
     * Ends the editor. Unless forced, a modified model is offered for saving first, and cancelling
     * keeps the editor running. The preferences are saved.
     */
    public void quit(boolean force) {
        // force skips only the save prompt; the steps below always run.
        if (!force && !promptSaveIfModified()) return;
        // The view settings and recent files are put into the preference set before savePrefs
        // writes it, so they reach the saved file.
        d_modelView.savePreferences();
        d_recentFiles.store(getPrefs());
        savePrefs();
        d_data.backup.cancelAutosave();
        // A copy is iterated because disposing a frame can fire windowClosed, whose listener
        // removes it from d_frames.
        for (JFrame f : new ArrayList<>(d_frames)) f.dispose();
        // The process ends here even if other threads are still running.
        System.exit(0);
    }
    //}}}
}
