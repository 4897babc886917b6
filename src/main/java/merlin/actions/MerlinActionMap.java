/*
 * Binds keyboard shortcuts to the application's actions and serves both the shortcut-customization
 * dialog and the key-binding file helper. Static initialization indexes every Shortcut constant by
 * its string key and sorts it into one list per ShortcutType. The single instance, built lazily by
 * getInstance, collects the UI hooks and toolbar tool properties that each shortcut controls.
 * updateActionMap merges user overrides with the enum defaults into one Shortcut-to-KeyStroke map,
 * then pushes those keystrokes onto hooks, toolbar buttons, the views toolbar and builder tool
 * actions. Lookups for current keystrokes, default keystrokes, display names and tooltips all go
 * through the string key, and the two nested helper classes only delegate to the singleton.
 */
package merlin.actions;

import static merlin.actions.MerlinActionMap.ShortcutType.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.builders.ToolNames;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg$ICustomKeyUIHelper;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.gui.tool.ToolManager.ToolProps;
import thunderheadeng.io.KeyboardAcceleratorIO.IKeyboardAcceleratorHelper;
import thunderheadeng.util.Pair;

/**
 * Per-instance maps link each Shortcut to its keystroke, hooks, name override, toolbar props and
 * builder tool. The static tables depend only on the enum, so they are complete before any
 * instance exists. Until updateActionMap or resetActionMap runs, the keystroke map is empty and
 * every current-keystroke lookup yields null.
 */
public class MerlinActionMap {

    /**
     * Set by the first getInstance call and reused after that.
     */
    private static MerlinActionMap INSTANCE;
    //action key, shortcut enum
    private static final Map<String, Shortcut> s_idToShortcutMap = new HashMap<>();
    //shortcuts not using an actual Op/MOp/MerlinAction so we provide a name
    private static final Map<Shortcut, String> s_viewActionNameMap;
    //shortcut categories
    private static final List<Shortcut> s_fileSCs;
    /**
     * Each category list holds the shortcuts of one ShortcutType in enum declaration order. The
     * static block fills them once and they are never modified afterwards.
     */
    private static final List<Shortcut> s_editSCs;
    private static final List<Shortcut> s_modelSCs;
    private static final List<Shortcut> s_viewSCs;
    private static final List<Shortcut> s_simSCs;
    private static final List<Shortcut> s_resultsSCs;
    private static final List<Shortcut> s_helpSCs;
    private static final List<Shortcut> s_selectionSCs;
    private static final List<Shortcut> s_contextSCs;
    private static final List<Shortcut> s_toolSCs;

    static { //this block will be called before the constructor of any instances
        // Keys must be unique across constants: put overwrites, so a second constant with the same
        // key would hide the first from every key-based lookup.
        Stream.of(Shortcut.values()).forEach(sc -> {
            s_idToShortcutMap.put(sc.key, sc);
        });

        // These four view shortcuts get fixed display names here. getActionNameForShortcut can
        // then still name them when neither a hook nor a toolbar tool provides a name.
        s_viewActionNameMap = new HashMap<>();
        s_viewActionNameMap.put(Shortcut.PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
        s_viewActionNameMap.put(Shortcut.TOP_VIEW, ToolNames.TOP_VIEW);
        s_viewActionNameMap.put(Shortcut.FRONT_VIEW, ToolNames.FRONT_VIEW);
        s_viewActionNameMap.put(Shortcut.LEFT_VIEW, ToolNames.LEFT_VIEW);

        s_fileSCs = new ArrayList<>();
        s_editSCs = new ArrayList<>();
        s_modelSCs = new ArrayList<>();
        s_viewSCs = new ArrayList<>();
        s_simSCs = new ArrayList<>();
        s_resultsSCs = new ArrayList<>();
        s_helpSCs = new ArrayList<>();
        s_selectionSCs = new ArrayList<>();
        s_contextSCs = new ArrayList<>();
        s_toolSCs = new ArrayList<>();

        // Constants are visited in declaration order, so each category list keeps the enum's
        // order. That order becomes the tab order for the dialog tabs that are not sorted by name.
        for (Shortcut iShortcut : Shortcut.values()) {
            s_idToShortcutMap.put(iShortcut.key, iShortcut);

            switch (iShortcut.category) {
                case FILE:
                    s_fileSCs.add(iShortcut);
                    break;
                case EDIT:
                    s_editSCs.add(iShortcut);
                    break;
                case MODEL:
                    s_modelSCs.add(iShortcut);
                    break;
                case VIEW:
                    s_viewSCs.add(iShortcut);
                    break;
                case SIMULATION:
                    s_simSCs.add(iShortcut);
                    break;
                case RESULTS:
                    s_resultsSCs.add(iShortcut);
                    break;
                case HELP:
                    s_helpSCs.add(iShortcut);
                    break;
                case SELECTION:
                    s_selectionSCs.add(iShortcut);
                    break;
                case CONTEXT:
                    s_contextSCs.add(iShortcut);
                    break;
                case TOOL:
                    s_toolSCs.add(iShortcut);
                    break;
                default:
                    // Every ShortcutType currently has a case above, so this fires only if a
                    // category is added without a list. With assertions disabled, such a constant
                    // would silently be left out of every list and every dialog tab.
                    assert false : "invalid category";
            }
        }
    }

    //shortcut, keystroke
    private final Map<Shortcut, KeyStroke> shortcutToKeystrokeMap = new HashMap<>();
    //shortcut, UIHooks
    private final Map<Shortcut, Collection<UIHook>> shortcutToUIHookMap
            = new LinkedHashMap<>();
    //shortcut, name override
    private final Map<Shortcut, String> shortcutToNameOverride = new HashMap<>();
    //shortcut, tool props
    private final Map<Shortcut, ToolProps> shortcutToToolbarProps = new HashMap<>();
    //shortcut, builder action
    private final Map<Shortcut, Tool> shortcutToToolBuilderAction = new HashMap<>();

    /**
     * Captured at construction and later used to reach the tool manager when applying or naming
     * builder-tool shortcuts.
     */
    private final ModelView modelView;
    /**
     * Set during initShortcutToMerlinOpsMap. updateActions writes the four view shortcuts onto it,
     * so it must exist before any updateActionMap call, and the constructor ensures that.
     */
    private JComponent viewToolbar;

    /**
     * Private, so getInstance is the only way to build one. It reads the model view from the
     * running application, so MerlinApp.getApp() must return an app whose model view and views
     * toolbar already exist; otherwise the dereferences here throw NullPointerException.
     */
    private MerlinActionMap() {
        MerlinApp mApp = MerlinApp.getApp();
        modelView = mApp.getModelView();
        // Both initialisers only record which objects each shortcut drives. No keystroke is
        // applied until updateActionMap is called.
        initShortcutToMerlinOpsMap(mApp);
        initShortcutToToolPropsMap(mApp);
    }

    /**
     * Registers the hook objects that each shortcut should drive; the hooks are created elsewhere
     * and are only referenced here. Because hooks are stored in a list, one shortcut can drive
     * several hooks, and all of them receive the same keystroke in updateActions.
     */
    private void initShortcutToMerlinOpsMap(MerlinApp mApp) {
        //track what we covered with the ops map (they are created elsewhere)
        BiConsumer<Shortcut, UIHook> opsAdder = (s, op) -> {
            // computeIfAbsent creates the list the first time a shortcut is seen, so a repeat call
            // for the same shortcut appends a hook rather than replacing the existing one.
            shortcutToUIHookMap.computeIfAbsent(s, k -> new ArrayList<>()).add(op);;
        };
        // Registers the hook and also stores its current Action.NAME as a fixed override. The
        // override is checked first in getActionNameForShortcut, so later changes to the hook's
        // name never reach the dialog. The hook must already have a name, or toString throws
        // NullPointerException.
        BiConsumer<Shortcut, UIHook> noChangeOpsAdder = (s, noChange) -> {
            shortcutToUIHookMap.computeIfAbsent(s, k -> new ArrayList<>()).add(noChange);
            shortcutToNameOverride.put(s, noChange.getValue(Action.NAME).toString());
        };

        //File
        opsAdder.accept(Shortcut.NEW, New.UI_HOOK);
        opsAdder.accept(Shortcut.OPEN, Open.UI_HOOK);
        opsAdder.accept(Shortcut.SAVE, Save.UI_HOOK);
        opsAdder.accept(Shortcut.SAVE_AS, SaveAs.UI_HOOK);
        opsAdder.accept(Shortcut.SAVE_OUTPUT_LOG, SaveOutputLogAction.UI_HOOK);
        opsAdder.accept(Shortcut.IMPORT, Import.UI_HOOK);
        opsAdder.accept(Shortcut.SCREENSHOT, Screenshot.UI_HOOK);
        opsAdder.accept(Shortcut.WRITE_MESH, WriteMesh.UI_HOOK);
        opsAdder.accept(Shortcut.WRITE_VIEWS, WriteViews.UI_HOOK);
        opsAdder.accept(Shortcut.WRITE_VIS, WriteVis.UI_HOOK);
        //Edit
        opsAdder.accept(Shortcut.DELETE, Delete.UI_HOOK);
        opsAdder.accept(Shortcut.HIDE, Hide.UI_HOOK);
        opsAdder.accept(Shortcut.SHOW, Show.UI_HOOK);
        opsAdder.accept(Shortcut.SHOW_ALL, ShowAll.UI_HOOK);
        opsAdder.accept(Shortcut.FILTER, FilterVisible.UI_HOOK);
        opsAdder.accept(Shortcut.SHOW_ALL_FLOORS, ShowAllFloors.UI_HOOK);
        opsAdder.accept(Shortcut.SORT_BY_FLOOR, SortByFloor.UI_HOOK);
        opsAdder.accept(Shortcut.SORT_ALPHA, SortAlphaAction.UI_HOOK);
        opsAdder.accept(Shortcut.IGNORE_IMPORTED_GEOM, IgnoreImportedGeom.UI_HOOK);
        opsAdder.accept(Shortcut.ENABLE, EnableAction.UI_ENABLE_HOOK);
        opsAdder.accept(Shortcut.DISABLE, EnableAction.UI_DISABLE_HOOK);
        opsAdder.accept(Shortcut.CAPTURE_CAMERA, CaptureCamera.CONTEXT_HOOK);
        opsAdder.accept(Shortcut.NEW_VIEW_FROM_CAM, NewViewFromCamera.MENU_HOOK);
        opsAdder.accept(Shortcut.NEW_VIEW_FROM_CAMERA_CONTEXT, NewViewFromCamera.CONTEXT_HOOK);
        opsAdder.accept(Shortcut.SHOW_VIEW, ShowView.CONTEXT_HOOK);
        //undo/redo keep the name of the hook as an override
        noChangeOpsAdder.accept(Shortcut.UNDO, Undo.UI_HOOK_UNDO);
        noChangeOpsAdder.accept(Shortcut.REDO, Undo.UI_HOOK_REDO);
        noChangeOpsAdder.accept(Shortcut.UNDO_EDIT, Undo.UI_HOOK_UNDO_MAJOR);
        noChangeOpsAdder.accept(Shortcut.REDO_EDIT, Undo.UI_HOOK_REDO_MAJOR);
        opsAdder.accept(Shortcut.COPY, Copy.UI_HOOK);
        opsAdder.accept(Shortcut.PASTE, Paste.UI_HOOK);
        opsAdder.accept(Shortcut.CLEAR_SELECTION, ClearSelection.UI_HOOK);

        //View
        ModelView mView = mApp.getModelView();
        // Kept for updateActions, which binds the four view shortcuts on this toolbar by their
        // ToolNames command names.
        viewToolbar = mView.getViewsToolbar();
        //put in the ops for view commands that currently exist - the rest are done in the tool lists
        opsAdder.accept(Shortcut.RESET_VIEW, mView.getResetViewOp());
        opsAdder.accept(Shortcut.FILL_VIEW, mView.getFillViewOp());
        opsAdder.accept(Shortcut.RESET_TO_SELECTION, mView.getResetViewToSelOp());

        //Model
        opsAdder.accept(Shortcut.CHANGE_GROUP, ChangeGroupAction.UI_HOOK);
        opsAdder.accept(Shortcut.FIND, FindAction.UI_HOOK);
        opsAdder.accept(Shortcut.RENAME, RenameAction.UI_HOOK);
        //help
        opsAdder.accept(Shortcut.ABOUT_DLG, AboutAction.UI_HOOK);
        opsAdder.accept(Shortcut.LICENSE, License.UI_HOOK);
        opsAdder.accept(Shortcut.CHECK_UPDATES, CheckForUpdatesAction.UI_HOOK);
        //Run
        opsAdder.accept(Shortcut.BEHEMOTH, Behemoth.UI_HOOK);
        opsAdder.accept(Shortcut.RUN_INFERNO, RunInferno.UI_HOOK_RUN);
        opsAdder.accept(Shortcut.DEBUG_INFERNO, RunInferno.UI_HOOK_DEBUG);
        opsAdder.accept(Shortcut.RESUME_INFERNO, ResumeInferno.UI_HOOK);
        opsAdder.accept(Shortcut.DOOR_FLOW_PLOTS, TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
        opsAdder.accept(Shortcut.ROOM_USAGE_PLOTS, TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
        opsAdder.accept(Shortcut.SHOW_SUMMARY_FILE, ShowFile.SHOW_SUMMARY_HOOK);
        opsAdder.accept(Shortcut.ADD_OCCS, AddOccupants.UI_HOOK);
        opsAdder.accept(Shortcut.ADD_OCCUPANT_SOURCE, AddOccupantSourceAction.UI_HOOK);
        opsAdder.accept(Shortcut.CREATE_OCCUPANT_GROUP, CreateGroupsAction.UI_HOOK);
        opsAdder.accept(Shortcut.CREATE_SINGLE_OCCUPANT_GROUP, CreateSingleGroupAction.UI_HOOK);
        opsAdder.accept(Shortcut.REMOVE_IMPORTED_TEX_UV, RemoveImportedUVAction.UI_HOOK);

        opsAdder.accept(Shortcut.SELECT_BY_COLOR, SelectByColor.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_BY_MATERIAL, SelectByMaterial.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_CONFLICTS, SelectConflictingComps.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_CONNS, SelectConnectedComps.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_CUSTOM_OCCUPANTS, SelectCustomOccs.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_INVALID_OBJECTS, SelectInvalidObjs.CRITICAL_HOOK);
        opsAdder.accept(Shortcut.SELECT_INVALID_OBJECTS_MODERATE, SelectInvalidObjs.MODERATE_HOOK);
        opsAdder.accept(Shortcut.SELECT_OCCS, SelectConnectedObjs.ROOM_OCCS);
        opsAdder.accept(Shortcut.SELECT_OCC_TARGETS, SelectConnectedObjs.ROOM_TARGETS);
        opsAdder.accept(Shortcut.SELECT_ROOM_BLOCKAGES, SelectConnectedObjs.ROOM_BLOCKAGES);
        opsAdder.accept(Shortcut.SELECT_BLOCKAGE_ROOMS, SelectConnectedObjs.BLOCKAGE_ROOMS);
        opsAdder.accept(Shortcut.SELECT_REFERENCING, SelectReferencing.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_SUBITEMS, SelectSubitems.UI_HOOK);
        opsAdder.accept(Shortcut.SELECT_NON_GROUP_DESCENDANTS, SelectNonGroupDescendants.UI_HOOK);

        opsAdder.accept(Shortcut.SHOW_REFERENCING_OBJECTS, ShowReferencingObjects.UI_HOOK);
        opsAdder.accept(Shortcut.SHOW_OVERRIDING_SCENARIOS, ShowOverridingScenarios.UI_HOOK);
        opsAdder.accept(Shortcut.SHOW_TAGGED_OBJECTS, ShowTaggedObjects.UI_HOOK);

        opsAdder.accept(Shortcut.CREATE_ELEVATOR, CreateElevator.UI_HOOK);
        opsAdder.accept(Shortcut.SET_ONEWAY_DOORS, MakeDoorsOneway.UI_HOOK);
        opsAdder.accept(Shortcut.SET_ACTIVE_FLOOR, SetActiveFloor.UI_HOOK);
        opsAdder.accept(Shortcut.SET_Z, SetZAction.UI_HOOK);
        opsAdder.accept(Shortcut.ALIGN_BLOCKAGE_NORMAL, AlignBlockageNormalAction.UI_HOOK);
        opsAdder.accept(Shortcut.EDIT_SNAP_GRID, mView.getSnapGridOp());
        opsAdder.accept(Shortcut.ORIENT_OCCS, OrientOnAction.UI_HOOK);
        opsAdder.accept(Shortcut.PRIORITIZE_ON_DIST, PrioritizeOccTargetOnDist.UI_HOOK);
        opsAdder.accept(Shortcut.RANDOMIZE_ORIENT, RandomizeOrientAction.UI_HOOK);
        opsAdder.accept(Shortcut.MERGE_IMPORTED_GEOM, MergeImportedGeomAction.UI_HOOK);
        opsAdder.accept(Shortcut.CONVERT_TO_BLOCKAGE, ConvertToBlockage.UI_HOOK);
        opsAdder.accept(Shortcut.ADD_OCCTARGETS_FROM_OCCS, AddOccTargetsFromOccs.UI_HOOK);
        opsAdder.accept(Shortcut.ADD_OCCS_FROM_OCCTARGETS, AddOccsFromOccTargets.UI_HOOK);
        opsAdder.accept(Shortcut.RANDOMIZE_OCC_POSITIONS, RandomizeOccPositions.UI_HOOK);
        opsAdder.accept(Shortcut.REDUCE_POPULATION, ReducePopulation.UI_HOOK);

        opsAdder.accept(Shortcut.SEPARATE_ROOMS, SeparateGeom.UI_HOOK);
        opsAdder.accept(Shortcut.CLOSE_GAPS, CloseGapsAction.UI_HOOK);
        opsAdder.accept(Shortcut.MERGE_ROOMS, MergeGeom.UI_HOOK);
        opsAdder.accept(Shortcut.REMOVE_VERTS, CleanupRooms.UI_HOOK);
        opsAdder.accept(Shortcut.NEW_AGENT_SEEDS, NewSeeds.UI_HOOK);

        opsAdder.accept(Shortcut.NEW_BEHAVIOR, NewBehavior.MENU_HOOK);
        opsAdder.accept(Shortcut.NEW_BEHAVIOR_CONTEXT, NewBehavior.CONTEXT_HOOK);

        opsAdder.accept(Shortcut.NEW_QUEUE, NewQueueObject.MENU_HOOK);
        opsAdder.accept(Shortcut.NEW_QUEUE_CONTEXT, NewQueueObject.CONTEXT_HOOK);

        opsAdder.accept(Shortcut.NEW_ATTRACTOR_TEMPLATE, NewAttractorTemplateObject.MENU_HOOK);
        opsAdder.accept(Shortcut.NEW_ATTRACTOR_TEMPLATE_CONTEXT, NewAttractorTemplateObject.CONTEXT_HOOK);

        opsAdder.accept(Shortcut.CONVERT_TO_ATTRACTOR_TEMPLATE_CONTEXT, ConvertToAttractorTemplate.CONTEXT_HOOK);

        opsAdder.accept(Shortcut.NEW_FLOOR, NewFloor.UI_HOOK);

        opsAdder.accept(Shortcut.NEW_GROUP, NewGroup.MENU_HOOK);
        opsAdder.accept(Shortcut.NEW_GROUP_CONTEXT, NewGroup.CONTEXT_HOOK);

        opsAdder.accept(Shortcut.NEW_PROFILE, NewObject.UI_HOOK_PROFILE);
        opsAdder.accept(Shortcut.NEW_VEHICLE_SHAPE, NewObject.UI_HOOK_VEHICLE_SHAPE);
        opsAdder.accept(Shortcut.NEW_ASSIST_TEAM, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
        opsAdder.accept(Shortcut.NEW_OCC_GROUP_TYPE, NewObject.UI_HOOK_OCCGROUP_TYPE);

        opsAdder.accept(Shortcut.EDIT_PREFERENCES, EditPreferences.UI_HOOK);
        opsAdder.accept(Shortcut.EDIT_PROPS, EditProps.UI_HOOK);
        opsAdder.accept(Shortcut.EDIT_SIM_PARAMS, EditSimParams.UI_HOOK);
        opsAdder.accept(Shortcut.EDIT_OCC_PROFILES, EditObjects.UI_HOOK_PROFILE);
        opsAdder.accept(Shortcut.EDIT_VEHICLE_SHAPES, EditObjects.UI_HOOK_VEHICLE_SHAPE);
        opsAdder.accept(Shortcut.EDIT_ASSIST_TEAMS, EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM);
        opsAdder.accept(Shortcut.EDIT_OCC_GROUP_TYPES, EditObjects.UI_HOOK_OCC_GROUP_TYPES);
        opsAdder.accept(Shortcut.EDIT_OCC_PROFILE_LIBS, EditObjects.UI_HOOK_LIBRARIES);
        opsAdder.accept(Shortcut.EDIT_MATERIALS, ManageMaterials.UI_HOOK);
        opsAdder.accept(Shortcut.EDIT_ANIMATIONS, EditObjects.UI_HOOK_ANIMATIONS);
        opsAdder.accept(Shortcut.EDIT_SCENARIOS, EditObjects.UI_HOOK_SCENARIOS);

        opsAdder.accept(Shortcut.BIM_EXTRACTION, GenerateModelFromBIM.UI_HOOK_GLOBAL);
        opsAdder.accept(Shortcut.BIM_EXTRACTION_CONTEXT, GenerateModelFromBIM.UI_HOOK_CONTEXT);
        opsAdder.accept(Shortcut.ADD_BACKGROUND_QUAD, AddBackgroundQuad.UI_HOOK);
        opsAdder.accept(Shortcut.ADD_BACKGROUND_IMAGE, AddBGImage.UI_HOOK);

        // The queue hooks also come from the model view instance, so they are tied to the view
        // that existed at construction time.
        opsAdder.accept(Shortcut.ADD_QUEUE_SERVICE, mView.getQueueServiceHook());
        opsAdder.accept(Shortcut.ADD_QUEUE_PATH, mView.getQueuePathHook());
        opsAdder.accept(Shortcut.ADD_QUEUE_PATH_NODE, mView.getQueueNodeHook());
    }

    /**
     * Scans every registered tool and keeps the ToolProps of those whose action name matches a
     * tool shortcut; the props carry both the toolbar button and the action. A tool whose name
     * matches none is skipped and never receives a keystroke. A shortcut whose tool is absent gets
     * no entry here and falls through to later branches in getActionNameForShortcut.
     */
    private void initShortcutToToolPropsMap(MerlinApp mApp) {
        ToolManager toolManager = mApp.getModelView().getTools();
        for (Tool tool : toolManager.getTools()) {
            ToolProps props = toolManager.getProps(tool);
            String actionName = props.action.getName();
            // Stays null unless one of the names below matches. The checks are separate ifs, so if
            // two ToolNames constants were equal, the last matching branch would decide the
            // shortcut.
            Shortcut sc = null;

            //gizmos
            if (actionName.equals(ToolNames.MOVE)) {
                sc = Shortcut.MOVE_MANIP_TOOL;
            }
            if (actionName.equals(ToolNames.ROTATE)) {
                sc = Shortcut.ROTATE_MANIP_TOOL;
            }
            if (actionName.equals(ToolNames.MIRROR)) {
                sc = Shortcut.MIRROR_MANIP_TOOL;
            }

            //views
            if (actionName.equals(ToolNames.PERSPECTIVE_VIEW)) {
                // The view shortcuts are reached here through their toolbar tools and again
                // through the views toolbar in updateActions. When such a tool exists,
                // getActionNameForShortcut takes its name before the fixed name in
                // s_viewActionNameMap.
                sc = Shortcut.PERSPECTIVE_VIEW;
            }
            if (actionName.equals(ToolNames.TOP_VIEW)) {
                sc = Shortcut.TOP_VIEW;
            }
            if (actionName.equals(ToolNames.FRONT_VIEW)) {
                sc = Shortcut.FRONT_VIEW;
            }
            if (actionName.equals(ToolNames.LEFT_VIEW)) {
                sc = Shortcut.LEFT_VIEW;
            }

            //view tools
            if (actionName.equals(ToolNames.SELECT)) {
                sc = Shortcut.SELECT_TOOL;
            }
            if (actionName.equals(ToolNames.ORBIT)) {
                sc = Shortcut.ORBIT_TOOL;
            }
            if (actionName.equals(ToolNames.ROAM)) {
                sc = Shortcut.ROAM_TOOL;
            }
            if (actionName.equals(ToolNames.PAN)) {
                sc = Shortcut.PAN_TOOL;
            }
            if (actionName.equals(ToolNames.ZOOM)) {
                sc = Shortcut.ZOOM_TOOL;
            }
            if (actionName.equals(ToolNames.ZOOM_BOX)) {
                sc = Shortcut.ZOOM_BOX_TOOL;
            }

            //2D region/wall building tools (builder ops)
            if (actionName.equals(ToolNames.NEW_POLY_ROOM)) {
                sc = Shortcut.POLY_ROOM_TOOL;
            }
            if (actionName.equals(ToolNames.ADD_BLOCKAGE)) {
                sc = Shortcut.ADD_BLOCKAGE_TOOL;
            }
            if (actionName.equals(ToolNames.NEW_RECT_ROOM)) {
                sc = Shortcut.RECT_ROOM_TOOL;
            }
            if (actionName.equals(ToolNames.ADD_THIN_WALL)) {
                sc = Shortcut.THIN_WALL_TOOL;
            }
            if (actionName.equals(ToolNames.ADD_THICK_WALL)) {
                sc = Shortcut.THICK_WALL_TOOL;
            }
            if (actionName.equals(ToolNames.NEW_TWO_CLICK_STAIR)) {
                sc = Shortcut.TWO_STAIR_TOOL;
            }
            if (actionName.equals(ToolNames.NEW_ONE_CLICK_STAIR)) {
                sc = Shortcut.ONE_STAIR_TOOL;
            }
            if (actionName.equals(ToolNames.NEW_TWO_CLICK_RAMP)) {
                sc = Shortcut.TWO_RAMP_TOOL;
            }
            if (actionName.equals(ToolNames.NEW_ONE_CLICK_RAMP)) {
                sc = Shortcut.ONE_RAMP_TOOL;
            }

            //tools to place items in the scene (builder ops)
            if (actionName.equals(ToolNames.DRAW_DOOR)) {
                sc = Shortcut.DRAW_DOOR_TOOL;
            }
            if (actionName.equals(ToolNames.DRAW_OCCUPANT)) {
                sc = Shortcut.DRAW_OCC_TOOL;
            }
            if (actionName.equals(ToolNames.DRAW_OCCUPANT_GROUP)) {
                sc = Shortcut.DRAW_OCC_GROUP_TOOL;
            }
            if (actionName.equals(ToolNames.DRAW_MEASURE_REGION)) {
                sc = Shortcut.MEASURE_REGION_TOOL;
            }
            if (actionName.equals(ToolNames.ADD_ATTRACTOR)) {
                sc = Shortcut.ATTRACTOR_TOOL;
            }
            if (actionName.equals(ToolNames.ADD_SINGLE_OCC_LOC)) {
                sc = Shortcut.SINGLE_OCC_TARGET_TOOL;
            }
            if (actionName.equals(ToolNames.DRAW_OCCUPANT_SOURCE)) {
                sc = Shortcut.OCC_SOURCE_TOOL;
            }

            //analysis tools
            if (actionName.equals(ToolNames.EXTRACT_ROOM)) {
                sc = Shortcut.ROOM_EXTRACTION_TOOL;
            }
            if (actionName.equals(ToolNames.MEASURE)) {
                sc = Shortcut.MEASUREMENT_TOOL;
            }

            // Only matched tools are recorded. put overwrites, so if two tools share an action
            // name, the later one in getTools order keeps the shortcut.
            if (sc != null) {
                shortcutToToolbarProps.put(sc, props);
            }
        }
    }

    /**
     * The first call runs the constructor and all of its hook and tool lookups; every later call
     * returns that same instance.
     */
    public static MerlinActionMap getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MerlinActionMap();
        }
        return INSTANCE;
    }

    /**
     * An empty override map makes every shortcut take its enum default. For example, SAVE goes
     * back to "ctrl S" and SAVE_AS goes back to no keystroke.
     */
    public void resetActionMap() {
        updateActionMap(Collections.emptyMap());
    }

    /**
     * Rebuilds the whole keystroke map from scratch: first defaults for every key not in
     * modifiedShortcuts, then the given overrides, then updateActions applies the result. Example:
     * with {"save" -> ctrl shift S}, the default pass skips "save", maps "open" to
     * getKeyStroke("ctrl O") and maps "saveAs" to getKeyStroke(""), which is null; the override
     * pass then maps SAVE to ctrl shift S.
     */
    public void updateActionMap(Map<String, KeyStroke> modifiedShortcuts) {

        Map<String, String> scKeyshortcuts = new HashMap<>();
        //populate the custom map with the default actionkeys
        for (Shortcut s : s_idToShortcutMap.values()) {
            // Keys present in the override map are skipped even when their override value is null,
            // so a null override leaves that shortcut with no binding instead of its default.
            if (!modifiedShortcuts.containsKey(s.key)) {// it's not overridden
                scKeyshortcuts.put(s.key, s.defaultShortcut);
            }
        }

        // Cleared after the defaults are gathered and before anything is written, so no keystroke
        // from an earlier call survives. Each shortcut ends up with either its default or its
        // override.
        shortcutToKeystrokeMap.clear();
        //now add the default key stroke bindings
        for (Entry<String, String> scKeyshortcut : scKeyshortcuts.entrySet()) {
            // KeyStroke.getKeyStroke(String) returns null for an empty or unparseable string, so
            // shortcuts declared without a default are still stored, with a null keystroke.
            KeyStroke ks = KeyStroke.getKeyStroke(scKeyshortcut.getValue());
            Shortcut shortcut = s_idToShortcutMap.get(scKeyshortcut.getKey());

            shortcutToKeystrokeMap.put(shortcut, ks);
        }

        // Applied after the default pass so overrides win. Overridden keys were already excluded
        // from that pass, so each known shortcut is written once.
        modifiedShortcuts.forEach((k, v) -> {
            Shortcut shortcut = s_idToShortcutMap.get(k);
            this.shortcutToKeystrokeMap.put(shortcut, v);
        });

        // Pushes the new map onto the UI. Without this step the map would change but no hook,
        // button or accelerator would see the change.
        updateActions();
    }

    /**
     * Applies the current keystroke map to the four kinds of targets gathered at construction:
     * hooks, toolbar tool buttons, the views toolbar and builder tool actions. A shortcut that is
     * missing from the map, or mapped to null, passes null to its targets.
     */
    private void updateActions() {
        for (Entry<Shortcut, Collection<UIHook>> entry : shortcutToUIHookMap.entrySet()) {
            for (UIHook op : entry.getValue()) {
                // Every hook registered under the same shortcut receives the same keystroke, for
                // example each hook added for one shortcut by repeated opsAdder calls.
                op.setKeyStroke(shortcutToKeystrokeMap.get(entry.getKey()));
            }
        }

        for (Entry<Shortcut, ToolProps> entry : shortcutToToolbarProps.entrySet()) {
            KeyStroke ks = shortcutToKeystrokeMap.get(entry.getKey());
            ToolProps props = entry.getValue();
            // Binds the keystroke for this tool on its own toolbar button through the shared gui
            // utility.
            guiUtil.keyboardShortcutUpdate(props.toolbarBtn, ks, props.action.getTool());
        }

        //views
        BiConsumer<Shortcut, String> viewTBShortcut = (s, n) -> {
            // The views toolbar is addressed by command name, because these view shortcuts have no
            // hook of their own.
            KeyStroke ks = shortcutToKeystrokeMap.get(s);
            guiUtil.keyboardShortcutUpdate(viewToolbar, ks, n);
        };
        viewTBShortcut.accept(Shortcut.PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
        viewTBShortcut.accept(Shortcut.TOP_VIEW, ToolNames.TOP_VIEW);
        viewTBShortcut.accept(Shortcut.FRONT_VIEW, ToolNames.FRONT_VIEW);
        viewTBShortcut.accept(Shortcut.LEFT_VIEW, ToolNames.LEFT_VIEW);

        //builder tools
        for (Entry<Shortcut, Tool> t : shortcutToToolBuilderAction.entrySet()) {
            // Adds the keystroke as an accelerator on the tool's action, which is looked up
            // through the model view's tool manager on each call.
            KeyStroke ks = shortcutToKeystrokeMap.get(t.getKey());
            Tool s = t.getValue();
            modelView.getTools().getToolAction(s).addAccelerator(ks);
        }
    }

    /**
     * Get the KeyStroke bound to the specified action
     *
     * @param actionKey the action for which to get the KeyStroke
     * @return the KeyStroke bound to the specified action
     */
    public KeyStroke getKeyStrokeForActionKey(String actionKey) {
        // Returns the keystroke set by the most recent updateActionMap. This is null for a
        // shortcut without a binding, and null for every key before the first update.
        Shortcut s = s_idToShortcutMap.get(actionKey);
        return shortcutToKeystrokeMap.get(s);
    }

    /**
     * Get the built-in default KeyStroke bound to the specified action
     *
     * @param actionKey the action for which to get the default KeyStroke
     * @return the default KeyStroke bound to the specified action
     */
    public KeyStroke getDefaultKeyStrokeForActionKey(String actionKey) {
        // Parsed from the enum string on every call, so user overrides are ignored. An empty
        // default yields null, and a key unknown to the enum throws NullPointerException.
        return KeyStroke.getKeyStroke(s_idToShortcutMap.get(actionKey).defaultShortcut);
    }

    /**
     * Get the action name
     *
     * @param s the enum value
     * @return The name of the MerlinOp, or the manual name entry if not loaded
     * from the UI, or View command name
     *
     */
    private String getActionNameForShortcut(Shortcut s) {
        // Resolves a display name by checking sources in a fixed order: the fixed override from
        // noChangeOpsAdder, the hooks' names, toolbar tool action names, the fixed view names, and
        // finally builder tool actions. The first source that knows the shortcut wins. For
        // example, PERSPECTIVE_VIEW takes the toolbar tool's name when that tool was found and
        // ToolNames.PERSPECTIVE_VIEW otherwise.
        if (shortcutToNameOverride.containsKey(s)) {
            return shortcutToNameOverride.get(s);
        }

        if (shortcutToUIHookMap.containsKey(s)) {
            // Collecting into a set keeps only distinct names, so several hooks that share one
            // name count once; the assertion requires exactly one distinct name.
            Set<String> opNames = shortcutToUIHookMap.get(s).stream()
                    .map(a -> (String) a.getValue(Action.NAME))
                    .collect(Collectors.toSet());
            assert (opNames.size() == 1);
            // If the hooks disagree and assertions are off, the first name the set's iterator
            // yields is returned, and that order is not defined.
            return opNames.isEmpty() ? "" : opNames.iterator().next();
        }

        if (shortcutToToolbarProps.containsKey(s)) {
            ToolProps props = shortcutToToolbarProps.get(s);
            return props.action.getName();
        }

        if (s_viewActionNameMap.containsKey(s)) {  // did not have an op
            return s_viewActionNameMap.get(s);
        }

        if (shortcutToToolBuilderAction.containsKey(s)) {
            Tool tool = shortcutToToolBuilderAction.get(s);
            return (String) modelView.getTools().getToolAction(tool).getValue(Action.NAME);
        }

        // Reached only when no source knows the shortcut. With assertions off, the caller gets an
        // empty name.
        assert false : s.key + " isn't in the map!";
        return "";
    }

    /**
     * Get the action name
     *
     * @param actionKey the enum value
     * @return The name of the MerlinOp, or the manual name entry if not loaded
     * from the UI, or View command name
     *
     */
    final String getActionNameForActionKey(String actionKey) {
        // The key must belong to the enum. Otherwise the Shortcut is null, and with assertions
        // enabled the fallback's message reads s.key and throws NullPointerException.
        Shortcut s = s_idToShortcutMap.get(actionKey);
        return this.getActionNameForShortcut(s);
    }

    /**
     * Get the tooltip for the specified action, preferring the long
     * description over the short one
     */
    final String getTooltipForActionKey(String actionKey) {
        Shortcut s = s_idToShortcutMap.get(actionKey);

        Action a = null;
        // Toolbar props come first, so for a tool shortcut the tooltip comes from the tool's
        // action, not from any hook.
        if (this.shortcutToToolbarProps.get(s) != null) {
            a = shortcutToToolbarProps.get(s).action;
        } else if (this.shortcutToUIHookMap.get(s) != null) {
            // Only the first hook in the list is consulted. The cast requires that hook to be a
            // Swing Action, or a ClassCastException is thrown.
            a = (Action) shortcutToUIHookMap.get(s).iterator().next();
        }

        if (a != null) {
            String tooltip = (String) a.getValue(Action.LONG_DESCRIPTION);
            // An empty long description also falls back to the short one. The result is still null
            // when both descriptions are missing.
            if (tooltip == null || tooltip.isEmpty()) {
                tooltip = (String) a.getValue(Action.SHORT_DESCRIPTION);
            }
            return tooltip;
        } else {
            return null;
        }
    }

    /**
     * get the label for the specified ShortcutType used for dialog tab headers
     *
     * @param st
     * @return the label
     */
    static String getLabelForShortcutType(ShortcutType st) {
        // Each label passes through Intl.intl, so tab headers follow the application's
        // localisation.
        switch (st) {
            case FILE:
                return Intl.intl("File");
            case EDIT:
                return Intl.intl("Edit");
            case MODEL:
                return Intl.intl("Model");
            case VIEW:
                return Intl.intl("View");
            case SIMULATION:
                return Intl.intl("Simulation");
            case RESULTS:
                return Intl.intl("Results");
            case HELP:
                return Intl.intl("Help");
            case SELECTION:
                return Intl.intl("Selection");
            case CONTEXT:
                return Intl.intl("Context");
            case TOOL:
                return Intl.intl("Tool");
            default:
                // Every current ShortcutType has its own case, so this label appears only for a
                // category added without one.
                return Intl.intl("General");
        }
    }

    /**
     * Get the list of action keys associated with the ShortcutType
     *
     * @param st the ShortcutType to get the list of action keys for
     * @return list of action keys
     */
    static List<String> getActionKeysForShortcutType(ShortcutType st) {
        // Keys come out in category-list order, which is enum declaration order.
        Collection<Shortcut> scsForShortcutType = getShortcutsForShortcutType(st);

        List<String> actionKeys = new ArrayList<>();
        for (Shortcut sc : scsForShortcutType) {
            actionKeys.add(sc.key);
        }

        return actionKeys;
    }

    /**
     * Returns read-only views over the static lists, so callers cannot add or remove shortcuts in
     * a category.
     */
    static Collection<Shortcut> getShortcutsForShortcutType(ShortcutType st) {
        switch (st) {
            case FILE:
                return Collections.unmodifiableList(s_fileSCs);
            case EDIT:
                return Collections.unmodifiableList(s_editSCs);
            case MODEL:
                return Collections.unmodifiableList(s_modelSCs);
            case VIEW:
                return Collections.unmodifiableList(s_viewSCs);
            case SIMULATION:
                return Collections.unmodifiableList(s_simSCs);
            case RESULTS:
                return Collections.unmodifiableList(s_resultsSCs);
            case HELP:
                return Collections.unmodifiableList(s_helpSCs);
            case SELECTION:
                return Collections.unmodifiableList(s_selectionSCs);
            case CONTEXT:
                return Collections.unmodifiableList(s_contextSCs);
            case TOOL:
                return Collections.unmodifiableList(s_toolSCs);
            default:
                assert false;
                // With assertions disabled, an unhandled category yields no shortcuts, which gives
                // an empty dialog tab.
                return Collections.emptyList();
        }
    }

    /**
     * Adapter used by the key customization dialog. Every method goes through getInstance, so the
     * first dialog call builds the singleton if nothing else has done so.
     */
    public static class MerlinCustomUIHelper implements CustomKeyAcceleratorDlg$ICustomKeyUIHelper {

        @Override
        public KeyStroke getKeyStrokeForID(String id) {
            return MerlinActionMap.getInstance().getKeyStrokeForActionKey(id);
        }

        public KeyStroke getDefaultKeyStrokeForID(String id) {
            return MerlinActionMap.getInstance().getDefaultKeyStrokeForActionKey(id);
        }

        public String getActionNameForID(String id) {
            return MerlinActionMap.getInstance().getActionNameForActionKey(id);
        }

        public String getTooltipForID(String id) {
            return MerlinActionMap.getInstance().getTooltipForActionKey(id);
        }

        /**
         * Hands the dialog's modified shortcuts to updateActionMap, which replaces all bindings:
         * any key not in the map reverts to its enum default.
         */
        public void saveToActionMap(Map<String, KeyStroke> modifiedShortcuts) {
            MerlinActionMap.getInstance().updateActionMap(modifiedShortcuts);
        }

        /**
         * Produces one (label, action keys) pair per ShortcutType in enum declaration order, so
         * the File tab comes first and the Tool tab last.
         */
        public Collection<Pair<String, Collection<String>>> getTabStrings() {
            Collection<Pair<String, Collection<String>>> allTabStrings
                    = new ArrayList<>();
            for (ShortcutType iST : ShortcutType.values()) {
                String tabLabel = MerlinActionMap.getLabelForShortcutType(iST);
                List<String> actionKeys;
                // Only these three tabs are sorted by display name; all other tabs keep enum
                // order.
                if (iST.equals(ShortcutType.TOOL) || iST.equals(ShortcutType.SELECTION)
                        || iST.equals(ShortcutType.CONTEXT)) {
                    //presort tool list
                    actionKeys = getSortedActionKeys(iST);
                } else {
                    actionKeys = MerlinActionMap.getActionKeysForShortcutType(iST);
                }
                // Built with the raw Pair constructor; the label and key list match the declared
                // element types.
                Pair<String, Collection<String>> stringsAndKeys
                        = new Pair(tabLabel, actionKeys);
                allTabStrings.add(stringsAndKeys);
            }

            return allTabStrings;
        }

        //for alphabetical sorting of the selection/tool/context shortcuts
        private List<String> getSortedActionKeys(ShortcutType iST) {
            // Orders a category's keys by display name using String natural order, which is
            // case-sensitive. For example, a key named "Orbit" sorts before one named "Zoom".
            // Shortcuts with equal names keep whatever order the HashMap iteration produced.
            Collection<Shortcut> scs = MerlinActionMap.getShortcutsForShortcutType(iST);

            Map<String, String> toolNames = new HashMap<>();
            for (Shortcut sc : scs) {
                // Each name comes from getActionNameForID, so sorting one tab resolves the full
                // name chain for every shortcut in that category.
                toolNames.put(sc.key, getActionNameForID(sc.key));
            }

            // convert the map entries to a list
            List<Map.Entry<String, String>> sortList = new ArrayList(toolNames.entrySet());
            // sort by action name
            sortList.sort(Map.Entry.comparingByValue());

            List<String> newActionKeys = new ArrayList<>();
            for (Map.Entry<String, String> keyVal : sortList) {
                newActionKeys.add(keyVal.getKey());
            }
            return newActionKeys;
        }
    }

    /*
     * For doc see IKeyboardAcceleratorHelper.
     */
    public static class MerlinKeyboardAcceleratorIOHelper implements IKeyboardAcceleratorHelper {

        /**
         * The application whose data directory holds the key-binding file.
         */
        private final MerlinApp d_merApp;

        public MerlinKeyboardAcceleratorIOHelper(MerlinApp merApp) {
            d_merApp = merApp;
        }

        public String getDefaultFileLocation() {
            // Concatenated without adding a separator, so getAppDataDir must already end with one
            // for the file to sit inside that directory.
            return d_merApp.getAppDataDir() + "keybindings.json";
        }

        /**
         * Same full replacement as the dialog path: keys not in the map revert to their defaults.
         */
        public void updateActionMap(Map<String, KeyStroke> mapCustomKeyStrokes) {
            MerlinActionMap.getInstance().updateActionMap(mapCustomKeyStrokes);
        }

        public Collection<String> getSortedActionList() {
            // Covers every constant, sorted by String natural order. For example, "about" comes
            // before "addBackgroundImage" because 'b' precedes 'd'.
            Collection<String> actionKeyStrings = Arrays.stream(Shortcut.values())
                    .map(e -> e.key)
                    .sorted()
                    .collect(Collectors.toList());
            return actionKeyStrings;
        }

        public KeyStroke getKeyStrokeForActionKey(String actionKey) {
            return MerlinActionMap.getInstance().getKeyStrokeForActionKey(actionKey);
        }

    }

    /**
     * Each constant pairs a string key used as its identifier by both helpers, a default keystroke
     * string in KeyStroke.getKeyStroke format, and a category that decides its list and dialog
     * tab. Declaration order matters, because the category lists and the unsorted tabs follow it.
     */
    public enum Shortcut {

    //File
        NEW("new", "ctrl N", FILE), OPEN("open", "ctrl O", FILE), SAVE("save", "ctrl S", FILE), SAVE_AS("saveAs", FILE),
        EDIT_PREFERENCES("editPreferences", FILE),
        SCREENSHOT("screenshot", FILE),
        IMPORT("import", FILE), WRITE_MESH("writeMesh", FILE), WRITE_VIEWS("writeViews", FILE), WRITE_VIS("writeVis", FILE),
        //Edit
        UNDO("undo", "ctrl Z", EDIT), REDO("redo", "ctrl Y", EDIT), UNDO_EDIT("undoEdit", "ctrl shift Z", EDIT), REDO_EDIT("redoEdit", "ctrl shift Y", EDIT),
        COPY("copy", "ctrl C", EDIT), PASTE("paste", "ctrl V", EDIT),
        /**
         * "DELETE" and "ESCAPE" are bare key names, so they parse as key presses with no modifier.
         */
        DELETE("delete", "DELETE", EDIT), CLEAR_SELECTION("clearSelection", "ESCAPE", EDIT),
        FIND("find", "ctrl F", EDIT), HIDE("hide", "alt shift H", EDIT), SHOW("show", "alt shift S", EDIT),
        SHOW_ALL("showAll", "alt shift A", EDIT),
        FILTER("filter", "alt shift F", EDIT),
        //Model
        NEW_GROUP("newGroup", MODEL),
        EDIT_OCC_PROFILE_LIBS("editOccProfLibs", MODEL),
        EDIT_MATERIALS("editMaterials", MODEL),
        EDIT_ANIMATIONS("editAnimations", MODEL),
        EDIT_SCENARIOS("editScenarios", MODEL),
        BIM_EXTRACTION("extractFromBim", MODEL),
        ADD_BACKGROUND_IMAGE("addBackgroundImage", MODEL), EDIT_OCC_PROFILES("editOccProfiles", MODEL), EDIT_VEHICLE_SHAPES("editVehicleShapes", MODEL), EDIT_ASSIST_TEAMS("editAssistTeams", MODEL),
        NEW_BEHAVIOR("newBehavior", MODEL),
        ADD_OCCS("addOccupants", MODEL),
        EDIT_OCC_GROUP_TYPES("editOccGroupTypes", MODEL),
        CREATE_ELEVATOR("createElevator", MODEL),
        NEW_VIEW_FROM_CAM("newViewFromCamera", MODEL),
        MERGE_ROOMS("mergeRooms", "ctrl M", MODEL), SEPARATE_ROOMS("separateRooms", "ctrl P", MODEL),
        ADD_OCCUPANT_SOURCE("addOccupantSource", MODEL), NEW_FLOOR("newFloor", MODEL),
        NEW_QUEUE("addQueue", MODEL),
        NEW_ATTRACTOR_TEMPLATE("addAttractorTemplate", MODEL),
        //View
        RESET_VIEW("resetView", "ctrl R", VIEW), FILL_VIEW("fillSelection", VIEW), RESET_TO_SELECTION("resetToSelection", "ctrl E", VIEW),
        /**
         * Single-character defaults such as "1" parse as a plain key press with no modifier.
         */
        PERSPECTIVE_VIEW("perspectiveView", "1", VIEW), TOP_VIEW("topView", "2", VIEW), FRONT_VIEW("frontView", "3", VIEW), LEFT_VIEW("leftView", "4", VIEW),
        SHOW_VIEW("showView", VIEW),
        SHOW_ALL_FLOORS("showAllFloors", VIEW),
        EDIT_SNAP_GRID("editSnapGrid", VIEW),
        //Simulation 
        EDIT_SIM_PARAMS("editSimParams", SIMULATION),
        RUN_INFERNO("runInferno", SIMULATION),
        DEBUG_INFERNO("debugInferno", SIMULATION),
        RESUME_INFERNO("resumeInferno", SIMULATION),
        //Results
        BEHEMOTH("behemoth", RESULTS),
        DOOR_FLOW_PLOTS("doorTimeHistoryPlots", RESULTS), ROOM_USAGE_PLOTS("roomTimeHistoryPlots", RESULTS), SHOW_SUMMARY_FILE("showSummary", RESULTS),
        //Help
        SAVE_OUTPUT_LOG("saveOutputLog", HELP), ABOUT_DLG("about", HELP), CHECK_UPDATES("checkForUpdates", HELP), LICENSE("license", HELP),
        //Context Menu
        EDIT_PROPS("editProps", CONTEXT),
        NEW_GROUP_CONTEXT("newGroup_context", CONTEXT), CHANGE_GROUP("changeGroupNode", CONTEXT),
        BIM_EXTRACTION_CONTEXT("extractFromBimContext", CONTEXT),
        NEW_BEHAVIOR_CONTEXT("newBehavior_context", CONTEXT),
        NEW_QUEUE_CONTEXT("newQueue_context", CONTEXT),
        NEW_ATTRACTOR_TEMPLATE_CONTEXT("newAttractorTemplate_context", CONTEXT),
        CONVERT_TO_ATTRACTOR_TEMPLATE_CONTEXT("convertToAttractorTemplate_context", CONTEXT),
        CAPTURE_CAMERA("captureCamera", CONTEXT),
        ENABLE("enable", CONTEXT), DISABLE("disable", CONTEXT),
        RENAME("rename", CONTEXT),
        IGNORE_IMPORTED_GEOM("ignoreImportedGeom", CONTEXT),
        CLOSE_GAPS("closeGaps", CONTEXT), REMOVE_VERTS("removeExtraVerts", CONTEXT), ADD_BACKGROUND_QUAD("addBackgroundQuad", CONTEXT),
        NEW_AGENT_SEEDS("newAgentSeeds", CONTEXT),
        SORT_BY_FLOOR("sortByFloor", CONTEXT), SORT_ALPHA("sortAlpha", CONTEXT),
        SET_ONEWAY_DOORS("setOneWayDoors", CONTEXT),
        SET_ACTIVE_FLOOR("setActiveFloor", CONTEXT),
        SET_Z("setZ", CONTEXT),
        ALIGN_BLOCKAGE_NORMAL("alignBlockageNormal", CONTEXT),
        ORIENT_OCCS("orientOccs", CONTEXT),
        PRIORITIZE_ON_DIST("prioritizeOnDist", CONTEXT),
        RANDOMIZE_ORIENT("randomizeOrient", CONTEXT),
        MERGE_IMPORTED_GEOM("mergeImportedGeom", CONTEXT),
        CONVERT_TO_BLOCKAGE("convertToBlockage", CONTEXT),
        ADD_OCCTARGETS_FROM_OCCS("addOccTargetsFromOcc", CONTEXT), ADD_OCCS_FROM_OCCTARGETS("addOccsFromOccTargets", CONTEXT),
        RANDOMIZE_OCC_POSITIONS("randomizeOccPos", CONTEXT),
        REDUCE_POPULATION("reducePopulation", CONTEXT),
        NEW_VIEW_FROM_CAMERA_CONTEXT("newViewFromCamera_context", CONTEXT),
        NEW_PROFILE("newProfile", CONTEXT), NEW_VEHICLE_SHAPE("newVehicleShape", CONTEXT), NEW_ASSIST_TEAM("newAssistTeam", CONTEXT),
        CREATE_OCCUPANT_GROUP("createOccupantGroup", CONTEXT), CREATE_SINGLE_OCCUPANT_GROUP("createSingleOccupantGroup", CONTEXT),
        NEW_OCC_GROUP_TYPE("newOccupantGroupType", CONTEXT),
        REMOVE_IMPORTED_TEX_UV("removeImportedTexUV", CONTEXT),
        ADD_QUEUE_PATH("addQueuePath", CONTEXT),
        ADD_QUEUE_PATH_NODE("addQueuePathNode", CONTEXT),
        ADD_QUEUE_SERVICE("addQueueService", CONTEXT),
        //Manipulation Tool
        MOVE_MANIP_TOOL("moveTool", TOOL),
        ROTATE_MANIP_TOOL("rotateTool", TOOL),
        MIRROR_MANIP_TOOL("mirrorTool", TOOL),
        //View Tools
        SELECT_TOOL("selectionTool", TOOL),
        ORBIT_TOOL("orbitTool", TOOL),
        ROAM_TOOL("roamTool", TOOL),
        PAN_TOOL("panTool", TOOL),
        ZOOM_TOOL("zoomTool", TOOL),
        ZOOM_BOX_TOOL("zoomBoxTool", TOOL),
        //2D Region/Wall Building Tools
        POLY_ROOM_TOOL("polyRoomTool", TOOL),
        RECT_ROOM_TOOL("rectRoomTool", TOOL),
        THIN_WALL_TOOL("thinWallTool", TOOL),
        THICK_WALL_TOOL("thickWallTool", TOOL),
        ADD_BLOCKAGE_TOOL("addBlockageTool", TOOL),
        ONE_STAIR_TOOL("oneStepStairTool", TOOL),
        TWO_STAIR_TOOL("twoStepStairTool", TOOL),
        ONE_RAMP_TOOL("oneStepRampTool", TOOL),
        TWO_RAMP_TOOL("twoStepRampTool", TOOL),
        //Tools to Place Objects
        DRAW_DOOR_TOOL("drawDoorTool", TOOL),
        DRAW_OCC_TOOL("drawOccupantTool", TOOL),
        DRAW_OCC_GROUP_TOOL("drawOccupantGroupTool", TOOL),
        MEASURE_REGION_TOOL("measurementRegionTool", TOOL),
        ATTRACTOR_TOOL("attractorTool", TOOL),
        SINGLE_OCC_TARGET_TOOL("occTargetTool", TOOL),
        OCC_SOURCE_TOOL("occupantSourceTool", TOOL),
        //Analysis Tools    
        ROOM_EXTRACTION_TOOL("roomExtractionTool", TOOL), MEASUREMENT_TOOL("measurementTool", TOOL),
        //Selection
        SELECT_BY_COLOR("selectByColor", SELECTION), SELECT_BY_MATERIAL("selectByMaterial", SELECTION), SELECT_CONFLICTS("selectConflicts", SELECTION),
        SELECT_CONNS("selectConnectedComponents", SELECTION),
        SELECT_CUSTOM_OCCUPANTS("selectCustomOccupants", SELECTION), SELECT_INVALID_OBJECTS("selectInvalidObjects", SELECTION),
        SELECT_INVALID_OBJECTS_MODERATE("selectWarningObjs", SELECTION),
        SELECT_OCCS("selectOccupants", SELECTION),
        SELECT_OCC_TARGETS("selectOccTargets", SELECTION),
        SELECT_ROOM_BLOCKAGES("selectRoomBlockages", SELECTION),
        SELECT_BLOCKAGE_ROOMS("selectBlockageRooms", SELECTION),
        SELECT_REFERENCING("selectReferencing", SELECTION), SELECT_SUBITEMS("selectSubitems", SELECTION),
        SELECT_NON_GROUP_DESCENDANTS("selectNonGroupDescendants", SELECTION),
        SHOW_REFERENCING_OBJECTS("showReferencingObjects", SELECTION), SHOW_TAGGED_OBJECTS("showTaggedObjects", SELECTION), SHOW_OVERRIDING_SCENARIOS("showOverridingScenarios", SELECTION);

        /**
         * Must be unique among constants, because it is the lookup key in s_idToShortcutMap.
         */
        public final String key;
        /**
         * Empty when the constant declares no default; updateActionMap turns that into a null
         * keystroke.
         */
        public final String defaultShortcut;
        /**
         * Decides both the static category list and the dialog tab the shortcut appears in.
         */
        public final ShortcutType category;

        /**
         * Constructor for shortcuts that have no default key; it delegates with an empty default
         * string.
         */
        private Shortcut(String k, ShortcutType s) {
            this(k, "", s);
        }

        private Shortcut(String k, String d, ShortcutType s) {
            key = k;
            defaultShortcut = d;
            category = s;
        }
    }

    /**
     * Declaration order sets the dialog tab order in getTabStrings, and every constant needs a
     * case in the static block and in both switch methods above.
     */
    enum ShortcutType {
        FILE, 
        EDIT, 
        MODEL, 
        VIEW, 
        SIMULATION, 
        RESULTS,
        HELP, 
        SELECTION, 
        CONTEXT,
        TOOL, 
    }
}
