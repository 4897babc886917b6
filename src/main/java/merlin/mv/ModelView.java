/*
 * Builds the main model view: a render component showing two global display managers over one
 * MerlinData, a ToolManager full of navigation, selection, creation, transform, behavior and queue
 * tools, and the toolbars, View menu and status bar around them. The constructor wires these in a
 * fixed order: display managers, draw modes and view actions first, then tools and cameras, then
 * toolbars and menu, and last the initial camera, current tool and data observer. Data events
 * reach update, which refreshes display props, display managers, tool enablement and cameras, and
 * runs a full reset when a model is loaded or imported. setMainCamera switches between the 2D and
 * 3D draw modes, restores that mode's last tool, rebuilds the layouts and enables or disables the
 * creation tools. Animation sessions, rendering preferences and per-type visibility filters are
 * also run from here, with preference writes going through UIHook operations.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.UnitsAction;
import merlin.actions.importgeom.Import;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AQueueElementBuilder;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRegionDropper;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.AttractorBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.builders.ChangeTagsActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.builders.GotoOccActionBuilder;
import merlin.builders.LookAtActionBuilder;
import merlin.builders.MeasurementRegionBuilder;
import merlin.builders.OccSourceBuilder;
import merlin.builders.OccTargetBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.SimpleActionBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.ToolNames;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.builders.queues.QueuePathBuilder;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.ViewProps;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.PropPanel;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.AttractorBuilderDisplay;
import merlin.mv.displays.CreateAttractorBuilderDisplay;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.OccTargetBuilderDisplay;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.displays.QueuePathBuilderDisplay;
import merlin.mv.displays.QueueServiceBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRegionPanel;
import merlin.mv.gui.NewAttractorPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewOccSourcePanel;
import merlin.mv.gui.NewOccTargetPanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewAbandonOccTargetsPnl;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewChangeTagsPnl;
import merlin.mv.gui.behaviors.NewCreateAttractorPnl;
import merlin.mv.gui.behaviors.NewDestroyAttractorPnl;
import merlin.mv.gui.behaviors.NewEmptyPnl;
import merlin.mv.gui.behaviors.NewGotoCurrentAttractorPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoExitsPnl;
import merlin.mv.gui.behaviors.NewGotoOccPanel;
import merlin.mv.gui.behaviors.NewGotoOccTargetPnl;
import merlin.mv.gui.behaviors.NewGotoQueuePnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewLookAtPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.gui.queues.NewQueuePathNodePnl;
import merlin.mv.gui.queues.NewQueuePathPnl;
import merlin.mv.gui.queues.NewQueueServicePnl;
import merlin.mv.manip.ManipHook;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRegionTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewAttractorTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewSingleOccTargetTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.OccSourceTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.CreateAttractorTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoExitsTool;
import merlin.mv.tools.behaviors.GotoOccTargetsTool;
import merlin.mv.tools.behaviors.GotoQueuesTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.mv.tools.queues.QueueElementTool;
import merlin.mv.tools.queues.QueuePathNodeTool;
import merlin.mv.tools.queues.QueuePathTool;
import merlin.mv.tools.queues.QueueServiceTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccSourceProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.animate.Animator;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.TimeAnimator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.animate.StatusView;
import thunderheadeng.gui.animate.TimeView;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.AxesScene;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.GradientBG;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderFile;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.ManipFunc;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.BitOptions;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;
import merlin.geom.IMerlinDispProps$BlockageOptions;
import merlin.builders.RoomGeomBuilder$BooleanOp;
import merlin.builders.SimpleActionBuilder$Type;

/**
	The GUI view.
*/
public class ModelView implements ColorChangedListener, IToolController, IEventObserver
{
//{{{ CONSTANTS

	/** Data change message sent when resetting view. */
	public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";
	
	/** Data change message sent when animation changes. */
	public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION";
	
//}}}

//{{{ VARIABLES

	private final MerlinData d_data;
	
	/** Main container inside of view. */
	private final JComponent d_panel;
	private final JMenu d_menu;
	
	private final AxesScene d_axes = new AxesScene();
	private final GradientBG d_background = new GradientBG(1, 0, 0.15f);
	
	/**
	 * Holds only the current cursor tool; updateCurrentTool clears it and adds the new tool, and
	 * updateLayout puts it in the on-screen layout but not in the file layout, so cursor guides
	 * stay out of rendered files.
	 */
	private final SceneRenderer d_toolLayer = new SceneRenderer();
	
	/** rendering panel on screen */
	final RenderComponent d_renderComp;
	/**
	 * Renders the same component to a file; updateLayout gives it its own layout with the same
	 * background and scenes as the screen, but without the axes indicator or tool layer.
	 */
	private final RenderFile d_renderFile;
	
	/**
	 * View over the main scene of d_dispMgr; whether its camera is perspective or orthographic
	 * decides the layout in updateLayout and whether the grid and origin can show in
	 * updateGridSnapperDisplay.
	 */
	private final View d_mainView;
	
	/** displays of the main origin */
	private final OriginDisp d_origin = new OriginDisp();
	
	private final MerlinColors d_colors;
	
	/**
	 * Display options shared with the display managers; the constructor seeds room and
	 * occupant-target coloring from preferences, and savePreferences writes both back.
	 */
	MerlinDispProps d_dispProps;
	
	//{{{ ACTIONS
	private final BooleanAction d_realisticAction;
	private final BooleanAction d_realisticOutlinesAction;
	private final BooleanAction d_solidOutlinesAction;
	private final BooleanAction d_showGuidesAction;
	/** if selected, draw the mouse pointer */
	private final BooleanAction d_showPointerAction;
	
	/**
	 * Both are UseWireframeAction instances that differ only in their last flag; together with the
	 * realistic and outline actions they fill d_appearanceBox, and updateDrawProps decides which
	 * of the five shows as selected.
	 */
	private final BooleanAction d_wireframeAction;
	private final BooleanAction d_solidAction;
	
	/**
	 * Navigation-geometry toggle kept out of d_filterActions so the toolbar and View menu can
	 * place it on its own; reset still updates it together with the list.
	 */
	private final ModelView$FilterAction<IEgressComp> d_showNavGeomVisAction;
	private final BooleanAction d_showNavMeshTrisAction;
	
	/**
	 * One toggle per object type; this one list feeds the view-options toolbar buttons, the Show
	 * Object Types menu and reset, so an entry added here appears in all three.
	 */
	private final List<ModelView$FilterAction<?>> d_filterActions;
	
	/**
	 * An action's index equals its enum value's ordinal, because the constructor appends one
	 * action per value in values() order; updateColorBy depends on this.
	 */
	private final List<ModelView$ColorRoomsByAction> d_colorRoomsByActions;
	private final List<ModelView$ColorOccTargetsByAction> d_colorOccTargetsByActions;
	
	/**
	 * Occupant display styles listed in the Occupant Display menu, each built with an
	 * AgentRenderer entity-type constant.
	 */
	private final BooleanAction d_etMD5GenericAction;
	private final BooleanAction d_etMD5CasualAction;
	private final BooleanAction d_etMD5SimpleDisksAction;
	private final BooleanAction d_etMD5SimpleSpheresAction;
	private final BooleanAction d_etMD5SimpleCylAction;
	
	private final List<BooleanAction> d_colorAgentsByActions;
	
	/**
	 * Both toggles are read by updateGridSnapperDisplay and only take effect while the main camera
	 * is orthographic.
	 */
	private final BooleanAction d_showSnapGridAction;
	private final BooleanAction d_showOriginAction;
	private final BooleanAction d_showStairDirArrowAction;
	private final BooleanAction d_showOnewayAction;
	private final BooleanAction d_showBlockageCadSearchAction;
	//}}}
	
	/** op for adding queue services */
	private final UIHook d_queueServiceUIHook;
	/** op for adding queue paths */
	private final UIHook d_queuePathUIHook;
	/** op for adding queue path nodes */
	private final UIHook d_queueNodeUIHook;
	
	/**
	 * Built once in the constructor; d_navToolbar is the only one whose contents change later,
	 * through updateNavToolbar.
	 */
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_viewToolbar;
	private final JToolBar d_navToolbar;
	private final JToolBar d_creationToolbar;
	private final JToolBar d_editToolbar;
	private final JToolBar d_utilityToolbar;
	
	private final guiStatusMessage d_statusMessage;
	private final guiStatusBar d_statusBar;
	
	/**
	 * Holds the five render-mode actions; it keeps no mode of its own, since choosing an entry
	 * runs that action and updateDrawProps selects the entry matching the current draw mode.
	 */
	private final guiComboBox<Action> d_appearanceBox;
	
	//{{{ TOOLS
	/** selection function shared by the navigation tools */
	private final SelectionFunc d_selFunc;
	
	/** set of all tools for viewing and editing model */
	final ToolManager d_tools;
	
	//{{{ PASSIVE TOOLS
	/** default tool for selecting/manipulating objects in 3D */
	private final CursorTool d_selectionTool3D;
	
	/** default tool for selecting/manipulating objects in 2D */
	private final CursorTool d_selectionTool2D;
	
	/** for selecting points via a function. */
	final CursorTool d_pointPickerTool;
	
	/** composite 3D navigation tool */
	private final CursorTool d_compositeViewTool3d;
	
	/** tool for orbiting */
	private final CursorTool d_orbitTool;
	/** roaming navigation tool */
	private final CursorTool d_modGameRoamTool;
	/** panning tool */
	private final CursorTool d_dragTool;
	/** zooming tool */
	private final CursorTool d_zoomTool;
	/** zooming box tool */
	private final CursorTool d_zoomBoxTool;
	//}}}
	
	//{{{ FUNCTIONAL TOOLS
	/** floor extraction */
	private final FloorExtractionTool d_floorExtractTool;
	/** take a measurement */
	private final MeasureTool d_measureTool;
	/**
	 * Registered with plain names and no icon, and placed on the creation toolbar only while
	 * MerlinApp.isDev() is true.
	 */
	private final DeveloperTool d_developerTool;
	
	//{{{ POLY/RECT/ETC. TOOLS
	private final NewRectTool<?> d_measurementRegionTool;
	private final OccSourceTool d_occSourceTool;
	//}}}
	
	//{{{ MANIPULATION TOOLS
	private final ManipHook d_manipListener;
	/**
	 * Picker used during manipulation; it shares d_snapper's pick root but has occlusion filtering
	 * turned off.
	 */
	private final GeomPicker d_manipSnapper;
	//}}}
	
	private final GeomPicker d_snapper;
	
	/**
	 * Holds the editor of every registered tool that supplies one, plus the selection editor;
	 * createMainPanel places it above the tool area.
	 */
	final PropPanel d_toolPropsPanel;
	
	//{{{ CREATION TOOLS
	private final NewPolyTool d_openSpacePolyTool;
	private final NewRectTool<?> d_openSpaceRectTool;
	private final NewWallSubTool d_wallTool;
	private final ThinWallTool d_thinWallTool;
	/**
	 * Stair and ramp tools each come as one-point and two-point versions, paired with builders and
	 * panels of the matching CorridorBuilder.Mode.
	 */
	private final NewStairTool2Pt d_stairTool2Pt;
	private final NewStairTool1Pt d_stairTool1Pt;
	private final NewRampTool2Pt d_rampTool2Pt;
	private final NewRampTool1Pt d_rampTool1Pt;
	/** new occupant */
	private final NewAgentTool d_newAgentTool;
	/** new occupant region */
	private final NewAgentRegionTool d_newAgentRegionTool;
	private final NewDoorTool d_newDoorTool;
	private final NewBlockageTool d_newBlockageTool;
	/** new attractor */
	private final NewAttractorTool d_newAttractorTool;
	/** new occupant location */
	private final NewSingleOccTargetTool d_newSingleOccTargetTool;
	/**
	 * Translate, rotate and mirror are enabled only while TransformAction.getValidObjs returns
	 * objects; updateTransformToolEnabled keeps them in step.
	 */
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final MirrorTool d_mirrorTool;
	//}}}
	
	//{{{ SNAP STUFF
	/** snaps points to the grid */
	final GridSnapper d_gridSnapper;
	/** displays the snap grid */
	final GridSnapperDisp d_gridSnapperDisp;
	//}}}
	//}}}
	//}}}
	
	//{{{ CAMERAS
	public static final int CAM_TOP = 0;
	/**
	 * Indexes into d_cameras and d_camResetDirs; getResetDirs treats CAM_PERSP differently from
	 * the three orthographic slots.
	 */
	public static final int CAM_FRONT = 1;
	public static final int CAM_LEFT = 2;
	public static final int CAM_PERSP = 3;
	
	/** there is one camera for each mode: TOP, FRONT, LEFT, PERSP */
	final Camera[] d_cameras = new Camera[4];
	
	/**
	 * Per-camera pairs of (up, view) directions, indexed like d_cameras; resetCameras passes the
	 * view direction first and the up direction second to Camera.reset.
	 */
	private final Pair<Vector3d, Vector3d>[] d_camResetDirs = new Pair[4];
	//}}}
	
	//{{{ DRAW MODES
	static class DrawMode
	{
		/** how to draw this draw mode */
		public SceneRenderOptions props;
		
		/** the viewing tool that should be used when in this mode */
		public Tool currentTool;
	}
	
	/** the draw mode for the current view */
	ModelView.DrawMode d_drawMode;
	
	/** for 3D views */
	private final ModelView.DrawMode d_drawMode3d;
	/** for 2D plan views */
	private final ModelView.DrawMode d_drawMode2d;
	//}}}
	
	final GlobalDisplayMgr d_dispMgr;
	/**
	 * Second display manager over the same data, handed to the transform manips; every update,
	 * camera change, layout and render setting applied to d_dispMgr is applied to this one as
	 * well.
	 */
	final GlobalDisplayMgr d_xformDispMgr;
	final NavMeshTriDispMgr d_navMeshTris;
	
	//{{{ PROPERTY EDITORS
	/** the master editor, all other editors are in this */
	final SelectionEditorPanel d_selectionEditorPanel;
	//}}}
	
	private Optional<ModelView.TimeAnimInfo> d_animInfo = Optional.empty();
	
	/** The session used for animating. */
	private final MVAnimSession d_animSession = new MVAnimSession();
	
	/**
	 * Wraps the render component so an animation's time controls can be added at its south edge
	 * and removed again by stopAnimation.
	 */
	private JPanel d_middlePanel;
	
//}}}

//{{{ CONSTRUCTOR

	public ModelView(final MerlinData data, final MerlinColors colors)
	{
		MerlinApp app = MerlinApp.getApp();
		
		d_data = data;
		d_colors = colors;
			
		// Old preference keys are migrated here, before the render component reads its default
		// surface properties from the preferences a few lines below.
		upgradePrefs();
		
		// Instance field initializers, including the reset, fill and snap-grid hooks that are
		// handed this, have already run by the time the body reaches this line.
		d_dispMgr = new GlobalDisplayMgr(data, this);
		d_xformDispMgr = new GlobalDisplayMgr(data, this);
		
		// Use gamma correction by default.
		SurfaceProps props = RenderPrefs.getDefaultSurfaceProps(MerlinPrefs.instance());
		
		d_renderComp = new RenderComponent(props);
		// OR-ing keeps whatever options the root panel already has and adds gamma correction on
		// top.
		d_renderComp.getRootPanel().setOptions(d_renderComp.getRootPanel().getOptions() | RenderPanel.OPT_GAMMA_CORRECT);
		
		d_renderFile = new RenderFile(d_renderComp);
		
		d_mainView = new View(d_renderComp, d_dispMgr.mainScene.scene);
		
		// Display props take the main display manager's wireframe tester, so both display managers
		// draw from the same props.
		d_dispProps = new MerlinDispProps(data, colors, d_dispMgr.getWireframeTester());
		d_navMeshTris = new NavMeshTriDispMgr(d_data, d_dispMgr.mainScene.scene);
		
		//{{{ CONFIG DRAW MODES
		//{{{ DRAW MODE 3D
		d_drawMode3d = new ModelView.DrawMode();
		// Each draw mode starts from its own saved wireframe, materials and outline flags, with
		// auto-clip off and camera-local lighting; savePreferences writes the same flags back
		// under the same keys.
		d_drawMode3d.props = new SceneRenderOptions();
		d_drawMode3d.props.setAutoClip(false);
		d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp3d));
		d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp3d));
		d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp3d));
		d_drawMode3d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		//}}}
		
		//{{{ DRAW MODE 2D
		d_drawMode2d = new ModelView.DrawMode();
		d_drawMode2d.props = new SceneRenderOptions();
		d_drawMode2d.props.setAutoClip(false);
		d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp2d));
		d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp2d));
		d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp2d));
		d_drawMode2d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		//}}}
		
		d_drawMode = d_drawMode3d;
		//}}}
		
		//{{{ ACTIONS
		d_realisticAction = new ShowRealisticAction(this, false);
		d_realisticOutlinesAction = new ShowRealisticOutlinesAction(this, false);
		d_solidOutlinesAction = new ShowOutlinesAction(this, false);
		// The initial selection of both toggles comes from preferences, and savePreferences stores
		// their current state under the same keys.
		d_showGuidesAction = new ToolUpdateBoolAction(this, Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(MerlinPrefs.ShowGuidesProp));
		d_showPointerAction = new ToolUpdateBoolAction(this, Intl.intl("Show System Mouse"), app.getPrefs().getBoolean(MerlinPrefs.ShowSystemMouseProp));
		
		d_showNavGeomVisAction = new ModelView$FilterAction<>(
			Intl.intl("Show Navigation Geometry"),
			merlin.gui.guiUtil.loadMerlinIcon("mesh16.png"),
			true,
			IEgressComp.class,
			Filters.alwaysFalse()
		);
		
		d_filterActions = new ArrayList<>();
		
		// Unlike the other filter actions, imported geometry gets a DescendentFilter over the
		// data's scene geometry rather than Filters.alwaysFalse().
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Imported Geometry"),
			merlin.gui.guiUtil.loadMerlinIcon("composite16.png"),
			true,
			ImportedGeom.class,
			new ModelView$DescendentFilter<>(d_data, d_data.sceneGeom)
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Background Image"),
			merlin.gui.guiUtil.loadMerlinIcon("backgroundImage16.gif"),
			true,
			RasterImage.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Occupants"),
			merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
			true,
			EgressAgent.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Behaviors"),
			merlin.gui.guiUtil.loadMerlinIcon("script16.png"),
			true,
			IBehaviorAction.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Queues"),
			merlin.gui.guiUtil.loadMerlinIcon("queue16.png"),
			true,
			IQueueElement.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Occupant Sources"),
			merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
			true,
			OccSourceObj.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Measurement Regions"),
			merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"),
			true,
			MeasurementRegionObj.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show View Objects"),
			merlin.gui.guiUtil.loadMerlinIcon("cameras16.png"),
			true,
			ICameraObj.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Triggers"),
			EntryPointFactory.attractorIcon,
			true,
			Attractor.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Occ Targets"),
			EntryPointFactory.occTargetIcon,
			true,
			OccTarget.class,
			Filters.alwaysFalse()
		));
		
		d_filterActions.add(new ModelView$FilterAction<>(
			Intl.intl("Show Obstacles"),
			EntryPointFactory.blockageIcon,
			true,
			EgressBlockage.class,
			Filters.alwaysFalse()
		));
		
		d_showNavMeshTrisAction = new ModelView$DisplayVisToggleAction(this);
		d_wireframeAction = new UseWireframeAction(this, Intl.intl("Wireframe"), Intl.intl("Show geometry as outlines only"), false, "merlin/icons/wireframe.png", true);
		d_solidAction = new UseWireframeAction(this, Intl.intl("Solid"), Intl.intl("Show geometry as solids"), false, "merlin/icons/solid.png", false);
		
		d_colorRoomsByActions = new ArrayList<>();
		
		// Actions are appended in values() order so each action's index matches its enum ordinal,
		// which updateColorBy uses to select the right one.
		for(MerlinDispProps.ColorRoomsBy c : MerlinDispProps.ColorRoomsBy.values())
		{
			d_colorRoomsByActions.add(new ModelView$ColorRoomsByAction(this, c));
		}
		
		d_colorOccTargetsByActions = new ArrayList<>();
		
		for(MerlinDispProps.ColorOccTargetsBy c : MerlinDispProps.ColorOccTargetsBy.values())
		{
			d_colorOccTargetsByActions.add(new ModelView$ColorOccTargetsByAction(this, c));
		}
		
		d_etMD5GenericAction = new SetEntityTypeAction(this, Intl.intl("Show as Generic"), false, AgentRenderer.ET_MD5_GENERIC);
		d_etMD5CasualAction = new SetEntityTypeAction(this, Intl.intl("Show as People"), false, AgentRenderer.ET_MD5_CASUAL);
		d_etMD5SimpleDisksAction = new SetEntityTypeAction(this, Intl.intl("Show as Disks"), false, AgentRenderer.ET_SIMPLE_DISKS);
		d_etMD5SimpleSpheresAction = new SetEntityTypeAction(this, Intl.intl("Show as Spheres"), false, AgentRenderer.ET_SIMPLE_SPHERES);
		d_etMD5SimpleCylAction = new SetEntityTypeAction(this, Intl.intl("Show as Cylinders"), true, AgentRenderer.ET_SIMPLE_CYL);
		
		d_colorAgentsByActions = new ArrayList<BooleanAction>();
		
		for(MerlinDispProps.ColorAgentsBy c : MerlinDispProps.ColorAgentsBy.values())
		{
			// One action per ColorAgentsBy value, built from that value's description and
			// preference id.
			d_colorAgentsByActions.add(
				new SetColorOccsByAction(
					this,
					c.desc,
					true,
					c.prefId
				)
			);
		}
		
		// The origin toggle is also an UpdateSnapGridAction because updateGridSnapperDisplay
		// handles grid and origin together.
		d_showSnapGridAction = new UpdateSnapGridAction(this, Intl.intl("Show Snap Grid"), true);
		
		d_showOriginAction = new UpdateSnapGridAction(this, Intl.intl("Show Origin"), true);
		
		d_showStairDirArrowAction = new ModelView$CorrDrawOptionsAction(
			this,
			Intl.intl("Show Stair/Ramp Direction"),
			2,
			true
		);
		
		d_showOnewayAction = new ModelView$DoorDrawOptionsAction(
			this,
			Intl.intl("Show One-way Door Direction"),
			1,
			true
		);
		
		// The tooltip text starts with <html> so Swing renders the embedded <br> as a line break.
		d_showBlockageCadSearchAction = new ModelView$BlockageDrawOptionsAction(
			this,
			Intl.intl("Show Imported Obstacle Search Area"),
			"<html>" + Intl.intl("For obstacles that are linked to imported geometry, this shows the search<br>volume that is intersected with the navigation mesh."),
			EnumSet.of(IMerlinDispProps$BlockageOptions.SHOW_CAD_SEARCH),
			false
		);
		
		d_statusBar = new guiStatusBar();
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);
		d_appearanceBox = new guiComboBox<>(
			new Action[]{
				d_wireframeAction,
				d_solidAction,
				d_solidOutlinesAction,
				d_realisticAction, 
				d_realisticOutlinesAction
			}
		);
		d_appearanceBox.setToolTipText(Intl.intl("Change how geometry is rendered"));
		// Choosing an entry runs that entry's own action with the combo box's event, so the box
		// acts as a chooser of render modes.
		d_appearanceBox.addActionListener((ActionEvent event) -> ((Action)d_appearanceBox.getSelectedItem()).actionPerformed(event));
		d_appearanceBox.setRenderer(new guiUtil.ActionCellRenderer());
		//}}}
		
		d_toolPropsPanel = new PropPanel();
		
		//{{{ TOOL INIT
		guiResponder responder = new guiResponder(d_renderComp);
		// One pick root serves both pickers, so selection snapping and manipulation snapping see
		// the same objects.
		MerlinPickRoot merlinRoot = new MerlinPickRoot(d_data, this, d_dispMgr.agentRenderer);
		d_snapper = new GeomPicker(merlinRoot, d_mainView);
		d_manipSnapper = new GeomPicker(merlinRoot, d_mainView);
		d_manipSnapper.setOcclusionFilteringEnabled(false);
		// Every tool registered below is owned by this manager; toolbar buttons and actions are
		// later fetched from it by tool instance.
		d_tools = new ToolManager(d_renderComp);
		
		
		//{{{ FUNCTIONAL TOOLS
		//{{{ MEASURE TOOL
		d_measureTool = new MeasureTool(this);
		d_measureTool.setListener(new MeasureResultListener(this, app));
		
		// While a measurement is in progress the app's status message shows an editing hint once a
		// measurement exists and a start hint otherwise.
		d_measureTool.setListener(
			new MeasureTool.Listener()
			{
				@Override
				public void measurementInProgress(MeasureTool tool)
				{
					if(tool.hasMeasurement())
					{
						app.getStatusMessage().setText(Intl.intl("Right-click to edit measurement properties."));
					}
					else
					{
						app.getStatusMessage().setText(Intl.intl("Click to start measurement."));
					}
				}
			}
		);
		
		addModalTool(
			d_measureTool, 
			ToolNames.MEASURE,
			Intl.intl("Take a measurement"),
			merlin.gui.guiUtil.loadMerlinIcon("ruler16.png"),
			new ToolPropsInfo(this, d_measureTool, null, d_measureTool.getDisplay())
		);
		//}}}
		
		//{{{ DEV TOOL
		d_developerTool = new DeveloperTool(this, d_data);
		// Added through the plain addTool call, so it is not registered as a modal tool and gets
		// no props editor.
		d_tools.addTool(d_developerTool, "Dev", "Dev", null);
		//}}}
		
		//{{{ THIN WALL TOOL
		d_thinWallTool = new ThinWallTool(this, d_data);
		addModalTool(
			d_thinWallTool,
			ToolNames.ADD_THIN_WALL,
			Intl.intl("Add a Thin Wall"),
			merlin.gui.guiUtil.loadMerlinIcon("asplit16.png"),
			new ToolPropsInfo(this, d_thinWallTool, null, null)
		);
		//}}}
		
		//}}}
		
		//{{{ MANIP LISTENER TOOL NAVIGATION TOOLS
		d_manipListener = new ManipHook(d_data, this, d_dispMgr, d_dispMgr.handleScene.scene);
		
		// These orbit and drag functions are shared by the selection tools, the single-purpose
		// navigation tools and the composite tool built later.
		OrbitFunc orbitFunc = new OrbitFunc();
		DragFunc dragFunc = new DragFunc();
		
		ManipFunc manipFunc = new ManipFunc(
			this,
			d_manipListener.getManager(),
			d_manipSnapper,
			10,
			UnitSystem.getType(0, true)
		);
		
		//{{{ 3D SELECTION TOOL
		d_selFunc = new SelectionFunc(d_snapper, new Merlin3DSelector(d_snapper));
		
		// The 3D selection tool combines manipulation, selection, orbit and drag in one cursor
		// tool.
		MultiFunc multiFunc3d = new MultiFunc(
			manipFunc,
			d_selFunc,
			orbitFunc,
			dragFunc
		);
		
		d_selectionTool3D = new CursorTool(this, multiFunc3d);
		
		d_tools.addTool(
			d_selectionTool3D,
			ToolNames.SELECT,
			Intl.intl("Select/Edit Objects"),
			guiUtil.loadTeciIcon("pointer16.gif")
		);
		//}}}
		
		//{{{ 2D SELECTION TOOL
		MultiFunc multiFunc2d = new MultiFunc(
			manipFunc,
			d_selFunc,
			dragFunc,
			dragFunc
		);
		
		// Built like the 3D tool except that drag replaces orbit, so plan views can pan but not
		// rotate.
		d_selectionTool2D = new CursorTool(this, multiFunc2d);
		
		// Both selection tools are registered under ToolNames.SELECT; updateNavToolbar shows only
		// the one that matches the camera type.
		d_tools.addTool(
			d_selectionTool2D,
			ToolNames.SELECT,
			Intl.intl("Select/Edit Objects"),
			guiUtil.loadTeciIcon("pointer16.gif")
		);
		//}}}
		
		//{{{ POINT PICKER TOOL
		PointPicker pointPicker = new PointPicker(d_data, d_renderComp);
		// The picker is wrapped in a draw tool that can still pan; startChoosingPoints sets the
		// listener argument on this tool before making it current.
		d_pointPickerTool = new CursorTool(this, NavtoolUtil.newPannableDrawTool(pointPicker));
		
		addModalTool(
			d_pointPickerTool,
			Intl.intl("Select Point"),
			Intl.intl("Select Point"),
			merlin.gui.guiUtil.loadTeciIcon("pointer16.gif"),
			new ToolPropsInfo(this, d_pointPickerTool, null, null)
		);
		//}}}
		
		//{{{ 3D ORBIT TOOL
		d_orbitTool = new CursorTool(this, orbitFunc);
		
		d_tools.addTool(
			d_orbitTool,
			Intl.intl("Rotate"),
			Intl.intl("Rotate View"),
			OrbitFunc.ICON
		);
		//}}}
		
		//{{{ 3D MODGAME ROAM TOOL
		d_modGameRoamTool = new CursorTool(this, new RoamFunc(d_selFunc));
		
		// Roam shares d_selFunc; each time it becomes current, updateCurrentTool hands its
		// RoamFunc the model bounds.
		d_tools.addTool(
			d_modGameRoamTool,
			ToolNames.ROAM,
			Intl.intl("Roam"),
			RoamFunc.ICON
		);
		//}}}

		//{{{ PANNING TOOL
		d_dragTool = new CursorTool(this, dragFunc);
		
		d_tools.addTool(
			d_dragTool,
			ToolNames.PAN,
			Intl.intl("Pan View"),
			DragFunc.ICON
		);
		//}}}
		
		//{{{ ZOOMING TOOL
		ZoomFunc zoomFunc = new ZoomFunc();
		d_zoomTool = new CursorTool(this, zoomFunc);
		
		d_tools.addTool(
			d_zoomTool,
			ToolNames.ZOOM,
			Intl.intl("Zoom"),
			ZoomFunc.ICON
		);
		//}}}

		//{{{ ZOOM-BOX TOOL
		ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
		d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
		
		d_tools.addTool(
			d_zoomBoxTool,
			ToolNames.ZOOM_BOX,
			Intl.intl("Zoom Box"),
			ZoomBoxFunc.ICON
		);
		//}}}
		
		// Created after the other navigation tools since it reuses their functions.
		d_compositeViewTool3d = new CursorTool(this, create3DCompositeTool());
		d_tools.addTool(d_compositeViewTool3d, ToolNames.ORBIT, Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);
		
		// One planar display shared by the polygon room, rectangle room and measurement-region
		// tools and the occupant-source tool.
		PlanarGeomBuilderDisplay propsDisp = new PlanarGeomBuilderDisplay(this);
		
		//{{{ BEGIN BEHAVIOR TOOLS
		GotoWaypointTool gotoTool = addBehaviorTool(
			Intl.intl("Goto Waypoint..."),
			Intl.intl("Occupants will go to a location in a room."),
			EntryPointFactory.gotoIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.WAYPOINT),
			new NewGotoWaypointPnl(),
			new GotoWaypointTool(this),
			new GotoBuilderDisplay(this)
		);
		
		// Every behavior tool goes through addBehaviorTool, which registers it as a modal tool on
		// the behavior scene and returns the same tool with its own type for the terminal-action
		// table below.
		GotoElevatorsTool gotoElevatorTool = addBehaviorTool(
			Intl.intl("Goto Elevators..."),
			Intl.intl("Occupants will use an elevator."),
			EntryPointFactory.elevatorIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.ELEVATORS),
			new NewGotoElevatorsPnl(),
			new GotoElevatorsTool(this)
		);
		
		// Goto Rooms and Goto Refuge Rooms share GotoActionBuilder.Type.ROOMS and differ only in
		// the room filter given to both builder and tool: Predicates.alwaysTrue() here,
		// RefugeFilter.INSTANCE for refuges.
		GotoRoomsTool gotoRoomsTool = addBehaviorTool(
			Intl.intl("Goto Rooms..."),
			Intl.intl("Occupants will go to a room."),
			merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
			new GotoActionBuilder( d_data, GotoActionBuilder.Type.ROOMS, Predicates.alwaysTrue()),
			new NewGotoRoomsPnl(Intl.intl("Rooms:")),
			new GotoRoomsTool(this, Predicates.alwaysTrue())
		);
		
		GotoOccTargetsTool gotoOccTargetsTool = addBehaviorTool(
			Intl.intl("Goto Occupant Targets..."),
			Intl.intl("Occupants will go to a pre-defined occupant target."),
			EntryPointFactory.gotoOccTargetIcon,
			new GotoActionBuilder( d_data, GotoActionBuilder.Type.OCC_TARGETS, Predicates.alwaysTrue()),
			new NewGotoOccTargetPnl(),
			new GotoOccTargetsTool(this, Predicates.alwaysTrue())
		);
		
		BehaviorActionTool<GotoOccActionBuilder> gotoOccTool = addBehaviorTool(
			Intl.intl("Goto Occupant..."),
			Intl.intl("Occupants will go to another occupant."),
			EntryPointFactory.gotoOccIcon,
			new GotoOccActionBuilder(d_data),
			new NewGotoOccPanel(),
			this.<GotoOccActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<GotoCurrentAttractorActionBuilder> gotoCurrentAttractorTool = addBehaviorTool(
			Intl.intl("Goto Current Trigger..."),
			Intl.intl("Occupants will go to their currently active trigger."),
			EntryPointFactory.gotoCurrentAttractorIcon,
			new GotoCurrentAttractorActionBuilder(d_data),
			new NewGotoCurrentAttractorPnl(),
			this.<GotoCurrentAttractorActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<GotoActionBuilder> gotoQueueTool = addBehaviorTool(
			Intl.intl("Goto Queues..."),
			Intl.intl("Occupants will wait at the assigned queue."),
			EntryPointFactory.queueIcon,
			new GotoActionBuilder( d_data, GotoActionBuilder.Type.QUEUES),
			new NewGotoQueuePnl(),
			new GotoQueuesTool(this)
		);
		
		BehaviorActionTool<WaitActionBuilder> waitTool = addBehaviorTool(
			Intl.intl("Wait..."),
			Intl.intl("Occupants will wait for an amount of time."),
			EntryPointFactory.waitIcon,
			new WaitActionBuilder(d_data),
			new NewWaitActionPnl(),
			this.<WaitActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<WaitUntilActionBuilder> waitUntilTool = addBehaviorTool(
			Intl.intl("Wait Until..."),
			Intl.intl("Occupants will wait until a specified time."),
			EntryPointFactory.waitIcon,
			new WaitUntilActionBuilder(d_data),
			new NewWaitUntilPnl(),
			this.<WaitUntilActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> waitForAssistanceTool = addBehaviorTool(
			Intl.intl("Wait For Assistance..."),
			Intl.intl("Occupants will wait until others start assisting them."),
			EntryPointFactory.waitForAssistanceIcon,
			new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE),
			new NewWaitForAssistancePnl(),
			this.<AssistedEvacActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AbandonOccTargetActionBuilder> abandonOccTargetsTool = addBehaviorTool(
			Intl.intl("Abandon Occ Targets"),
			Intl.intl("Abandons all previously-reserved occupant targets"),
			EntryPointFactory.abandonOccTargetsIcon,
			new AbandonOccTargetActionBuilder(d_data),
			new NewAbandonOccTargetsPnl(),
			this.<AbandonOccTargetActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> assistOccupantsTool = addBehaviorTool(
			Intl.intl("Assist Occupants..."),
			Intl.intl("Occupants will assist others."),
			EntryPointFactory.assistIcon,
			new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.ASSIST),
			new NewAssistOccupantsPnl(),
			this.<AssistedEvacActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> detachTool = addBehaviorTool(
			Intl.intl("Detach from Assistants..."),
			Intl.intl("Occupants being assisted will detach from those assisting them."),
			EntryPointFactory.detachIcon,
			new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS),
			new NewEmptyPnl(),
			this.<AssistedEvacActionBuilder>newHiddenBehaviorTool()
		);
		
		// The same panel instance goes to the builder and is registered as the tool's editor
		// panel.
		NewChangeBehaviorPnl changeBehaviorNewPanel = new NewChangeBehaviorPnl(d_data);
		
		BehaviorActionTool<ChangeBehaviorActionBuilder> changeBehaviorTool = addBehaviorTool(
			Intl.intl("Change Behavior..."),
			Intl.intl("Occupants will change their behavior."),
			EntryPointFactory.behaviorIcon,
			new ChangeBehaviorActionBuilder(d_data, changeBehaviorNewPanel),
			changeBehaviorNewPanel,
			this.<ChangeBehaviorActionBuilder>newHiddenBehaviorTool()
		);
		
		NewChangeProfilePnl changeProfileNewPanel = new NewChangeProfilePnl(d_data);
		
		BehaviorActionTool<ChangeProfileActionBuilder> changeProfileTool = addBehaviorTool(
			Intl.intl("Change Profile..."),
			Intl.intl("Occupants will change their profile."),
			EntryPointFactory.occupantProfileIcon,
			new ChangeProfileActionBuilder(d_data, changeProfileNewPanel),
			changeProfileNewPanel,
			this.<ChangeProfileActionBuilder>newHiddenBehaviorTool()
		);
		
		NewChangeProfilePropPnl changeProfilePropNewPanel = new NewChangeProfilePropPnl(d_data);
		
		BehaviorActionTool<ChangeProfilePropActionBuilder> changeProfilePropTool = addBehaviorTool(
			Intl.intl("Change Profile Property..."),
			Intl.intl("Occupants will change a single profile property."),
			EntryPointFactory.changeOccProfilePropIcon,
			new ChangeProfilePropActionBuilder(d_data),
			changeProfilePropNewPanel,
			this.<ChangeProfilePropActionBuilder>newHiddenBehaviorTool()
		);
		
		NewRevertProfilePropPnl revertProfilePropNewPanel = new NewRevertProfilePropPnl();
		
		BehaviorActionTool<RevertProfilePropActionBuilder> revertProfilePropTool = addBehaviorTool(
			Intl.intl("Reset Profile Property..."),
			Intl.intl("Occupants will reset a single profile property back to the profile value."),
			EntryPointFactory.revertOccProfilePropIcon,
			new RevertProfilePropActionBuilder(d_data),
			revertProfilePropNewPanel,
			this.<RevertProfilePropActionBuilder>newHiddenBehaviorTool()
		);
		
		NewChangeTagsPnl changeTagsNewPanel = new NewChangeTagsPnl(d_data);
		
		BehaviorActionTool<ChangeTagsActionBuilder> changeTagsTool = addBehaviorTool(
			Intl.intl("Change Tags..."),
			Intl.intl("Occupants will change their assigned tags."),
			EntryPointFactory.changeTagsIcon,
			new ChangeTagsActionBuilder(d_data),
			changeTagsNewPanel,
			this.<ChangeTagsActionBuilder>newHiddenBehaviorTool()
		);
		
		NewLookAtPnl lookAtNewPanel = new NewLookAtPnl();
		
		BehaviorActionTool<LookAtActionBuilder> lookAtTool = addBehaviorTool(
			Intl.intl("Look At..."),
			Intl.intl("Occupants will begin facing towards another occupant.\nNOTE: This action will have no effect for occupants with vehicles."),
			EntryPointFactory.lookAtIcon,
			new LookAtActionBuilder(d_data),
			lookAtNewPanel,
			this.<LookAtActionBuilder>newHiddenBehaviorTool()
		);
		
		// Look Ahead, Resume Prior, Remove Occupant and Wait Until End all use SimpleActionBuilder
		// and differ only in the SimpleActionBuilder$Type they pass.
		BehaviorActionTool<SimpleActionBuilder> lookAheadTool = addBehaviorTool(
			Intl.intl("Look Ahead"),
			Intl.intl("Occupants will return to facing towards their goal.\nNOTE: This action will have no effect for occupants with vehicles."),
			EntryPointFactory.lookAheadIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder$Type.LOOK_AHEAD),
			new NewEmptyPnl(),
			this.<SimpleActionBuilder>newHiddenBehaviorTool()
		);
	
		// One of the few behavior tools with its own tool class and a test display, like Goto
		// Waypoint.
		BehaviorActionTool<CreateAttractorActionBuilder> createAttractorTool = addBehaviorTool(
			Intl.intl("Create Trigger..."),
			Intl.intl("A new trigger will be created by the occupant."),
			EntryPointFactory.createAttractorIcon,
			new CreateAttractorActionBuilder(d_data),
			new NewCreateAttractorPnl(d_data),
			new CreateAttractorTool(this),
			new CreateAttractorBuilderDisplay(this)
		);
		
		BehaviorActionTool<DestroyAttractorActionBuilder> destroyAttractorTool = addBehaviorTool(
			Intl.intl("Destroy Trigger..."),
			Intl.intl("Triggers of the chosen template created by the occupant will be destroyed."),
			EntryPointFactory.destroyAtttractorIcon,
			new DestroyAttractorActionBuilder(d_data),
			new NewDestroyAttractorPnl(d_data),
			this.<DestroyAttractorActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> resumePriorTool = addBehaviorTool(
			Intl.intl("Resume Prior Behavior"),
			Intl.intl("Resumes the prior behavior if this behavior was started by a Change Behavior action."),
			EntryPointFactory.resumePriorIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder$Type.RESUME_PRIOR),
			new NewEmptyPnl(),
			this.<SimpleActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> removeOccTool = addBehaviorTool(
			Intl.intl("Remove Occupant"),
			Intl.intl("Removes the occupant performing the behavior from the simulation."),
			EntryPointFactory.removeOccIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder$Type.REMOVE_OCC),
			new NewEmptyPnl(),
			this.<SimpleActionBuilder>newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> waitUntilEndTool = addBehaviorTool(
			Intl.intl("Wait Until Simulation End"),
			Intl.intl("The occupant will wait until all other occupants have finished or are also waiting until the end."),
			EntryPointFactory.waitUntilEndIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder$Type.WAIT_UNTIL_END),
			new NewEmptyPnl(),
			this.<SimpleActionBuilder>newHiddenBehaviorTool()
		);
		
		GotoRoomsTool gotoRefugeRoomsTool = addBehaviorTool(
			Intl.intl("Goto Refuge Rooms..."),
			Intl.intl("Occupants will go to a refuge room and wait until all others leave."),
			EntryPointFactory.refugeRoomIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, RefugeFilter.INSTANCE),
			new NewGotoRoomsPnl(Intl.intl("Refuge Rooms:")),
			new GotoRoomsTool(this, RefugeFilter.INSTANCE)
		);
		
		GotoExitsTool gotoExitsTool = addBehaviorTool(
			Intl.intl("Goto Exits..."),
			Intl.intl("Occupants will leave the simulation through an exit."),
			EntryPointFactory.exitIcon, 
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.EXITS),
			new NewGotoExitsPnl(),
			new GotoExitsTool(this)
		);
		//}}}
		
		//{{{ TERMINAL SELECTION ACTIONS
		BiFunction<BehaviorActionTool<?>, Boolean, guiAction> createTerminal = (tool, terminal) ->
		{
			// Wraps the tool's manager action for the selection editor and tags it with whether
			// the behavior action it creates is terminal.
			guiAction action = new SelPanelToolAction(d_tools.getToolAction(tool));
			action.set(SelectionEditorPanel.PROP_BEHAVIOR_ACTION_TERMINAL, terminal);
			return action;
		};
		
		// Order here is the order handed to SelectionEditorPanel; every entry before the null is
		// tagged non-terminal and every entry after it terminal.
		guiAction[] creationActions = new guiAction[]
		{
			createTerminal.apply(gotoTool, false),
			createTerminal.apply(gotoRoomsTool, false),
			createTerminal.apply(gotoElevatorTool, false),
			createTerminal.apply(gotoQueueTool, false),
			createTerminal.apply(gotoOccTargetsTool, false),
			createTerminal.apply(abandonOccTargetsTool, false),
			createTerminal.apply(gotoOccTool, false),
			createTerminal.apply(gotoCurrentAttractorTool, false),
			createTerminal.apply(waitTool, false),
			createTerminal.apply(waitUntilTool, false),
			createTerminal.apply(changeBehaviorTool, false),
			createTerminal.apply(changeProfileTool, false),
			createTerminal.apply(changeProfilePropTool, false),
			createTerminal.apply(revertProfilePropTool, false),
			createTerminal.apply(changeTagsTool, false),
			createTerminal.apply(lookAtTool, false),
			createTerminal.apply(lookAheadTool, false),
			createTerminal.apply(createAttractorTool, false),
			createTerminal.apply(destroyAttractorTool, false),
			createTerminal.apply(assistOccupantsTool, false),
			createTerminal.apply(waitForAssistanceTool, false),
			createTerminal.apply(detachTool, false),
			null,
			createTerminal.apply(resumePriorTool, true),
			createTerminal.apply(removeOccTool, true),
			createTerminal.apply(waitUntilEndTool, true),
			createTerminal.apply(gotoRefugeRoomsTool, true),
			createTerminal.apply(gotoExitsTool, true)
		};
		//}}}
	
		//{{{ QUEUE TOOLS
		QueueElementTool queueService = addQueueTool(
			Intl.intl("Queue Service..."),
			Intl.intl("Add a processing point for a queue."),
			"service16.png",
			new QueueServiceBuilder(d_data),
			new NewQueueServicePnl(),
			new QueueServiceTool(this),
			new QueueServiceBuilderDisplay(this)
		);
		
		// Queue tools are registered like behavior tools and also draw on the behavior scene; the
		// path node tool is the only one without a test display.
		QueueElementTool queuePath = addQueueTool(
			Intl.intl("Queue Path..."),
			Intl.intl("Add a directed path for a queue."),
			"path16.png",
			new QueuePathBuilder(d_data),
			new NewQueuePathPnl(),
			new QueuePathTool(this),
			new QueuePathBuilderDisplay(this)
		);
		
		QueueElementTool queuePathNode = addQueueTool(
			Intl.intl("Queue Path Node..."),
			Intl.intl("Add a point along a directed path."),
			"Node16.png",
			new QueuePathNodeBuilder(d_data),
			new NewQueuePathNodePnl(),
			new QueuePathNodeTool(this)
		);
		
		// Hooks
		d_queueServiceUIHook = new UIHook(
			new ModelView$AddQueueElementAction(queueService),
			Intl.intl("Add Queue Service...")
		);
		
		d_queuePathUIHook = new UIHook(
			new ModelView$AddQueueElementAction(queuePath),
			Intl.intl("Add Queue Path...")
		);
		
		// The node hook uses ModelView$AddQueueNodeAction, while the service and path hooks use
		// ModelView$AddQueueElementAction.
		d_queueNodeUIHook = new UIHook(
			new ModelView$AddQueueNodeAction(queuePathNode),
			Intl.intl("Add Queue Path Node...")
		);
		
		// Selection Editor Actions
		guiAction[] queueActions = new guiAction[]
		{
			new SelPanelToolAction(d_tools.getToolAction(queueService)),
			new SelPanelToolAction(d_tools.getToolAction(queuePath)),
			new SelPanelToolAction(d_tools.getToolAction(queuePathNode))
		};
		//}}}
		
		//{{{ SELECTION UI
		d_selectionEditorPanel = new SelectionEditorPanel(d_data, creationActions, queueActions);
		// The selection editor joins the tool editors in the same props panel.
		d_toolPropsPanel.addEditor(d_selectionEditorPanel);
		//}}}
		
		//{{{ MODAL TOOLS
		
		//{{{ VECMATH TOOLS - MOVE/ROTATE/MIRROR
		WorkingPlane plane = new WorkingPlane(d_data);
		// Each transform manip gets both display managers, and its MerlinToolPropsInfo carries the
		// manip as props, which findToolProps later finds as an ATransformManip in
		// updateTransformToolEnabled.
		TranslateManip translateManip = new TranslateManip(this, d_dispMgr, d_xformDispMgr);
		d_translateTool = new TranslateTool(d_data, this, translateManip, d_dispMgr.toolScene.scene, d_dispProps);
		TranslatePanel translatePanel = new TranslatePanel(d_data);
		
		addModalTool(
			d_translateTool,
			ToolNames.MOVE,
			Intl.intl("Copy/Move Objects"),
			merlin.gui.guiUtil.loadMerlinIcon("moveObj16.gif"),
			new ModelView$MerlinToolPropsInfo(this, d_dispMgr.toolScene.scene, null, translatePanel, null, translateManip, false)
		);
		
		RotateManip rotateManip = new RotateManip(d_data, this, d_dispMgr, d_xformDispMgr);
		d_rotateTool = new RotateTool(d_data, this, rotateManip, d_dispMgr.toolScene.scene, d_dispProps);
		RotatePanel rotatePanel = new RotatePanel(d_data);
		
		addModalTool(
			d_rotateTool,
			ToolNames.ROTATE,
			Intl.intl("Rotate Objects"),
			merlin.gui.guiUtil.loadMerlinIcon("rotateObj16.gif"),
			new ModelView$MerlinToolPropsInfo(this, d_dispMgr.toolScene.scene, null, rotatePanel, null, rotateManip, false)
		);
		
		MirrorManip mirrorManip = new MirrorManip(this, d_dispMgr, d_xformDispMgr);
		d_mirrorTool = new MirrorTool(d_data, this, mirrorManip, d_dispMgr.toolScene.scene, d_dispProps);
		MirrorPanel mirrorPanel = new MirrorPanel(d_data);
		
		addModalTool(
			d_mirrorTool,
			ToolNames.MIRROR,
			Intl.intl("Mirror Objects"),
			merlin.gui.guiUtil.loadMerlinIcon("mirror16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_dispMgr.toolScene.scene, null, mirrorPanel, null, mirrorManip, false)
		);
		//}}}
		
		//{{{ CAD TOOLS
		//{{{ POLYGONAL GEOMETRY
		PolyBuilder polyBuilder = new PolyBuilder(d_data, plane, new RoomGeomBuilder(RoomGeomBuilder$BooleanOp.ADD, responder));
		// Polygon and rectangle rooms both build through a RoomGeomBuilder with the ADD operation
		// on the shared working plane.
		NewPolyPanel polyPanel = new NewPolyPanel(d_data, 9);
		d_openSpacePolyTool = new NewPolyTool(this);
		
		addModalTool(
			d_openSpacePolyTool,
			ToolNames.NEW_POLY_ROOM,
			Intl.intl("Add a Polygonal Room"),
			merlin.gui.guiUtil.loadMerlinIcon("openpoly16.png"),
			new ModelView$GeomToolPropsInfo(this, d_openSpacePolyTool, polyPanel, propsDisp, polyBuilder)
		);
		//}}}
		
		//{{{ RECT GEOMETRY
		RectBuilder recBuilder = new RectBuilder(d_data, plane, new RoomGeomBuilder(RoomGeomBuilder$BooleanOp.ADD, responder));
		NewRectPanel newRecPanel = new NewRectPanel(d_data);
		d_openSpaceRectTool = new NewRectTool<>(this);
		
		addModalTool(
			d_openSpaceRectTool,
			ToolNames.NEW_RECT_ROOM,
			Intl.intl("Add a Rectangular Room"),
			merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
			new ModelView$GeomToolPropsInfo(this, d_openSpaceRectTool, newRecPanel, propsDisp, recBuilder)
		);
		//}}}
		
		//{{{ MEASUREMENT REGIONS
		MeasurementRegionBuilder measureBuilder = new MeasurementRegionBuilder();
		// Measurement regions reuse RectBuilder, with a MeasurementRegionBuilder in place of the
		// room geometry builder.
		RectBuilder measureRecBuilder = new RectBuilder(d_data, plane, measureBuilder);
		NewRectPanel measureRegionPanel = new NewRectPanel(d_data);
		d_measurementRegionTool = new NewRectTool<>(this);
		addModalTool(
			d_measurementRegionTool,
			ToolNames.DRAW_MEASURE_REGION,
			Intl.intl("Add a Measurement Region"),
			merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"),
			new ModelView$GeomToolPropsInfo(this, d_measurementRegionTool, measureRegionPanel, propsDisp, measureRecBuilder)
		);
		//}}}
		
		//{{{ OCCUPANT SOURCES
		OccSourceBuilder occGroupBuilder = new OccSourceBuilder();
		// The occupant-source props tie the working plane to the source builder and are passed as
		// the tool's props.
		OccSourceProps occGroupPanelProps = new OccSourceProps(d_data, plane, occGroupBuilder);
		NewOccSourcePanel occGroupPanel = new NewOccSourcePanel(d_data);
		d_occSourceTool = new OccSourceTool(this);
		
		addModalTool(
			d_occSourceTool,
			ToolNames.DRAW_OCCUPANT_SOURCE,
			Intl.intl("Add an Occupant Source"),
			merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_occSourceTool, occGroupPanel, propsDisp, occGroupPanelProps)
		);
		//}}}
		
		//{{{ WALL
		WallSubBuilder wallBuilder = new WallSubBuilder(d_data, responder, plane);
		// The thick-wall builder gets the same responder and working plane as the room builders.
		NewWallPanel wallPanel = new NewWallPanel(d_data);
		d_wallTool = new NewWallSubTool(this);
		
		addModalTool(
			d_wallTool,
			ToolNames.ADD_THICK_WALL,
			Intl.intl("Add a Thick Wall"),
			merlin.gui.guiUtil.loadMerlinIcon("block16.gif"),
			new ModelView$GeomToolPropsInfo(this, d_wallTool, wallPanel, propsDisp, wallBuilder)
		);
		//}}}
		
		//{{{ STAIR
		d_stairTool2Pt = new NewStairTool2Pt(this);
		// The tool is created before its builder and panel here; all three only meet in the props
		// info below.
		StairBuilder stairBuilder2Pt = new StairBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
		NewStairPanel stairPanel2Pt = new NewStairPanel(CorridorBuilder.Mode.TWO_POINT);
		
		addModalTool(
			d_stairTool2Pt,
			ToolNames.NEW_TWO_CLICK_STAIR,
			Intl.intl("Create stairs between two edges by choosing a point on each"),
			merlin.gui.guiUtil.loadMerlinIcon("astairs216.png"),
			new ModelView$MerlinToolPropsInfo(this, d_stairTool2Pt, stairPanel2Pt, null, stairBuilder2Pt)
		);
		
		d_stairTool1Pt = new NewStairTool1Pt(this);
		StairBuilder stairBuilder1Pt = new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
		NewStairPanel stairPanel1Pt = new NewStairPanel(CorridorBuilder.Mode.ONE_POINT);
		
		addModalTool(
			d_stairTool1Pt,
			ToolNames.NEW_ONE_CLICK_STAIR,
			Intl.intl("Create stairs by choosing one point on an edge"),
			merlin.gui.guiUtil.loadMerlinIcon("astairs116.png"),
			new ModelView$MerlinToolPropsInfo(this, d_stairTool1Pt, stairPanel1Pt, null, stairBuilder1Pt)
		);
		//}}}
		
		//{{{ RAMP
		d_rampTool2Pt = new NewRampTool2Pt(this);
		RampBuilder rampBuilder2Pt = new RampBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
		NewRampPanel rampPanel2Pt = new NewRampPanel(CorridorBuilder.Mode.TWO_POINT);
		
		addModalTool(
			d_rampTool2Pt,
			ToolNames.NEW_TWO_CLICK_RAMP,
			Intl.intl("Create ramp between two edges by choosing a point on each"),
			merlin.gui.guiUtil.loadMerlinIcon("aramp216.png"),
			new ModelView$MerlinToolPropsInfo(this, d_rampTool2Pt, rampPanel2Pt, null, rampBuilder2Pt)
		);
		
		d_rampTool1Pt = new NewRampTool1Pt(this);
		RampBuilder rampBuilder1Pt = new RampBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
		NewRampPanel rampPanel1Pt = new NewRampPanel(CorridorBuilder.Mode.ONE_POINT);
		
		addModalTool(
			d_rampTool1Pt,
			ToolNames.NEW_ONE_CLICK_RAMP,
			Intl.intl("Create a ramp by choosing one point on an edge"),
			merlin.gui.guiUtil.loadMerlinIcon("aramp116.png"),
			new ModelView$MerlinToolPropsInfo(this, d_rampTool1Pt, rampPanel1Pt, null, rampBuilder1Pt)
		);
		//}}}
		
		//{{{ ATTRACTOR
		d_newAttractorTool = new NewAttractorTool(this);
		// Attractor and occupant-target tools draw into their own display scenes instead of the
		// tool scene.
		AttractorBuilder attractorBuilder = new AttractorBuilder(d_data);
		NewAttractorPanel attractorPanel = new NewAttractorPanel(d_data);
		
		addModalTool(
			d_newAttractorTool,
			ToolNames.ADD_ATTRACTOR,
			Intl.intl("Add a trigger"),
			EntryPointFactory.attractorIcon,
			new ModelView$MerlinToolPropsInfo(this,
				d_dispMgr.attractorScene.scene,
				d_newAttractorTool,
				attractorPanel,
				new AttractorBuilderDisplay(this),
				attractorBuilder,
				true
			)
		);
		//}}}
		
		//{{{ OCC TARGET
		d_newSingleOccTargetTool = new NewSingleOccTargetTool(this);
		OccTargetBuilder occTargetBuilder = new OccTargetBuilder(d_data);
		NewOccTargetPanel occTargetPanel = new NewOccTargetPanel(d_data);
		
		addModalTool(
			d_newSingleOccTargetTool,
			ToolNames.ADD_SINGLE_OCC_LOC,
			Intl.intl("Add an Occupant Target"),
			EntryPointFactory.occTargetIcon,
			new ModelView$MerlinToolPropsInfo(this,
				d_dispMgr.occTargetScene.scene,
				d_newSingleOccTargetTool,
				occTargetPanel,
				new OccTargetBuilderDisplay(this),
				occTargetBuilder,
				true
			)
		);
		//}}}
		
		//{{{ OCCUPANTS
		AgentDropperDisplay agentDropperDisplay = new AgentDropperDisplay(
			d_renderComp,
			d_dispMgr.agentRenderer
		);
		
		d_newAgentTool = new NewAgentTool(this);
		AgentDropper agentDropper = new AgentDropper(d_data);
		NewAgentPanel agentPanel = new NewAgentPanel(d_data);
		
		addModalTool(
			d_newAgentTool,
			ToolNames.DRAW_OCCUPANT,
			Intl.intl("Add an Occupant"),
			merlin.gui.guiUtil.loadMerlinIcon("occupant16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_newAgentTool, agentPanel, agentDropperDisplay, agentDropper)
		);
		//}}}
		
		//{{{ OCCUPANT GROUP
		d_newAgentRegionTool = new NewAgentRegionTool(this, d_data);
		// The region dropper is handed its own tool instance.
		AgentRegionDropper agentRegionDropper = new AgentRegionDropper(d_data, d_newAgentRegionTool);
		NewAgentRegionPanel agentRegionPanel = new NewAgentRegionPanel(d_data);
		
		addModalTool(
			d_newAgentRegionTool,
			ToolNames.DRAW_OCCUPANT_GROUP,
			Intl.intl("Add Occupants to a Region"),
			merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_newAgentRegionTool, agentRegionPanel, null, agentRegionDropper)
		);
		//}}}
		
		//{{{ DOORS
		DoorBuilder doorBuilder = new DoorBuilder(d_data);
		DoorBuilderDisplay newDoorPanelProps = new DoorBuilderDisplay(this);
		d_newDoorTool = new NewDoorTool(this);
		
		addModalTool(
			d_newDoorTool,
			ToolNames.DRAW_DOOR,
			Intl.intl("Add a New Door"),
			merlin.gui.guiUtil.loadMerlinIcon("adoor16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_newDoorTool, new NewDoorPanel(), newDoorPanelProps, doorBuilder)
		);
		//}}}
		
		//{{{ BLOCKAGE
		d_newBlockageTool = new NewBlockageTool(this, d_data);
		
		// Obstacles get a plain ToolPropsInfo with null display and props.
		addModalTool(
			d_newBlockageTool,
			ToolNames.ADD_BLOCKAGE,
			Intl.intl("Add an Obstacle"),
			merlin.gui.guiUtil.loadMerlinIcon("blockage.png"),
			new ToolPropsInfo(this, d_newBlockageTool, null, null)
		);
		//}}}
		//}}}
		
		//{{{ IMPORTED GEOMETRY TOOLS - FLOOR EXTRACTION
		FloorExtractor3D floorExtractor3D = new FloorExtractor3D();
		// Floor extraction is the only tool placed on the edit toolbar.
		d_floorExtractTool = new FloorExtractionTool(this);
		FloorExtractor3DPanel floorExtractor3DPanel = new FloorExtractor3DPanel();
		
		addModalTool(
			d_floorExtractTool,
			ToolNames.EXTRACT_ROOM,
			Intl.intl("Extract Room from Imported Geometry"),
			merlin.gui.guiUtil.loadMerlinIcon("extract16.png"),
			new ModelView$MerlinToolPropsInfo(this, d_floorExtractTool, floorExtractor3DPanel, null, floorExtractor3D)
		);
		//}}}
		//}}}
		//}}}
		
		d_tools.addToolChangeListener(
			event -> updateCurrentTool( event.getPrevTool(), event.getCurrentTool() )
		);
		// With the lambda above, each tool change both reapplies view settings through
		// updateCurrentTool and reaches a ToolChangeHandler.
		d_tools.addToolChangeListener( new ToolChangeHandler( this ) );
		
		//{{{ SNAP STUFF
		initPredefCameras();
		
		// the spacing of the displayed snap grid is that of the actual snap grid
		d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
		// The display starts at spacing 0; updateGridSnapperDisplay a few lines below copies the
		// snapper's spacing into it.
		d_gridSnapperDisp = new GridSnapperDisp(0);
		
		d_gridSnapper.addObserver(
			(observed, arg) ->
			{
				// Keeps the drawn grid matched to any later spacing change, such as the one
				// updateViewProps makes from the model's sketch grid spacing, converted to
				// Geometry.LENGTH_UNIT.
				d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
			}
		);
		
		updateGridSnapperDisplay();
		//}}}
		
		//{{{ create toolbars and menus
		d_viewToolbar = createViewToolbar();
		// Toolbars are built only after all tools exist, since they fetch buttons from d_tools by
		// tool instance.
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_navToolbar = createNavToolbar();
		d_creationToolbar = createCreationToolbar();
		d_editToolbar = createEditToolbar();
		d_utilityToolbar = createUtilityToolBar();
		// The main panel nests the toolbars and tool props panel, so it must come after them.
		d_panel = createMainPanel();
		d_menu = createMainMenu();
		//}}}
		
		//{{{ init renderscenes
		d_drawMode2d.currentTool = d_selectionTool2D;
		d_drawMode3d.currentTool = d_selectionTool3D;
		d_drawMode = d_drawMode3d;
		
		// Passing null works because updateColors reads only the color manager and ignores its
		// event.
		updateColors(null);
		setMainCamera(d_cameras[CAM_PERSP]);
		
		d_tools.setCurrentTool(d_drawMode.currentTool);
		
		updateDrawProps();
		updatePrefs();
		//}}}
		
		// init when components change
		d_renderComp.addComponentListener
		(
			new ComponentAdapter()
			{
				@Override
				public void componentResized( ComponentEvent evt )
				{
					// The nav toolbar and both layouts are rebuilt on every resize of the render
					// component.
					updateNavToolbar( d_navToolbar );

					updateLayout();
				}
			}
		);

		d_colors.addColorChangedListener( this );		
		applyPrefs();
		
		// Finds the room coloring whose prefId equals the saved integer; if none matches, the
		// display props keep their current coloring.
		int colorRoomsPrefId = app.getPrefs().getInt(MerlinPrefs.ColorRoomsByProp);
		
		Stream.of(MerlinDispProps.ColorRoomsBy.values())
			.filter((MerlinDispProps.ColorRoomsBy t) -> t.prefId == colorRoomsPrefId)		
			.findFirst()
			.ifPresent((MerlinDispProps.ColorRoomsBy colorRoomsBy) -> d_dispProps.setColorRoomsBy(colorRoomsBy));
		
		// Occupant-target coloring is stored by enum name, which is how savePreferences writes it
		// with name().
		MerlinDispProps.ColorOccTargetsBy colorOccBy = 
			(MerlinDispProps.ColorOccTargetsBy)app.getPrefs().getEnum(MerlinPrefs.ColorOccTargtesByProp, MerlinDispProps.ColorOccTargetsBy.class);
		
		d_dispProps.setColorOccTargetsBy( colorOccBy );
		
		updateColorBy();
		updateTransformToolEnabled();
		updateResetToSelectedEnabled();
		
		// Registered only after every tool, camera and display manager exists, since update
		// touches all of them.
		d_data.getEvents().addObserver(this);
		
		// Fits all four cameras to the scene bounds, replacing the starting poses set in
		// initPredefCameras.
		reset();
		
		d_renderComp.addKeyListener(new ModelView$GCListener());
		// Adapter detection needs the render component's resources, so it waits for their init
		// callback.
		d_renderComp.addResourceInitListener((RenderComponent component)->
		{
			detectVideoAdapter();
		});
	}
	
//}}}

//{{{ METHODS

	/** a behavior tool without its own creation interaction */
	private <T extends ABehaviorActionBuilder> BehaviorActionTool<T> newHiddenBehaviorTool()
	{
		// The true flag is what separates these tools from behavior tools built with their own
		// tool class.
		return new BehaviorActionTool<>( this, true );
	}

//{{{ TOOL CONTROL
	public boolean endTool( Tool tool, boolean commit )
	{
		return d_tools.endTool( tool, commit );
	}
//}}}

//{{{ UNCATEGORIZED
	/** access to preference values */
	@SuppressWarnings("unchecked")
	public <T> T getPreference( TypedProp<T> param )
	{
		// Cast is unchecked; the value is only of type T if the preference store holds the type
		// the TypedProp declares.
		return (T)MerlinPrefs.instance().getSystemOverLocal( param );
	}
	
	/**
		@param 	whichCamera	which style predefined camera to get,
							eg. ModelView.CAM_TOP, ModelView.CAM_FRONT,
		 					ModelView.CAM_LEFT, ModelView.CAM_PERSP.
	*/
	public Camera getPredefCamera( int whichCamera )
	{
		return d_cameras[ whichCamera ];
	}

	public PropPanel getToolPropsPanel()
	{
		return d_toolPropsPanel;
	}
	
	public MerlinData getData()
	{
		return d_data;
	}
	
	/** manager of the tools available on the toolbars and menus */
	public ToolManager getTools()
	{
		return d_tools;
	}
	
	public boolean validateEditor( boolean dataValidity, boolean showErrors )
	{
		// Validation is delegated to every editor in the tool props panel.
		return d_toolPropsPanel.validateData( dataValidity, showErrors );
	}
	
	/** make check boxes for colorBy consistent with actual setting in dispProps */
	private void updateColorBy()
	{
		// Indexes the action lists by enum ordinal, which is valid because the constructor added
		// one action per value in values() order.
		d_colorRoomsByActions.get( d_dispProps.getColorRoomsBy().ordinal() ).setSelected( true );
		d_colorOccTargetsByActions.get( d_dispProps.getColorOccTargetsBy().ordinal() ).setSelected( true );
	}
	
	public MerlinDispProps getDisplayProps()
	{
		return d_dispProps;
	}
	
	public ManipMgr getManipMgr()
	{
		return d_manipListener.getManager();
	}
	
	public ManipHook getManipListener()
	{
		return d_manipListener;
	}
	
	private CompositeFunc<?> create3DCompositeTool()
	{	
		// Reads the functions of the orbit, zoom and drag tools, so it can only be called after
		// those tools exist.
		return NavtoolUtil.newCompositeNav3DTool(
			d_orbitTool.getFunction(),
			d_zoomTool.getFunction(),
			d_dragTool.getFunction(),
			d_selFunc
		);
	}
	
	public Unit[] getLengthUnits()
	{
		// First the internal geometry length unit, then the length unit of the app's current unit
		// system.
		return new Unit[] { Geometry.LENGTH_UNIT, MerlinApp.getApp().getUnitSystem().getLength() };
	}
	
	@Override
	public ModelScene[] getToolScenes()
	{
		// Only the main scene is offered as a tool scene; the second slot stays null.
		return new ModelScene[]{ d_dispMgr.mainScene.scene, null };
	}
	
	public GlobalDisplayMgr getDisplayManager()
	{
		return d_dispMgr;
	}
//}}}

//{{{ CONFIG PREFERENCE SETTINGS
	private static <T> void updatePref( TypedProp<T> prop, TypedProp<T> newProp )
	{
		// Moves a value from an old key to a new one without overwriting: old=true with new
		// undefined gives new=true; old=true with new=false keeps false; in both cases the old key
		// is removed.
		TeciProps prefs = MerlinPrefs.instance();
		
		if( prefs.isDefined( prop ) )
		{
			if( !prefs.isDefined( newProp ) )
				MerlinApp.setPref( newProp, prefs.get( prop ) );
			
			MerlinApp.removePref( prop );
		}
	}
	
	private void upgradePrefs()
	{
		// Runs the migrations as one operation through setPrefs.
		setPrefs( () ->
		{
			// move old keys to their render preference equivalents
			updatePref( MerlinPrefs.KEY_USEVERTEXBUFFERS, RenderPrefs.PREF_USEVERTEXBUFFERS );
			updatePref( MerlinPrefs.SCENE_SHADERS, RenderPrefs.PREF_SCENESHADERS );
			updatePref( MerlinPrefs.SCENE_MULTISAMPLES, RenderPrefs.PREF_MULTISAMPLES );
			updatePref( MerlinPrefs.SCENE_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING );
		});
	}
	
	private static <T> boolean test( TypedProp<T> prop )
	{
		return MerlinPrefs.instance().containsKey( prop.key );
	}
	
	private static boolean getRetestGraphics()
	{
		// graphics are (re-)tested as long as any of these keys aren't defined
		return !test( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10 ) || 
			   !test( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140 ) || 
			   !test( RenderPrefs.PREF_USEVERTEXBUFFERS ) ||
			   !test( RenderPrefs.PREF_SCENESHADERS );
	}
	
	private void setPrefs( Runnable runnable )
	{
		// Wraps the task as a MerlinOpImpl and runs it through UIHook with the render component as
		// parent, so each preference write goes through the app's operation mechanism.
		MerlinOpImpl prefsOp = new MerlinOpImpl( (MerlinApp app, MerlinData data) -> runnable.run() );
		
		UIHook.run( d_renderComp, null, prefsOp, 20 );
	}
	
	private static void getLocalDefaultPrefs( TeciProps prefs, IRenderSurface.SurfPrefs surfPrefs )
	{
		// Skinning through VP10 is off by default, while GLSL 1.40 skinning follows whether the
		// surface supports shaders.
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false );
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, surfPrefs.shaders );
	}
	
	public TeciProps getDefaultPrefs()
	{
		// Local defaults are supplied through getLocalDefaultPrefs so the renderer's defaults and
		// the skinning keys are produced together.
		return RenderPrefs.getDefaultPrefs( d_renderComp, ModelView::getLocalDefaultPrefs );
	}
	
	public TeciProps getPreferredPrefs()
	{
		TeciProps prefs = RenderPrefs.getPreferredPrefs();
		
		// Preferred settings turn on GLSL 1.40 skinning and leave VP10 off.
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false );
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, true );
		
		return prefs;
	}
	
	public TeciProps getCompatibilityPrefs()
	{
		TeciProps prefs = RenderPrefs.getCompatibilityPrefs();
		
		// Compatibility settings turn both skinning paths off.
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false );
		prefs.set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false );
		
		return prefs;
	}
	
	private void detectVideoAdapter()
	{
		// In safe mode the adapter is never probed and preferences stay as they are.
		if( MerlinApp.getApp().isSafeMode() )
			return;
		
		IRenderSurface.Adapter adapter = d_renderComp.getAdapter();
		
		MerlinPrefs.Version ver = MerlinPrefs.getVersion();
		
		// Since && binds tighter than ||, graphics are retested when prefs predate VER_0001, when
		// any key checked by getRetestGraphics is missing, when prefs predate VER_0002 on a
		// non-NVIDIA adapter, or when they predate VER_0003 on an Intel adapter; for instance a
		// VER_0002 prefs file with all keys on Intel retests only through the last clause.
		boolean retestGraphics = 
			ver.ordinal() < MerlinPrefs.Version.VER_0001.ordinal() ||
			getRetestGraphics() ||
			ver.ordinal() < MerlinPrefs.Version.VER_0002.ordinal() &&
			adapter != IRenderSurface.Adapter.NVIDIA ||
			ver.ordinal() < MerlinPrefs.Version.VER_0003.ordinal() &&
			adapter == IRenderSurface.Adapter.INTEL;
		
		// Detection works on a copy, so the live preferences change only if detection reports a
		// change.
		TeciProps prefs = (TeciProps)MerlinPrefs.instance().clone();
		
		if( RenderPrefs.detectVideoAdapter(
			prefs,
			MerlinApp.getApp().isSafeMode(),
			d_renderComp,
			retestGraphics,
			ModelView::getLocalDefaultPrefs
		) )
		{
			// The copy replaces the live preferences through setPrefs only when detectVideoAdapter
			// returns true.
			setPrefs( () -> MerlinApp.setPrefs( prefs ) );
		}
	}
	 
	public void showIntelWarning()
	{
		// Waits for render resources, then does nothing unless the adapter is Intel.
		d_renderComp.addResourceInitListener((RenderComponent component)->
		{
			if( d_renderComp.getAdapter() != IRenderSurface.Adapter.INTEL )
				return;
			
			MerlinOpImpl onceOffHook = new MerlinOpImpl( (MerlinApp app, MerlinData data ) ->
			{
				// The warning is shown at most once; after that the stored flag suppresses it.
				if( MerlinPrefs.getBoolean( RenderPrefs.INTEL_WARNING_SHOWN ) )
					return;
				
				// The dialog is built on the event dispatch thread.
				EventQueue.invokeLater( () ->
				{
					Consumer<Boolean> shownSetter = (Boolean shown) ->
					{
						// The user's answer is written back through setPrefs as the shown flag.
						setPrefs( () -> MerlinApp.setPref( RenderPrefs.INTEL_WARNING_SHOWN, shown ) );
					};
					
					RenderPrefs.showIntelWarning(
						d_renderComp,
						"Pathfinder",
						() -> d_renderComp.getOpenGLInfo(),
						shownSetter, 
						MerlinPrefs.getBoolean( RenderPrefs.INTEL_SAFE_MODE )
					);
				});
			});
			
			UIHook.run( d_renderComp, null, onceOffHook, 20 );
		});
	}
	
	public void applyPrefs()
	{
		// Vertex buffers off means immediate mode on, and the reverse.
		forceImmediate( !MerlinPrefs.getBoolean( RenderPrefs.PREF_USEVERTEXBUFFERS ) );
		
		useHardwareSkinning( 
			MerlinPrefs.getBoolean( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10 ),
			MerlinPrefs.getBoolean( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140 )
		);
		
		// Applies the saved vertex-buffer pool limit to both agent renderers.
		setMaxVBSize( MerlinPrefs.getLong( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE ) );
		
		// Collects the 2D, 3D and current draw options so RenderPrefs applies the preferences to
		// all of them in one call.
		Stream.Builder<SceneRenderOptions> optionsBuilder = Stream.builder();
		optionsBuilder.add( d_drawMode2d.props );
		optionsBuilder.add( d_drawMode3d.props );
		optionsBuilder.add( d_drawMode.props );
		
		RenderPrefs.applyPrefs( MerlinPrefs.instance(), Stream.of(d_renderComp), Stream.empty(), optionsBuilder.build() );
	}
	
	/** switches all scenes and agent renderers between immediate mode and vertex buffers */
	public void forceImmediate( boolean forceImmediate )
	{
		// Applies to every scene of both display managers and then both agent renderers, followed
		// by a repaint.
		d_dispMgr.getScenes( (ModelScene scene)-> scene.forceImmediate( forceImmediate ) );
		d_xformDispMgr.getScenes( (ModelScene scene)-> scene.forceImmediate( forceImmediate ) );
		
		d_dispMgr.agentRenderer.forceImmediate( forceImmediate );
		d_xformDispMgr.agentRenderer.forceImmediate( forceImmediate );
		
		repaint();
	}
	
	/** sets hardware skinning on both agent renderers */
	public void useHardwareSkinning( boolean useVP10, boolean useGLSL140 )
	{
		// Both agent renderers get the same flags so occupants render alike in the main and
		// transform displays.
		d_dispMgr.agentRenderer.enableHardwareSkinning( useVP10, useGLSL140 );
		d_xformDispMgr.agentRenderer.enableHardwareSkinning( useVP10, useGLSL140 );
		
		repaint();
	}
	
	/** set maximum VB pool size. */
	public void setMaxVBSize( long maxVBSize )
	{
		d_dispMgr.agentRenderer.setMaxVBSize( maxVBSize );
		d_xformDispMgr.agentRenderer.setMaxVBSize( maxVBSize );
	}
	//}}}

//{{{ LAYOUTS
	/** rebuilds the screen and file layouts for the current camera */
	private void updateLayout()
	{
		// Screen and file layouts are rebuilt together so a rendered file matches the screen's
		// scenes.
		OverlayLayout viewLayout = new OverlayLayout();
		OverlayLayout fileLayout = new OverlayLayout();
		
		if( d_mainView.getCamera() instanceof PerspectiveCamera )
		{
			initLayout3D( viewLayout );
			initLayout3D( fileLayout );
		}
		else
		{
			initLayout2D( viewLayout );
			initLayout2D( fileLayout );
		}
		
		// orientation indicator
		viewLayout.add( d_axes, 13, 0.15f, 0.15f );
		
		// The axes indicator and tool layer are added to the screen layout only.
		viewLayout.add( d_toolLayer );
		
		// Installing new layouts replaces the previous ones wholesale, which is why both are
		// rebuilt from scratch on each call.
		d_renderComp.getRootPanel().setLayoutManager( viewLayout );
		d_renderFile.getRootPanel().setLayoutManager( fileLayout );
	}
	
	private void initLayout3D( OverlayLayout layout )
	{
		layout.add( d_background );
		
		// Both display managers go into the layout in one call, so their scenes are stacked
		// together.
		GlobalDisplayMgr.initLayout3D( layout, Arrays.asList( d_dispMgr, d_xformDispMgr ) );
	}
	
	private void initLayout2D( OverlayLayout layout )
	{
		layout.add( d_background );
		
		GlobalDisplayMgr.initLayout2D( layout, Arrays.asList( d_dispMgr, d_xformDispMgr ) );
	}
//}}}

//{{{ CONFIG AND LOAD TOOLS
	/** create an occupant behavior tool for creating a behavior action and register it */
	private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>> 
	ToolT addBehaviorTool(
		String toolName,
		String toolTip,
		Icon icon,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool
	)
	{
		// Delegates with no test display and no accelerator.
		return addBehaviorTool( toolName, toolTip, icon, effigy, newPropsPanel, tool, null, null );
	}
	
	/** create an occupant behavior tool for creating a behavior action and register it */
	@SuppressWarnings({"unchecked", "rawtypes" })
	private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>>
	ToolT addBehaviorTool(
		String toolName,
		String toolTip,
		Icon icon,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool,
		IPropsDisplay<? super BuilderT> testPropsDisp
	)
	{
		// Delegates with no accelerator.
		return addBehaviorTool( toolName, toolTip, icon, effigy, newPropsPanel, tool, testPropsDisp, null );
	}
	
	/** create an occupant behavior tool for creating a behavior action and register it */
	@SuppressWarnings({"unchecked", "rawtypes" })
	private <BuilderT extends ABehaviorActionBuilder, ToolT extends BehaviorActionTool<BuilderT>>
	ToolT addBehaviorTool(
		String toolName,
		String toolTip,
		Icon icon,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool,
		IPropsDisplay<? super BuilderT> testPropsDisp,
		KeyStroke accel
	)
	{
		// Behavior tools draw their previews into the behavior scene; the final false is the same
		// value the transform tools pass.
		ModelView$MerlinToolPropsInfo merlinToolPropsInfo = new ModelView$MerlinToolPropsInfo(this,
			d_dispMgr.behaviorScene.scene,
			tool,
			newPropsPanel,
			testPropsDisp,
			effigy,
			false
		);
		
		// Registered with an empty tooltip, after which the tool action's SHORT_DESCRIPTION is set
		// to toolTip, which Swing shows as the button's tooltip.
		addModalTool( tool, toolName, "", icon, merlinToolPropsInfo, accel );
		
		d_tools.getToolAction( tool ).putValue( Action.SHORT_DESCRIPTION, toolTip );
		
		return tool;
	}
	
	/**
	@param	<ToolT>
			type of the tool to use.
	@param	<BuilderT>
			type of the effigy the tool creates.
	@param	toolName
			user-visible name of the tool.
	@param	toolTip
			tooltip to display.
	@param	iconName
			name of the icon to load.
	@param	effigy
			effigy the tool creates.
	@param	tool
			tool instance.
	*/
	private <BuilderT extends AQueueElementBuilder, ToolT extends QueueElementTool<BuilderT>>
	ToolT addQueueTool(
		String toolName,
		String toolTip,
		String iconName,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool
	)
	{
		// Delegates with no test display and no accelerator.
		return addQueueTool( toolName, toolTip, iconName, effigy, newPropsPanel, tool, null, null );
	}
	
	/**
	@param	<ToolT>
			type of the tool to use.
	@param	<BuilderT>
			type of the effigy the tool creates.
	@param	toolName
			user-visible name of the tool.
	@param	toolTip
			tooltip to display.
	@param	iconName
			name of the icon to load.
	@param	effigy
			effigy the tool creates.
	@param	tool
			tool instance.
	*/
	@SuppressWarnings({"unchecked", "rawtypes" })
	private <BuilderT extends AQueueElementBuilder, ToolT extends QueueElementTool<BuilderT>>
	ToolT addQueueTool(
		String toolName,
		String toolTip,
		String iconName,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool,
		IPropsDisplay<? super BuilderT> testPropsDisp
	)
	{
		// Delegates with no accelerator.
		return addQueueTool( toolName, toolTip, iconName, effigy, newPropsPanel, tool, testPropsDisp, null );
	}
	
	/**
	@param	<ToolT>
			type of the tool to use.
	@param	<BuilderT>
			type of the effigy the tool creates.
	@param	toolName
			user-visible name of the tool.
	@param	toolTip
			tooltip to display.
	@param	iconName
			name of the icon to load.
	@param	effigy
			effigy the tool creates.
	@param	tool
			tool instance.
	*/
	@SuppressWarnings({"unchecked", "rawtypes" })
	private <BuilderT extends AQueueElementBuilder, ToolT extends QueueElementTool<BuilderT>>
	ToolT addQueueTool(
		String toolName,
		String toolTip,
		String iconName,
		BuilderT effigy,
		APropEditPanel<BuilderT> newPropsPanel,
		ToolT tool,
		IPropsDisplay<? super BuilderT> testPropsDisp,
		KeyStroke accelerator
	)
	{
		// Queue tools use the same behavior scene as behavior tools.
		ModelView$MerlinToolPropsInfo merlinToolPropsInfo = new ModelView$MerlinToolPropsInfo(this,
			d_dispMgr.behaviorScene.scene,
			tool,
			newPropsPanel,
			testPropsDisp,
			effigy,
			false
		);
		
		// Unlike addBehaviorTool, the icon is loaded here from its name.
		addModalTool( tool, toolName, "", merlin.gui.guiUtil.loadMerlinIcon( iconName ), merlinToolPropsInfo, accelerator );
		
		d_tools.getToolAction( tool ).putValue( Action.SHORT_DESCRIPTION, toolTip );
		
		return tool;
	}
	
	/** add a modal tool and register its editor */
	private void addModalTool( Tool tool, String toolName, String toolTip, Icon icon, ToolPropsInfo props )
	{
		// Delegates with no accelerator.
		addModalTool( tool, toolName, toolTip, icon, props, null );
	}
	
	/** add a modal tool and register its editor */
	private void addModalTool( Tool tool, String toolName, String toolTip, Icon icon, ToolPropsInfo props, KeyStroke accelerator )
	{
		// The true flag registers the tool as modal; a null accelerator is passed through
		// unchanged.
		d_tools.addTool( tool, toolName, toolTip, icon, true, props, accelerator );
		
		// Tools with no props info, or whose props info has no editor, add nothing to the props
		// panel.
		if( props == null )
			return;
		
		if( props.d_editor != null )
			d_toolPropsPanel.addEditor( props.d_editor );
	}
	//}}}
	
//{{{ PRED CAMERAS AND VIEWS
	/** Sets up the predefined cameras and their reset directions. */
	private void initPredefCameras()
	{
		// Starting poses only: reset, called at the end of the constructor, refits every camera
		// using the directions in d_camResetDirs.
		d_cameras[ CAM_TOP ] = new OrthoCamera(
			new Point3d( 0, 0, 1 ), new Point3d( 0, 0, 0 ),	new Vector3d( 0, 1, 0 ), 0, 10000, 1.0
		);
		
		// Top view: up is +Y and the view looks along -Z.
		d_camResetDirs[ CAM_TOP ] = new Pair( GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG );
		
		d_cameras[ CAM_FRONT ] = new OrthoCamera(
			new Point3d( 0, -1, 0 ), new Point3d( 0, 0, 0 ), new Vector3d( 0, 0, 1 ), 0, 10000, 1.0
		);
		
		// Front view: up is +Z and the view looks along +Y.
		d_camResetDirs[ CAM_FRONT ] = new Pair( GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS );
		
		d_cameras[ CAM_LEFT ] = new OrthoCamera(
			new Point3d( -1, 0, 0 ), new Point3d( 0, 0, 0 ), new Vector3d( 0, 0, 1 ), 0, 10000, 1.0
		);
		
		// Left view: up is +Z and the view looks along +X.
		d_camResetDirs[ CAM_LEFT ] = new Pair( GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS );
		
		d_cameras[ CAM_PERSP ] = new PerspectiveCamera(
			new Point3d( 0, 0, 1 ), new Point3d( 0, 0, 0 ), new Vector3d( 0, 1, 0 ), 0.1, 10000, 65
		);
		
		// This pair is not used by getResetDirs, which builds the perspective camera's directions
		// itself based on the current tool.
		d_camResetDirs[ CAM_PERSP ] = new Pair( GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG );
	}
//}}}

//{{{ CONFIG TOOLBARS AND MENU BARS
	private final JToolBar createViewToolbar()
	{
		final JToolBar toolbar = new JToolBar();
		
		toolbar.setFloatable( false );
		
		// Ctrl+1 through Ctrl+4 map to perspective, top, front and left views.
		KeyStroke key1 = KeyStroke.getKeyStroke( KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK );
		KeyStroke key2 = KeyStroke.getKeyStroke( KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK );
		KeyStroke key3 = KeyStroke.getKeyStroke( KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK );
		KeyStroke key4 = KeyStroke.getKeyStroke( KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK );
		
		final ModelView$ChangeViewListener perspView = createChangeViewListener(
			ToolNames.PERSPECTIVE_VIEW, 
			Intl.intl( "Switch to the Perspective View" ), 
			"merlin/icons/perspective16.png", 
			CAM_PERSP,
			toolbar,
			key1
		);
		
		final ModelView$ChangeViewListener topView = createChangeViewListener(
			ToolNames.TOP_VIEW, 
			Intl.intl( "Switch to the Top View" ), 
			"thunderheadeng/gui/graphics/ViewXY.gif", 
			CAM_TOP,
			toolbar,
			key2
		);
		
		final ModelView$ChangeViewListener frontView = createChangeViewListener(
			ToolNames.FRONT_VIEW,
			Intl.intl( "Switch to the Front View" ), 
			"thunderheadeng/gui/graphics/ViewXZ.gif", 
			CAM_FRONT,
			toolbar,
			key3
		);
		
		final ModelView$ChangeViewListener leftView = createChangeViewListener( 
			ToolNames.LEFT_VIEW,
			Intl.intl( "Switch to the Left View" ),
			"thunderheadeng/gui/graphics/ViewYZ.gif",
			CAM_LEFT,
			toolbar,
			key4
		);
		
		merlin.gui.guiUtil.addMEToolbarItems(
			toolbar,
			perspView,
			topView, 
			frontView,
			leftView
		);
		
		// Perspective starts selected, matching the camera the constructor sets first.
		perspView.setSelected( true );
		
		Utils.noToolBarFocus( toolbar );
		
		return toolbar;
	}
	
	private final ModelView$ChangeViewListener createChangeViewListener(
		String description,
		String toolTipText,
		String imageSrc,
		int camera,
		JToolBar toolbar,
		KeyStroke accelerator
	)
	{
		ModelView$ChangeViewListener l = new ModelView$ChangeViewListener( this, description, toolTipText, imageSrc, camera );
		
		// The description is both the input-map key and the action-map key, which is what links
		// the keystroke to this listener; WHEN_IN_FOCUSED_WINDOW makes the keys work whenever the
		// window has focus.
		toolbar.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( accelerator, description );
		toolbar.getActionMap().put( description, l );
		
		return l;
	}
	
	private JToolBar createViewOptionsToolbar()
	{
		JToolBar toolbar = new JToolBar();
		
		toolbar.setFloatable( false );
		
		toolbar.add( d_appearanceBox );
		toolbar.add( Box.createHorizontalStrut( 2 ) );
		
		toolbar.add( merlin.gui.guiUtil.createToolbarToggleButton( d_showNavGeomVisAction ) );
		
		for( ModelView$FilterAction<?> action : d_filterActions )
		{
			toolbar.add( merlin.gui.guiUtil.createToolbarToggleButton( action ) );
		}
		
		Utils.noToolBarFocus( toolbar );
		
		// Caps the combo box at its preferred size so the toolbar's layout does not stretch it.
		d_appearanceBox.setMaximumSize( d_appearanceBox.getPreferredSize() );
		
		return toolbar;
	}
	
	private final JToolBar createNavToolbar()
	{
		JToolBar toolbar = new JToolBar();
		
		toolbar.setFloatable( false );
		
		Utils.noToolBarFocus( toolbar );
		
		updateNavToolbar( toolbar );
		
		return toolbar;
	}
	
	private final void updateNavToolbar( final JToolBar toolbar )
	{
		// Does nothing when given null.
		if( toolbar == null )
			return;
		
		// The toolbar is rebuilt from scratch on each call, since its contents depend on the
		// camera type.
		toolbar.removeAll();
		
		// Orthographic cameras get only the 2D selection tool; otherwise the 3D selection,
		// composite orbit and roam tools are shown.
		if( getMainScene().getCamera() instanceof OrthoCamera )
		{
			toolbar.add( d_tools.getToolbarButton( d_selectionTool2D ) );
		}
		else
		{
			toolbar.add( d_tools.getToolbarButton( d_selectionTool3D  ) );
			toolbar.add( d_tools.getToolbarButton( d_compositeViewTool3d  ) );
			toolbar.add( d_tools.getToolbarButton( d_modGameRoamTool  ) );
		}
		
		toolbar.add( d_tools.getToolbarButton( d_dragTool ) );
		toolbar.add( d_tools.getToolbarButton( d_zoomTool ) );
		toolbar.add( d_tools.getToolbarButton( d_zoomBoxTool ) );
		toolbar.addSeparator();
		
		// These hooks are field initializers, so they exist even though this runs from the
		// constructor.
		toolbar.add( d_resetAllHook );
		toolbar.add( d_resetToSelectedHook );
		toolbar.add( d_fillViewHook );
				
		Utils.noToolBarFocus( toolbar );
	}
	
	private JToolBar createCreationToolbar()
	{
		JToolBar toolbar = new JToolBar();
		toolbar.setLayout( new GridBagLayout() );
		
		toolbar.setFloatable( false );
		
		// Buttons are laid out in rows of one or two, with a separator after the transform tools.
		GridBagHelper gb = new GridBagHelper( toolbar, false, 1, 1 );
		
		gb.addRow(
			new Object[]{ 
				d_tools.getToolbarButton( d_translateTool ), 
				d_tools.getToolbarButton( d_rotateTool ) 
			} 
		);
		
		gb.addRow(
			new Object[]{ 
				d_tools.getToolbarButton( d_mirrorTool ) 
			} 
		);
		
		gb.addSeparator();
		
		gb.addRow(
			new Object[]{ 
				d_tools.getToolbarButton( d_openSpacePolyTool ), 
				d_tools.getToolbarButton( d_openSpaceRectTool ) 
			} 
		);
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_thinWallTool ),
				d_tools.getToolbarButton( d_wallTool )
			}
		);
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_stairTool1Pt ),
				d_tools.getToolbarButton( d_stairTool2Pt )
			}
		);
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_rampTool1Pt ),
				d_tools.getToolbarButton( d_rampTool2Pt )
			}
		);
		
		gb.addRow(
			new Object[]{ 
				d_tools.getToolbarButton( d_newDoorTool ),
				d_tools.getToolbarButton( d_newBlockageTool )
			}
		);
		
		gb.addRow( 
			new Object[]{ 
				d_tools.getToolbarButton( d_newAgentTool ),
				d_tools.getToolbarButton( d_newAgentRegionTool )
			}
		);
		
		gb.addRow( 
			new Object[]{ 
				d_tools.getToolbarButton( d_newAttractorTool ),
				d_tools.getToolbarButton( d_newSingleOccTargetTool )
			}
		);
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_measurementRegionTool ),
				d_tools.getToolbarButton( d_occSourceTool )
			}
		);
		
		// The developer tool only gets a button in dev builds.
		if( MerlinApp.isDev() )
		{
			gb.addRow(
				new Object[]{
					d_tools.getToolbarButton( d_developerTool )
				}
			);
		}
		
		gb.finalizeRows();

		Utils.noToolBarFocus( toolbar );
		
		return toolbar;
	}
	
	private JToolBar createEditToolbar()
	{
		JToolBar toolBar = new JToolBar();
		
		toolBar.setFloatable( false );
		
		GridBagHelper gb = new GridBagHelper( toolBar, false, 1, 1 );
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_floorExtractTool )
			}
		);
		
		gb.finalizeRows();
		
		Utils.noToolBarFocus( toolBar );
		
		return toolBar;
	}
	
	private JToolBar createUtilityToolBar()
	{
		JToolBar toolBar = new JToolBar();
		
		toolBar.setFloatable( false );
		
		GridBagHelper gb = new GridBagHelper( toolBar, false, 1, 1 );
		
		gb.addRow(
			new Object[]{
				d_tools.getToolbarButton( d_measureTool )
			}
		);
		
		gb.finalizeRows();
		
		Utils.noToolBarFocus( toolBar );
		
		return toolBar;
	}
	
	private JToolBar get3DToolToolBar()
	{
		JToolBar toolBar = new JToolBar();
		// Stacks the creation, edit and utility toolbars into one toolbar, which createMainPanel
		// turns vertical.
		toolBar.setLayout( new GridBagLayout() );
		
		GridBagHelper gb = new GridBagHelper( toolBar, false, 1, 1 );
		
		// create a toolbox for the creation toolbar:
		gb.addRow(
			new Object[]{
				d_creationToolbar
			}
		);
		
		gb.addSeparator();
		
		gb.addRow(
			new Object[]{
				d_editToolbar
			}
		);
		
		gb.addSeparator();
		
		gb.addRow(
			new Object[]{
				d_utilityToolbar
			}
		);
		
		gb.finalizeRows();
		
		return toolBar;
	}
	
	private JToolBar getViewOptionsToolBar()
	{
		// View switching, view options and navigation share one toolbar, with a separator before
		// navigation.
		JToolBar toolbar = new guiToolBar();
		
		toolbar.add( d_viewToolbar );
		toolbar.add( d_viewOptionsToolbar );
		toolbar.addSeparator();
		toolbar.add( d_navToolbar );
		
		Utils.noToolBarFocus( toolbar );
		
		return toolbar;
	}
	
	private JPanel createMainPanel()
	{
		JToolBar viewOptionsToolbar = getViewOptionsToolBar();
		
		// The toolbar is registered with the app only if an app instance exists.
		MerlinApp.getAppOpt().ifPresent(
			(MerlinApp app) -> {
				app.registerHorizontalViewToolbar( viewOptionsToolbar );
			}
		);
		
		JToolBar toolbar = get3DToolToolBar();
		toolbar.setOrientation( SwingConstants.VERTICAL );
		
		toolbar.setFloatable( false );
		viewOptionsToolbar.setFloatable( false );
		
		// topPanel = toolbars
		JPanel topPanel = new JPanel( new BorderLayout() );
		topPanel.add( viewOptionsToolbar, BorderLayout.NORTH );
		topPanel.add( new JSeparator( JSeparator.HORIZONTAL ), BorderLayout.SOUTH );
		
		// presentPanel = toolPropsPanel + `toolsPanel`
		JPanel presentPanel = new JPanel( new BorderLayout() );
		
		// toolsPanel = toolbar + canvas
		JPanel toolsPanel = new JPanel( new BorderLayout() );
		
		// Nesting: top panel holds the toolbars, the middle holds the props panel above the
		// vertical toolbar and render view, and the status bar sits at the bottom.
		JPanel viewPanel = new JPanel( new BorderLayout() );
		
		// create a container for the renderer that we can add to or remove from
		d_middlePanel = new JPanel( new BorderLayout() );
		// The render component sits inside d_middlePanel so time controls can be added beside it
		// during animation.
		d_middlePanel.add( d_renderComp, BorderLayout.CENTER );
		
		// add the container panel to the view panel
		viewPanel.add( d_middlePanel, BorderLayout.CENTER );
		
		// now position the view panel
		toolsPanel.add( toolbar, BorderLayout.WEST );
		toolsPanel.add( viewPanel, BorderLayout.CENTER );
		
		presentPanel.add( d_toolPropsPanel, BorderLayout.NORTH );
		presentPanel.add( toolsPanel, BorderLayout.CENTER );
		
		
		JPanel mainPanel = new JPanel( new BorderLayout() );
		
		mainPanel.add( topPanel, BorderLayout.NORTH );
		mainPanel.add( presentPanel, BorderLayout.CENTER );
		mainPanel.add( d_statusBar, BorderLayout.SOUTH );
		
		return mainPanel;
	}
	
//{{{ MENU
	private final UIHook d_snapGridHook = new UIHook(
		new ModelView$EditSketchGridSpacingOp(), 
		Intl.intl( "Edit Snap Grid...") , 
		4
	);
	
	@SuppressWarnings({"unchecked", "rawtypes" })
	private JMenu createMainMenu()
	{
		JMenu viewMenu = new guiMenu( Intl.intl( "&View" ) );
		
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showOriginAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showSnapGridAction );
		// The snap-grid hook is also a field initializer, so its menu item is ready here.
		viewMenu.add( d_snapGridHook.getMenuItem() );

		viewMenu.addSeparator();
		
		{
			// Occupant display and color menus are built from the actions created in the
			// constructor.
			JMenu occEgressTypeMenu = new JMenu( Intl.intl( "Occupant Display" ) );
			merlin.gui.guiUtil.addMEMenuItems(
				occEgressTypeMenu,
				d_etMD5SimpleDisksAction,
				d_etMD5SimpleCylAction,
				d_etMD5SimpleSpheresAction,
				d_etMD5GenericAction,
				d_etMD5CasualAction
			);
			viewMenu.add( occEgressTypeMenu );
			
			JMenu colorOccMenu = new JMenu( Intl.intl( "Occupant Color" ) );
			merlin.gui.guiUtil.addMEMenuItems( colorOccMenu, d_colorAgentsByActions );
			viewMenu.add( colorOccMenu );
		}
		
		viewMenu.addSeparator();
		
		{
			JMenu filterMenu = new JMenu( Intl.intl( "Show Object Types" ) );
			
			// Same filter actions as the toolbar buttons, so menu items and buttons share
			// selection state.
			for( ModelView$FilterAction<?> action : d_filterActions )
			{
				merlin.gui.guiUtil.addSelectableMenuItem( filterMenu, action );
			}
			
			viewMenu.add( filterMenu );
		}
		
		viewMenu.addSeparator();

		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showNavGeomVisAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showNavMeshTrisAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showStairDirArrowAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showOnewayAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showBlockageCadSearchAction );

		viewMenu.addSeparator();
		
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showGuidesAction );
		merlin.gui.guiUtil.addSelectableMenuItem( viewMenu, d_showPointerAction );
		
		viewMenu.addSeparator();
		
		viewMenu.add( new ThemeChooserMenu( Intl.intl( "Theme" ) ) );
		viewMenu.add( new ColorMgrMenu( Intl.intl( "Color Scheme" ), d_colors ) );

		// Puts each action list into its own submenu of the View menu.
		BiConsumer<String, List> addActionsMenu = (String description, List actions)->
		{
			JMenu menu = new JMenu( description );
			merlin.gui.guiUtil.addMEMenuItems( menu, actions );
			viewMenu.add( menu );
		};
		
		addActionsMenu.accept( Intl.intl( "Color Rooms" ), d_colorRoomsByActions );
		addActionsMenu.accept( Intl.intl( "Color Occupant Targets" ), d_colorOccTargetsByActions );
		// Unit actions come from UnitsAction and are shared, not owned by this view.
		addActionsMenu.accept( Intl.intl( "Units" ), Arrays.asList( UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION ) );
		viewMenu.addSeparator();
		// The three reset hooks appear both here and on the nav toolbar.
		viewMenu.add( d_resetAllHook.getMenuItem() ); 
		viewMenu.add( d_resetToSelectedHook.getMenuItem() );
		viewMenu.add( d_fillViewHook.getMenuItem() );
		
		return viewMenu;
	}
//}}}
//}}}

	private final UIHook d_resetAllHook = new UIHook(
		new ResetToAllObjectsAction( this ),
		Intl.intl( "Reset View to All Objects,R,Reset All,Reset view to all visible objects" ),
		guiUtil.loadTeciIcon( "ZoomFit16.gif" ),
		0
	);
	
	/**
	 * Enabled only while the selection holds geometry sources; updateResetToSelectedEnabled keeps
	 * this in step.
	 */
	private final UIHook d_resetToSelectedHook = new UIHook(
		new ResetToSelectedObjectsAction( this ),
		Intl.intl( "Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects" ),
		merlin.gui.guiUtil.loadMerlinIcon( "ZoomSelectedObjs16.gif" ),
		0
	);
	
	private final UIHook d_fillViewHook = new UIHook(
		new ModelView$FillViewAction( this ),
		Intl.intl( "&Fill View,-,Fill view without resetting view angle" ),
		merlin.gui.guiUtil.loadMerlinIcon( "fillview16.gif" ),
		0
	);
	
	/** Returns hook to the perform camera reset operation. */
	public UIHook getResetViewOp()
	{
		return d_resetAllHook;
	}
	
	/** Returns hook to the perform camera for selection op. */
	public UIHook getResetViewToSelOp()
	{
		return d_resetToSelectedHook;
	}
	
	/** Returns hook to the perform fill view operation. */
	public UIHook getFillViewOp()
	{
		return d_fillViewHook;
	}
	
	/** Returns hook to edit the snap grid. */
	public UIHook getSnapGridOp()
	{
		return d_snapGridHook;
	}
	
	/** Returns hook to add a queue path. */
	public UIHook getQueuePathHook()
	{
		return d_queuePathUIHook;
	}
	
	/** Returns hook to add a queue service. */
	public UIHook getQueueServiceHook()
	{
		return d_queueServiceUIHook;
	}
	
	/** Returns hook to add a queue path node. */
	public UIHook getQueueNodeHook()
	{
		return d_queueNodeUIHook;
	}

	/** Returns the UI toolbar component for the views. */
	public JToolBar getViewsToolbar()
	{
		return d_viewToolbar;
	}
	
	public void updateEgressColors()
	{
		// Refreshes only display managers whose type is IEgressComp or one of its supertypes.
		updateAll( IEgressComp.class );
	}
	
	/*{{{ BACKGROUND OPS */
	/** Background operations, keyed by their task. */
	private final Map<Runnable, MerlinOpImpl> d_backgroundOps = Collections.synchronizedMap( new WeakHashMap<>() );
	
	/** Registers a pre-operation hook that runs the given task. */
	public void backgroundTaskStarted( final Runnable algTask )
	{
		// Wraps the task as an operation that UIHook runs before its operations.
		MerlinOpImpl hook = new MerlinOpImpl( (app, data) -> algTask.run() );
		
		// backgroundTaskEnded must be given this same task object to find the hook again.
		d_backgroundOps.put( algTask, hook );
		
		UIHook.addPreOp( hook );
	}
	
	/** Unregisters the hook of the given task. */
	public void backgroundTaskEnded( Runnable algTask )
	{
		MerlinOpImpl toRemove = d_backgroundOps.remove( algTask );
		
		// A task with no entry is ignored.
		if( toRemove != null )
		{
			UIHook.removePreOp( toRemove );
		}
	}
	/*}}}*/
	
	final void updateGridSnapperDisplay()
	{
		// Grid and origin can only show in orthographic views; in perspective both are removed and
		// the snapper leaves the locator.
		boolean is2d = d_mainView.getCamera() instanceof OrthoCamera;
		
		boolean showGrid = is2d && d_showSnapGridAction.isSelected();
		boolean showOrigin = is2d && d_showOriginAction.isSelected();
		boolean anyVisible = showGrid || showOrigin;
		
		if( showGrid )
		{
			// Adds or removes the grid display from the grid scene to match the toggle.
			d_dispMgr.gridScene.scene.addRenderableObjects( new IRenderable[]{ d_gridSnapperDisp } );
		}
		else
		{
			d_dispMgr.gridScene.scene.removeRenderableObjects( new IRenderable[]{ d_gridSnapperDisp } );
		}
		
		if( showOrigin )
		{
			d_dispMgr.originScene.scene.addRenderableObjects( new IRenderable[]{ d_origin } );
		}
		else
		{
			d_dispMgr.originScene.scene.removeRenderableObjects( new IRenderable[]{ d_origin } );
		}
		
		if( anyVisible )
		{
			// The snapper stays in the geometry locator while either grid or origin is visible.
			d_data.geomLocation.getLocator().add( d_gridSnapper );
		}
		else
		{
			d_data.geomLocation.getLocator().remove( d_gridSnapper );
		}
		
		// With the origin shown but not the grid, the snapper works in origin-only mode; with both
		// shown it does not.
		d_gridSnapper.setOriginOnly( showOrigin && !showGrid );
		// Refreshes the drawn spacing from the snapper each time, as the observer also does.
		d_gridSnapperDisp.setSpacing( d_gridSnapper.getSpacing().getValue( Geometry.LENGTH_UNIT ) );
	}
	
	//{{{ Animation

	/** 
	 * Holds the UI, observers and animators of a running animation.
	 */
	static class TimeAnimInfo
	{
		/**
		 * Exists exactly while an animation runs; stopAnimation clears d_animInfo after undoing
		 * everything recorded here.
		 */
		public final MVAnimSession session;
		/** component added to middle panel */
		public final Optional<Component> timeView;
		/** rendering observers */
		public final List<IEventObserver> observerList;
		/** time and status views */
		public final List<Object> views;
		/** status bar panes */
		public final List<Integer> status;
		/**
		 * Includes the TimeAnimator plus whatever the session's viewport adds.
		 */
		public final List<Animator> animators;
		
		/**
		 * All lists are stored as given; the caller keeps no other handle on them.
		 */
		public TimeAnimInfo(
			MVAnimSession session,
			Optional<Component> timeView,
			List<IEventObserver> observerList,
			List<Object> views,
			List<Integer> status,
			List<Animator> animators
		)
		{
			this.session = session;
			this.timeView = timeView;
			this.observerList = observerList;
			this.views = views;
			this.status = status;
			this.animators = animators;
		}
		
		public void start()
		{
			// Observers are attached before animators resume, so the first frame already reaches
			// them.
			observerList.forEach((IEventObserver e) -> session.addObserver(e));
			
			this.animators.forEach((Animator e) -> e.setStopped(false));
		}
		
		public void stop()
		{
			// Reverse order of start: animators stop first, then observers are detached.
			this.animators.forEach((Animator e) -> e.setStopped(true));
			
			observerList.forEach((IEventObserver e) -> session.removeObserver(e));
		}
	}
	
	/** Option bit: the time wraps around when it reaches the end of the range. */
	public static final int ANIMOPT_REPEAT = 1;
	
	/** Option bit: the animation starts playing instead of paused. */
	public static final int ANIMOPT_START_IMMEDIATELY = 2;
	
	/** Option bit: shows the time controls and status bar panes. */
	public static final int ANIMOPT_CONTROL_TIME = 4;
	
	/** 
		Starts animating with the given range and time. Does nothing if an animation is
		already running.
		
		@param timeRange
		table of times that can be addressed through this animation
		
		@param time
		initial time of animation
		
		@param optionBits
		ANIMOPT_* options for the new animation
	*/
	public void startAnimation(
		double[] timeRange,
		double time,
		int optionBits
	)
	{
		// A running animation is kept as it is; the options and times passed now are ignored.
		if( d_animInfo.isPresent() )
			return;
		
		stopAnimation();
		
		// Bits combine by OR; for example 6 (START_IMMEDIATELY | CONTROL_TIME) starts playing
		// without repeat and shows the time controls and status panes.
		BitOptions options = new BitOptions( optionBits );
		
		MVAnimSession session = d_animSession;
		
		// The range, start time and state are set on the shared session before any animator or
		// view is built.
		session.set( IAnimSession.TIME_RANGE, timeRange );
		session.set( IAnimSession.TIME, time );
		
		session.set( IAnimSession.STATE, options.get( ANIMOPT_START_IMMEDIATELY ) ? IAnimSession.State.PLAYING: IAnimSession.State.PAUSED );

		List<Animator> animators = new ArrayList<>();
		// The time animator wraps around only when ANIMOPT_REPEAT is set.
		animators.add( new TimeAnimator( session, options.get( ANIMOPT_REPEAT ) ) );
		
		// The viewport adds its own animators and supplies the camera to show.
		session.viewport.getAnimators( animators, this, session );
		
		Camera cam = session.viewport.getCamera( this );
		
		// Camera switching and the view-button selection happen later on the event dispatch
		// thread.
		SwingUtilities.invokeLater
		(
			()->
			{
				findChangeViewAction( cam ).setSelected( true );
				
				setMainCamera( cam );
			}
		);
		
		List<Object> stopList = new ArrayList<>();
		
		List<IEventObserver> eventList = new ArrayList<>();
		// Each session event triggers a render of the component.
		eventList.add( (Events e) -> d_renderComp.render() );
		
		Optional<Component> timeViewUI = Optional.empty();
		
		List<Integer> status = new ArrayList<>();
		
		if( options.get( ANIMOPT_CONTROL_TIME ) )
		{
			// The time view and status view go in the views list kept by TimeAnimInfo.
			TimeView timeView = new TimeView( session, session, 0 );
			
			JPanel pan = new JPanel( new BorderLayout() );
			
			pan.add( timeView.getViewUI(), BorderLayout.CENTER );
			pan.add( new JSeparator(), BorderLayout.SOUTH );
			
			// Added to d_middlePanel later on the event dispatch thread.
			SwingUtilities.invokeLater( ()-> d_middlePanel.add( pan, BorderLayout.SOUTH ) );
			
			timeViewUI = Optional.of( pan );
			
			stopList.add( timeView );
			
			{
				// Four empty panes are added and their indices kept so stopAnimation can remove
				// them.
				int spacer0 = d_statusBar.addPane( new guiLabel(), 0 );
				int spacer1 = d_statusBar.addPane( new guiLabel(), 0 );
				int spacer2 = d_statusBar.addPane( new guiLabel(), 0 );
				int spacer3 = d_statusBar.addPane( new guiLabel(), 0 );
				
				status.add( spacer0 );
				status.add( spacer1 );
				status.add( spacer2 );
				status.add( spacer3 );
				
				StatusView.BarInfo barInfo = new StatusView.BarInfo( d_statusBar, spacer0, spacer1, spacer2, spacer3 );
				
				stopList.add( new StatusView( session, session, barInfo ) );
			}
		}
		
		// Recording the info here is what makes later calls see an animation as running.
		d_animInfo = Optional.of(
			new TimeAnimInfo( 
				session,
				timeViewUI,
				eventList,
				stopList,
				status,
				animators
			)
		);
		
		d_animInfo.get().start();
	}
	
	public Optional<MVAnimSession> getAnimation()
	{
		// Empty when no animation is running.
		return d_animInfo.flatMap(
			(TimeAnimInfo i) -> Optional.of( i.session )
		);
	}
	
	public void stopAnimation()
	{
		d_animInfo.ifPresent
		(
			(TimeAnimInfo l)->
			{
				// Stops animators and detaches observers first.
				l.stop();

				// Removes the time controls if they were added.
				l.timeView.ifPresent
				(
					(Component c) -> d_middlePanel.remove( c )
				);

				// Panes are removed from the highest index down, e.g. 8, 7, 6, 5 for recorded
				// panes 5 to 8, so removing one does not shift the indices still to be removed if
				// the bar renumbers later panes.
				l.status.stream()
					.sorted
					(
						(Integer i, Integer j) ->
						{
							return j - i;
						}
					)
					.sequential()
					.forEach
					(
						( Integer i ) -> 
						{
							d_statusBar.removePane( i );
						}
					);
				
				// Cleared last, so the next startAnimation can begin a new one.
				d_animInfo = Optional.empty();
			}
		);
	}
	
	//}}}
	
	public ModelScene getMainScene()
	{
		return d_dispMgr.mainScene.scene;
	}
	
	public RenderFile getScreenshotGenerator()
	{
		return d_renderFile;
	}

	public boolean isImportWireframe()
	{
		// True when the current draw mode draws wireframes.
		return d_drawMode.props.drawWireframe();
	}
	
	/** Begins choosing points on the view with the point picker tool. */
	public void startChoosingPoints( final IPointPickListener listener )
	{
		// The listener is set before the tool becomes current, so the first pick already reaches
		// it.
		final Runnable start = () ->
		{
			d_pointPickerTool.setArgument( PointPicker.ARG_POINT_PICK_LISTENER, listener );
			
			beginTempTool( d_pointPickerTool );
		};
		
		// Runs now on the event dispatch thread, otherwise queues to it.
		if( EventQueue.isDispatchThread() )
		{
			start.run();
		}
		else
		{
			EventQueue.invokeLater( start );
		}
	}
	
	public void stopChoosingPoints()
	{
		// Same thread rule as startChoosingPoints.
		if( EventQueue.isDispatchThread() )
		{
			endTempTool();
		}
		else
		{
			EventQueue.invokeLater(
				() ->
				{
					endTempTool();
				}
			);
		}
	}
	
	final void beginTempTool( Tool tool )
	{
		d_tools.setCurrentTool( tool, true );
	}
	
	/** Exits the active temporary tool by cancelling it. */
	final void endTempTool()
	{
		// Ending a temporary tool cancels whatever tool is current.
		d_tools.cancelCurrentTool();
	}
	
	private void updateTransformToolEnabled()
	{
		// The same valid-object collection both decides enablement and becomes the current
		// transform manip's selection.
		Collection<? extends merlin.data.IMerlinObj> availObjs = TransformAction.getValidObjs( d_data );
		
		// All three transform tools turn on or off together.
		boolean enabled = !availObjs.isEmpty();
		
		for( Tool tool : new Tool[]{
			d_translateTool, 
			d_rotateTool,
			d_mirrorTool
		} )
		{
			d_tools.getToolAction( tool ).setEnabled( enabled );
		}
		
		Tool currentTool = d_tools.getCurrentTool();
		
		if( currentTool != null )
		{
			// Only when the current tool carries an ATransformManip as props is its selection
			// refreshed.
			findToolProps( currentTool, ATransformManip.class ).ifPresent
			(
				(ATransformManip manip) ->
				{
					manip.setSelection( availObjs );
				}
			);
		}
	}
	
	private void updateResetToSelectedEnabled()
	{
		// Only geometry sources in the app's selection count; other selected objects leave the
		// hook disabled.
		Collection<?> selected = Objects
			.requireNonNull( MerlinApp.getApp() )
				.getData().selection
					.flatten( IMerlinGeomSrc.class );
		
		d_resetToSelectedHook.setEnabled( !selected.isEmpty() );
	}
	
	@SuppressWarnings("unchecked")
	public <T extends MerlinProps> Optional<T> findToolProps( Tool tool, Class<T> cls )
	{
		// Returns the props only when the tool's meta is a ModelView$MerlinToolPropsInfo and its
		// props are an instance of cls; otherwise empty.
		ToolManager.ToolProps props = d_tools.getProps( tool );
		
		if( props.meta instanceof ModelView$MerlinToolPropsInfo )
		{
			ModelView$MerlinToolPropsInfo info = (ModelView$MerlinToolPropsInfo)props.meta;
			
			return cls.isInstance( info.d_props ) ?
				Optional.of( (T)cls.cast( info.d_props ) ):
				Optional.empty();
		}
		
		return Optional.empty();
	}
	
	public void reset()
	{
		// Each filter action refreshes its state from the data.
		Consumer<ModelView$FilterAction<?>> reset = (ModelView$FilterAction<?> action) -> action.update( d_data );
		
		reset.accept( d_showNavGeomVisAction );
		d_filterActions.stream().forEach( reset );
		
		// Grid spacing comes from the model's view props, then the current tool gets the view
		// settings again.
		updateViewProps();
		updateCurrentTool();
		
		// All four cameras are refitted, not just the current one.
		resetCameras( d_cameras );
	}
	
	@Override
	public void update( Events events )
	{
		// A preferences change reapplies render preferences.
		if( 
			events.getEvents( MerlinData.class )
				.containsChange( MerlinData.PREFS_CHANGED ) 
		)
		{
			applyPrefs();
		}
		
		{
			// Adding or removing geometry sources, or a selection change, can change both
			// transform enablement and the reset-to-selection hook.
			IEventRecord rec = events.getEvents( IMerlinGeomSrc.class );
			
			if( rec.hasAddedObjs() || rec.hasRemovedObjs() ||
				rec.containsChange( MerlinData.SELECTION_CHANGED ) )
			{
				updateTransformToolEnabled();
				updateResetToSelectedEnabled();
			}
		}
		
		boolean updateTool = false;
		
		{
			// Only a batch whose sole changes are a selection change, to a non-empty selection,
			// cancels the current tool.
			IEventRecord selEvents = events.getEvents( Object.class );
			
			if( 
				selEvents.areChangesOnly() && 
				selEvents.areChangesExclusiveTo( MerlinData.SELECTION_CHANGED )
			)
			{
				updateTool = !d_data.selection.isEmpty();
			}
		}
		
		boolean updateAll = false;
		
		{
			// Loading or importing a model forces a full reset further down.
			IEventRecord modelLoaded = events.getEvents( MerlinData.class );
			
			updateAll = modelLoaded.containsChange( Import.MODEL_IMPORTED ) ||
				modelLoaded.containsChange( MerlinData.MODEL_LOADED );
		}
		
		{
			// Display props update before the display managers that read them.
			d_dispProps.update( events );
		}

		d_dispMgr.update( events );
		d_navMeshTris.update( events );

		// Cancelling happens after the displays have taken the new events.
		if( updateTool ) stopCurrentTool();
		
		// full reset
		if( updateAll ) reset();
		else
		{
			// Without a full reset, cameras are refitted only when EVT_RESET_CAMERAS is in the
			// batch, and grid spacing only when view props changed.
			if( events.getEvents( MerlinData.class ).containsChange( EVT_RESET_CAMERAS ) )
			{
				resetCameras( d_cameras );
			}
			
			if( events.getEvents( ViewProps.class ).hasChangedObjs() )
			{
				updateViewProps();
			}
		}
		
		// Repaints after every event batch.
		d_renderComp.repaint();
	}
	
	private void updateViewProps()
	{
		// Setting the spacing notifies the snapper's observer, which resizes the drawn grid.
		d_gridSnapper.setSpacing( d_data.viewProps.get( ViewProps.SKETCH_GRID_SPACING ) );
	}
	
	public void applyCamera( CameraRecord rec )
	{
		// Records always apply to the perspective camera, which then becomes the main camera and
		// has its view button selected.
		d_cameras[ CAM_PERSP ].apply( rec );
		findChangeViewAction( d_cameras[ CAM_PERSP ] ).setSelected( true );
		setMainCamera( d_cameras[ CAM_PERSP ] );
		repaint();
	}
	
	private ModelView$ChangeViewListener findChangeViewAction( Camera cam )
	{
		// Returns null if the view toolbar is null or if no button's camera is cam.
		if( d_viewToolbar != null )
		{
			for( int i = 0; i < d_viewToolbar.getComponentCount(); i++ )
			{
				Component comp = d_viewToolbar.getComponentAtIndex( i );
				
				if( comp instanceof AbstractButton )
				{
					if( 
						((AbstractButton)comp).getAction() instanceof ModelView$ChangeViewListener &&
						d_cameras[
							((ModelView$ChangeViewListener)((AbstractButton)comp).getAction()).d_camera
						] == cam
					)
					{
						return (ModelView$ChangeViewListener)((AbstractButton)comp).getAction();
					}
				}
			}
		}
		
		return null;
	}
	
	//}}}

	public void repaint()
	{
		d_renderComp.repaint();
	}

	//{{{ ACCESSORS
	public JComponent getMainPanel()
	{
		return d_panel;
	}
	
	public JMenu getMainMenu()
	{
		return d_menu;
	}
	
	@Override
	public RenderComponent getRenderComp()
	{
		return d_renderComp;
	}
	
	@Override
	public MerlinColors getColors()
	{
		return d_colors;
	}
	
	public guiStatusMessage getStatusMessage()
	{
		return d_statusMessage;
	}
	
	@Override
	public GeomPicker getSnapper()
	{
		return d_snapper;
	}
	
	@Override
	public MVAnimSession getAnimSession()
	{
		return d_animSession;
	}
	
	public IDeviceManager getDevices()
	{
		return d_tools.getDevices();
	}
	//}}}
	
	//{{{ RETRIEVE
	public View getMainView()
	{
		return d_mainView;
	}
	//}}}
	
	//{{{ UPDATE STATE
	private void updateDrawProps()
	{
		// Observers are removed from the current options before the display managers are updated.
		d_drawMode.props.deleteObservers();
		
		d_dispMgr.updateDrawProps( d_mainView.getCamera(), d_drawMode.props );
		d_xformDispMgr.updateDrawProps( d_mainView.getCamera(), d_drawMode.props );
		
		boolean wireFrame = d_drawMode.props.drawWireframe();
		boolean showOutlines = d_drawMode.props.drawOutlines();
		boolean showMaterials = d_drawMode.props.showMaterials();
		
		BooleanAction action;
		
		// Maps the three flags to an appearance entry; for example outlines with materials and no
		// wireframe selects realistic-with-outlines.
		if( !wireFrame && !showOutlines && !showMaterials )
		{
			action = d_solidAction;
		}
		else if( !wireFrame && showOutlines && !showMaterials )
		{
			action = d_solidOutlinesAction;
		}
		else if( !wireFrame && !showOutlines && showMaterials )
		{
			action = d_realisticAction;
		}
		else if( !wireFrame && showOutlines && showMaterials )
		{
			action = d_realisticOutlinesAction;
		}
		else if( wireFrame && !showOutlines && !showMaterials )
		{
			action = d_wireframeAction;
		}
		else
		{
			// Every wireframe combination that also has outlines or materials falls here, so the
			// box shows realistic-with-outlines for it.
			action = d_realisticOutlinesAction;
		}
		
		d_appearanceBox.setSelectedItem( action );
	}
	
	private void updatePrefs()
	{
	}
	//}}}
	
	//{{{ SAVE STATE
	public void savePreferences()
	{
		// Writes into the app's preference object; nothing here saves it to disk.
		TeciProps prefs = MerlinApp.getApp().getPrefs();
		
		prefs.set( MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected() );
		prefs.set( MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected() );

		prefs.set( MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe() );
		prefs.set( MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials() );
		prefs.set( MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines() );
		
		// Smooth lighting is stored as whether the light model is LOCAL_CAMERA, the model both
		// draw modes are given in the constructor.
		prefs.set( 
			MerlinPrefs.UseSmoothLightingProp3d, 
			d_drawMode3d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA
		);
		
		prefs.set( MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe() );
		prefs.set( MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials() );
		prefs.set( MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines() );
		
		prefs.set( 
			MerlinPrefs.UseSmoothLightingProp2d,
			d_drawMode2d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA
		);
		
		// Room coloring is stored as its integer prefId, which the constructor matches when
		// reading it back.
		int colorRoomsByPrefId = d_dispProps.getColorRoomsBy().prefId;
		prefs.set( MerlinPrefs.ColorRoomsByProp, colorRoomsByPrefId );
		
		MerlinDispProps.ColorOccTargetsBy occ = d_dispProps.getColorOccTargetsBy();
		// Occupant-target coloring is stored by name, matching the getEnum read in the
		// constructor.
		prefs.set( MerlinPrefs.ColorOccTargtesByProp, occ.name() );
	}
	//}}}

	//{{{ COLOR CHANGED
	public void updateColors( ColorChangedEvent evt )
	{
		final Color bgColor  = d_colors.getColor( MerlinColors.BACKGROUND_COLOR  );
		final Color bgColor2 = d_colors.getColor( MerlinColors.BACKGROUND_COLOR2 );
		
		d_background.setColors( bgColor, bgColor2 );
		
		// getComponents returns RGBA values from 0 to 1 in the given array.
		float[] compArray = bgColor.getComponents( new float[ 4 ] );
		
		// The axes indicator's background reuses the view background's RGB with 0.9 alpha.
		d_axes.setBackgroundColor( new Color( compArray[ 0 ], compArray[ 1 ], compArray[ 2 ], 0.9f ) );
		d_axes.setAxisColor( d_colors.getColor( MerlinColors.AXIS_COLOR ) );
		d_axes.setBoxColor(  d_colors.getColor( MerlinColors.AXIS_BOX_COLOR ) );
		d_axes.setTextColor( d_colors.getColor( MerlinColors.AXIS_TEXT_COLOR ) );
		
		d_origin.setColor( d_colors.getColor(MerlinColors.ORIGIN2D_COLOR ) );
		// Grid snapping and point snapping each get their own color.
		d_gridSnapperDisp.setColors(
			d_colors.getColor( MerlinColors.SNAP_TO_GRID_COLOR ),
			d_colors.getColor( MerlinColors.SNAP_TO_POINTS_COLOR )
		);
		
		// all displays need to update their base colors
		updateAll();
	}
	
	@Override
	public void colorChanged( final ColorChangedEvent evt )
	{
		// Color changes are applied as a UIHook operation rather than directly in the listener
		// call.
		UIHook.run(
			null,
			"ModelView.colorChanged",
			new MerlinOpImpl( (MerlinApp app, MerlinData data) -> updateColors( evt ) ),
			4
		);
	}
	//}}}

	//{{{ DISPLAY MANIPULATION
	
	//{{{ DISPLAY UPDATES
	
	/** Update geometry. */
	private void updateAll()
	{
		// Both display managers rebuild all their displays.
		d_dispMgr.updateAll();
		d_xformDispMgr.updateAll();
	}

	/** Updates the display managers whose type is assignable from the given type. */
	final void updateAll( final Class<?> type )
	{
		Consumer<GlobalDisplayMgr> doUpdateAll = ( GlobalDisplayMgr dispMgr ) ->
		{
			for( IMerlinDispMgr mgr : dispMgr.getManagers() )
			{
				// Matches managers whose type equals the given type or is one of its supertypes;
				// IEgressComp, for example, also reaches a manager typed Object.
				if( mgr.getType().isAssignableFrom( type ) )
				{
					mgr.updateAll();
				}
			}
		};
		
		doUpdateAll.accept( d_dispMgr );
		doUpdateAll.accept( d_xformDispMgr );
	}
	//}}}

	private void setToolEnabled( Tool tool, boolean enabled )
	{
		d_tools.getToolAction( tool ).setEnabled( enabled );
	}

	public Camera getCamera( int camIndex )
	{
		return d_cameras[ camIndex ];
	}
	
	public void setMainCamera( Camera cam )
	{
		// The current tool is cancelled before anything else changes.
		stopCurrentTool();
		
		d_dispMgr.setMainCamera( cam );
		d_xformDispMgr.setMainCamera( cam );
		d_axes.setBaseCamera( cam );
		
		boolean orthoView = cam instanceof OrthoCamera;
		
		// Orthographic cameras use the 2D draw mode and perspective cameras the 3D mode; switching
		// also restores the tool that mode last used.
		d_drawMode = orthoView ? d_drawMode2d : d_drawMode3d;
		
		//{{{ set correct 2d/3d tool
		d_tools.setCurrentTool( d_drawMode.currentTool );
		// disable object creators in ortho views looking along the Z-axis
		Plane3d xyPlane = new Plane3d( 0, 0, 1, 0 );
		// Always valid for perspective cameras; for orthographic ones it depends on the parallel
		// test of the view vector against the plane with coefficients (0, 0, 1, 0) and tolerance
		// 1e-6.
		boolean validTool = !orthoView || 
			!Util3D.areParallel( xyPlane, cam.getViewVector(), 1.e-6 );
		
		setToolEnabled( d_newAgentTool, validTool );
		setToolEnabled( d_newAgentRegionTool, validTool );
		setToolEnabled( d_newAttractorTool, validTool );
		setToolEnabled( d_newSingleOccTargetTool, validTool );
		setToolEnabled( d_newDoorTool, validTool );
		setToolEnabled( d_newBlockageTool, validTool );
		
		setToolEnabled( d_openSpacePolyTool, validTool );
		setToolEnabled( d_openSpaceRectTool, validTool );
		
		setToolEnabled( d_thinWallTool, validTool );
		
		setToolEnabled( d_wallTool, validTool );
		setToolEnabled( d_stairTool2Pt, validTool );
		setToolEnabled( d_stairTool1Pt, validTool );
		setToolEnabled( d_rampTool2Pt, validTool );
		setToolEnabled( d_rampTool1Pt, validTool );
		
		//}}}
		
		updateLayout();
		// Layout, draw props, tool settings, grid display and nav toolbar all depend on the camera
		// type, so each is redone after a switch.
		updateDrawProps();

		updateCurrentTool();
		
		updateGridSnapperDisplay();
		
		updateNavToolbar( d_navToolbar );
	}

	/** Cancels the current tool. */
	private void stopCurrentTool()
	{
		d_tools.cancelCurrentTool();
	}
	//}}}

	//{{{ CURRENT TOOL
	/** Reapplies the view settings to the current tool. */
	final void updateCurrentTool()
	{
		// Passing the current tool as both old and new reapplies view settings without a change.
		updateCurrentTool( d_tools.getCurrentTool(), d_tools.getCurrentTool() );
	}
	
	final void updateCurrentTool( Tool oldTool, Tool newTool )
	{
		// Roam gets fresh model bounds, hidden objects included, each time it becomes current.
		if( newTool == d_modGameRoamTool )
		{
			final AABox bounds = getModelSceneBounds();
			
			d_modGameRoamTool.findFunc( RoamFunc.class ).ifPresent
			(
				(RoamFunc func )-> func.setModelBounds( bounds )
			);
		}
		
		// PROPAGATE TOOL TO VIEW ==========================================
		
		if( newTool instanceof CursorTool )
		{
			// Guides and pointer follow the View menu toggles, and the tool is bound to the main
			// view.
			CursorTool currentTool = (CursorTool)newTool;
			currentTool.setGuidesVisible( d_showGuidesAction.isSelected() );
			currentTool.setPointerVisible( d_showPointerAction.isSelected() );
			currentTool.setView( d_mainView );
			
			// The tool layer holds only this one tool.
			d_toolLayer.clear();
			d_toolLayer.add( currentTool );
		}
		
		// Records the new tool in the current draw mode so setMainCamera can restore it later.
		d_drawMode.currentTool = newTool;
	}
	//}}}

	//{{{ HELPERS
	
	
	private AABox getModelSceneBounds()
	{
		return getModelSceneBounds( true );
	}
	
	private AABox getModelSceneBounds( final boolean includeHidden )
	{
		// Combines the bounds of both display managers.
		AABox bounds = new AABox( d_dispMgr.getModelSceneBounds( includeHidden ) );
		
		bounds.add( d_xformDispMgr.getModelSceneBounds( includeHidden ) );
		
		return bounds;
	}
	
	public void resetCurrentCamera()
	{
		resetCameras( d_mainView.getCamera() );
	}
	
	/** Sets the given cameras to the default, maximum view. */
	public void resetCameras( Camera... cameras )
	{
		// Bounds exclude hidden objects, so the view fits only what is visible.
		resetCameras(
			getModelSceneBounds( false ),
			cameras
		);
	}
	
	/** For the given camera, set it up so all given objects fill the view. */
	public void resetCurrentCamera( Collection<?> objs )
	{
		resetCameras( objs, d_mainView.getCamera() );
	}
	
	/** Sets the view to fill the given objects. */
	public void resetCameras( Collection<?> objs, Camera... cameras )
	{
		// An empty collection falls back to the whole visible scene.
		if( objs.isEmpty() )
		{
			resetCameras( cameras );
			return;
		}
		
		AABox bounds = new AABox();
		
		// Geometry sources add their own bounds.
		for( IMerlinGeomSrc item : theUtil.filter( objs, IMerlinGeomSrc.class ) )
			bounds.add( item.getBounds() );
		
		// Occupants have no bounds of their own here; the agent display managers of both display
		// managers supply boxes for them.
		IFilteredCollection agents = theUtil.filter(
			objs,
			EgressAgent.class
		);
		
		Consumer<GlobalDisplayMgr> addAgentBounds = (GlobalDisplayMgr dispMgr ) ->
		{
			for( AgentDispMgr mgr : 
				MerlinUtil.filter( dispMgr.getManagers(), AgentDispMgr.class )
			)
			{
				bounds.add( mgr.getBoundingBox( agents ) );
			}
		};
		
		addAgentBounds.accept( d_dispMgr );
		addAgentBounds.accept( d_xformDispMgr );
		
		// The combined box of geometry and occupants is what the cameras fit.
		resetCameras( bounds, cameras );
	}
	
	private void resetCameras( AABox bounds, Camera... cameras )
	{
		// The box is rebuilt from its six extents, so the caller's box is not modified here.
		bounds = new AABox(
			bounds.getMinX(),
			bounds.getMinY(),
			bounds.getMinZ(),
			bounds.getMaxX(),
			bounds.getMaxY(),
			bounds.getMaxZ()
		);
		
		for( Camera cam : cameras )
		{
			// Each camera works on its own copy, so whatever ensureValidForReset and reset do to
			// the box for one camera is not seen by the next.
			AABox camExtents = new AABox( bounds );
			
			cam.ensureValidForReset( camExtents, 5 );
			
			Pair<Vector3d, Vector3d> dirs = getResetDirs( cam );

			// View direction first, then up; for the top camera that is -Z and then +Y.
			cam.reset(
				dirs.v2, 
				dirs.v1,
			  	camExtents, 
				d_renderComp.getWidth(), 
				d_renderComp.getHeight()
			);
		}
	}
	
	/**
		@param	cam
				a camera for which to get view and up directions.
				
		@return a pair of the camera's up direction and view direction.
	*/
	private Pair<Vector3d, Vector3d> getResetDirs( Camera cam )
	{
		// Finds the camera's slot in d_cameras by identity.
		int camType = -1;
		
		for( int i = 0; i < d_cameras.length; i++ )
		{
			if( cam == d_cameras[ i ] )
			{
				camType = i;
				break;
			}
		}
		
		if( camType != -1 )
		{
			if( camType == CAM_PERSP )
			{
				Vector3d view, up;
				
				// In roam mode the perspective camera looks along +Y with +Z up; otherwise it
				// looks down -Z with +Y up.
				if( d_tools.getCurrentTool() == d_modGameRoamTool )
				{
					view = new Vector3d( 0, 1, 0 );
					up = new Vector3d( 0, 0, 1 );
				}
				else
				{
					view = new Vector3d( 0, 0, -1 );
					up = new Vector3d( 0, 1, 0 );
				}
				
				return new Pair( up, view );
			}
			else
			{
				return d_camResetDirs[ camType ];
			}
		}
		
		// Cameras not in d_cameras get the top-view directions.
		return new Pair( GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG );
	}
	
	/** Sets the view to fill objects without changing the angle of the view. */
	public void fillCamera()
	{
		// Uses visible-object bounds and keeps the current viewing angle.
		fillCameras(
			getModelSceneBounds( false ),
			d_mainView.getCamera()
		);
	}
	
	public void fillCameras( AABox bounds, Camera... cameras )
	{
		for( Camera cam : cameras )
		{
			// Each camera works on its own copy of the bounds, as in resetCameras.
			AABox camExtents = new AABox( bounds );
			
			cam.ensureValidForReset( camExtents, 5 );
			
			cam.fillView( camExtents, d_renderComp.getWidth(), d_renderComp.getHeight() );
		}
	}

	static < T > void setVisible( MerlinApp app, MerlinData data, Class< T > cls, Predicate< T > toToggle, boolean visible ) 
	{
		// The wait cursor is ended after the write lock has been released.
		app.beginWaitCursor();
		
		try( MerlinData.WriteLock write = data.lockWrite() )
		{
			// Hiding registers the filter for cls and showing removes it.
			if( !visible )
				data.displayFilter.registerFilter( cls, toToggle );
			else
				data.displayFilter.removeFilter( cls, toToggle );
		}
		
		app.endWaitCursor();
	}
	
	public < T > void setVisible( Class< T > cls, boolean visible, boolean forApp )
	{
		// Uses Predicates.alwaysFalse() as the filter, run as a UIHook operation from the active
		// frame.
		MerlinOpImpl hook = new MerlinOpImpl( (MerlinApp app, MerlinData data)-> 
		{
			setVisible( app, data, cls, Predicates.alwaysFalse(), visible );
		});
		
		UIHook.run( MerlinApp.getApp().getActiveFrame(), "ModelView.setVisible", hook, 20 );
	}
	
	public < T > boolean isVisible( Class< T > cls )
	{
		// A type counts as visible unless the display filter hides every object of it.
		return !d_data.displayFilter.isFilteringAllOf( cls );
	}

	static DecoratedIcon createVisibilityIcon( Icon base, Icon overlay )
	{
		// A null base icon gives a null result.
		return ( base == null ? null : new DecoratedIcon( base, overlay, 3 ) );
	}

	//}}}
}
