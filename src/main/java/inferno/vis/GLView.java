/*
 * Renders simulation frames in a debug window and lets the user pick occupants. show stores the
 * frame's object list and asks for a paint; paintGL fits the camera when a reset is pending, loads
 * it, and sends each object through DisplayFilter and the renderer found for its class. Mouse
 * motion reports the point under the cursor on the reference plane to the engine's GLWindow, and
 * the select tool's clicks and drags mark active agents and refresh that window's tables. The
 * frame list, the pending-reset flag, the elevator-node cache and the driver info are the state
 * these paths share.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorModel;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendAttractor;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendOccTarget;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;
import inferno.vis.rend.RenderUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * The simulator's debug view: draws the objects of the last frame handed to {@link #show(List)}
 * with OpenGL through the renderers of {@link #REND_MAP}, first the opaque pass of every object,
 * then the translucent pass. The whole camera transform is put in the projection matrix, so the
 * renderers may reset the modelview matrix. Needs OpenGL and LWJGL's native libraries.
 */
public class GLView extends AWTGLCanvas implements IRenderSurface, IToolController, ISelectionLogic {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(GLView.class.getName());

	/** Used for the far distance when the camera's is infinite. */
	private static final double FAR_LIMIT = 1e7;

	/**
	 * State of the path search debug drawing: the index of the opened search node drawn for the
	 * selected occupant.
	 */
	public static class PathDebug {
		public int nodeIx = 0;
	}

	/** The renderer of each class of drawn object; subclasses use the renderer of their superclass. */
	public final Map<Class<?>, IRenderer<?>> REND_MAP = new HashMap<>();

	private final Engine d_engine;
	/**
	 * Checked for every object in both passes and for whole layers through testFilter.
	 */
	private final DisplayFilter d_filters = new DisplayFilter();
	private final PathDebug d_pathDebug = new PathDebug();

	private final Camera d_camera;
	private final View d_view;
	/**
	 * Starts true so the first paint fits the camera to the mesh; the fit waits for paint because
	 * it needs the canvas size.
	 */
	private boolean d_resetPending = true;

	private final ToolManager d_toolMgr;
	private final List<CursorTool> d_tools = new ArrayList<>();
	/**
	 * One empty scene handed to the tool manager through getToolScenes.
	 */
	private final ModelScene[] d_toolScenes = { new ModelScene() };
	private final ColorMgr d_colors = new ColorMgr();
	private final guiStatusMessage d_statusMsg = new guiStatusMessage();

	/** The objects of the last frame. */
	private List<?> d_data = Collections.emptyList();

	/**
	 * Cache of getElevatorNodes, valid for d_elevModel only.
	 */
	private ElevatorModel d_elevModel;
	private Set<ANode> d_elevNodes;

	/**
	 * Null until initGL or getOpenGLInfo has read it from a current context.
	 */
	private OpenGLInfo d_glInfo;

	public GLView(GraphicsDevice device, PixelFormat pf, Engine engine) throws LWJGLException {
		super(device, pf);
		d_engine = engine;
		// A canvas has no preferred size of its own; the window's split pane sizes the view by it.
		setPreferredSize(new Dimension(800, 600));

		// Keys are exact classes; getRenderer walks superclasses to find these for subclasses.
		REND_MAP.put(Vertex.class, new RendVertex());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
		REND_MAP.put(Tri.class, new RendMeshTri());
		REND_MAP.put(AttractorSim.class, new RendAttractor());
		REND_MAP.put(OccTarget.class, new RendOccTarget());
		REND_MAP.put(ANode.class, new RendNode());
		REND_MAP.put(OccSource.class, new RendOccSource());
		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());

		// Looks down -Z with +Y up until the first reset fits the mesh.
		d_camera = new PerspectiveCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 45);
		// The camera is supplied through a lambda, so the View always reaches d_camera itself.
		d_view = new View(this, () -> d_camera);

		// Tools: the selection tool selects with the left button, pans with the right and zooms
		// with the middle button; the others each do one thing with any button.
		d_toolMgr = new ToolManager(this);
		final DragFunc drag = new DragFunc();
		final ZoomFunc zoom = new ZoomFunc();
		final OrbitFunc orbit = new OrbitFunc();
		final CursorTool select = new CursorTool(this, new MultiFunc<CursorTool>(null, new SelectionFunc(null, this), drag, zoom));
		addTool(select, "Select", "Select occupants", guiUtil.loadTeciIcon("pointer16.gif"));
		addTool(new CursorTool(this, drag), "Pan", "Pan View", DragFunc.ICON);
		addTool(new CursorTool(this, zoom), "Zoom", "Zoom", ZoomFunc.ICON);
		addTool(new CursorTool(this, orbit), "Rotate", "Rotate View", OrbitFunc.ICON);
		// Selection is the active tool from the start.
		d_toolMgr.setCurrentTool(select);

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				showCoordinates(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				showCoordinates(e);
			}
		});
	}

	/**
	 * Every tool shares the one View, and d_tools keeps them in registration order for getTools.
	 */
	private void addTool(CursorTool tool, String name, String tooltip, Icon icon) {
		tool.setView(d_view);
		d_tools.add(tool);
		d_toolMgr.addTool(tool, name, tooltip, icon);
	}

	public DisplayFilter getFilters() {
		return d_filters;
	}

	/** True when the type is not filtered out entirely, i.e. its layer is drawn. */
	public boolean testFilter(Class<?> type) {
		return !d_filters.isFilteringAllOf(type);
	}

	public PathDebug getPathDebug() {
		return d_pathDebug;
	}

	public List<CursorTool> getTools() {
		return Collections.unmodifiableList(d_tools);
	}

	public ToolManager getToolMgr() {
		return d_toolMgr;
	}

	/**
	 * The traveling nodes of the model's elevators. The set is kept until another model is
	 * asked for.
	 */
	public synchronized Set<ANode> getElevatorNodes(ElevatorModel model) {
		// Rebuilt only when the model object changes identity; a null model gives an empty set,
		// which is cached the same way.
		if (d_elevNodes == null || d_elevModel != model) {
			// Identity-based, so nodes are matched by object, not by equals.
			final Set<ANode> nodes = new IdentityHashSet<>();
			if (model != null) {
				for (Elevator e : model.getElevators())
					nodes.add(e.getTravelingNode());
			}
			d_elevModel = model;
			d_elevNodes = nodes;
		}
		return d_elevNodes;
	}

	/** Takes the objects of a new frame and draws it. */
	public void show(List<?> data) {
		// A null frame becomes an empty one, so paintGL can always iterate.
		d_data = data == null ? Collections.emptyList() : data;
		render();
	}

	/** Draws the current frame now when the view is on screen, or else when it is shown. */
	public void render() {
		// Painting at once draws on the caller's thread; an off-screen view only schedules a
		// repaint.
		if (isShowing())
			paint(getGraphics());
		else
			repaint();
	}

	/** Fits the camera to the mesh again, looking straight down. */
	public void resetView() {
		// Only flags the reset; paintGL carries it out with the current size.
		d_resetPending = true;
		render();
	}

	private void resetCamera(int w, int h) {
		// Frames the axis-aligned box around all mesh vertices from straight above, +Y up.
		final AABox box = new AABox();
		for (Vertex v : d_engine.getKB().getMesh().getVerts())
			box.add(v.p);
		d_camera.reset(new Vector3d(0, 0, -1), new Vector3d(0, 1, 0), d_camera.ensureValidForReset(box, 5.), w, h);
	}

	// ---- drawing --------------------------------------------------------------------------------

	@Override
	protected void initGL() {
		// Read here because the context is current, sparing getOpenGLInfo a context switch later.
		d_glInfo = readGLInfo();
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		// LEQUAL lets a later object at exactly the same depth still draw, such as a line over a
		// face.
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		// Faces sit just behind the lines and points at their depth, so the mesh's edges and
		// vertices, handed in before its triangles, are not hidden by them.
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(1f, 1f);
		GL11.glClearColor(0.85f, 0.85f, 0.85f, 1f);
	}

	@Override
	protected void paintGL() {
		// At least 1 pixel each way, so aspect and ray maths never divide by zero on a collapsed
		// canvas.
		final int w = Math.max(getWidth(), 1);
		final int h = Math.max(getHeight(), 1);
		if (d_resetPending) {
			resetCamera(w, h);
			d_resetPending = false;
		}

		GL11.glViewport(0, 0, w, h);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		loadCamera(w, h);

		final KB kb = d_engine.getKB();
		// The frame list is read once, so both passes draw the same objects even if show swaps it
		// meanwhile.
		final List<?> data = d_data;

		// opaque pass
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		// Each object gets the opaque call first; translucent parts follow in a second pass once
		// every solid is in the depth buffer.
		for (Object o : data)
			draw(kb, o, true);

		// translucent pass: blended, and not hiding what is drawn after it
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// Depth writes off: translucent parts are still hidden by solids but never hide each other
		// or what follows.
		GL11.glDepthMask(false);
		for (Object o : data)
			draw(kb, o, false);
		// Restored before the next frame, since glClear of the depth buffer honors the depth write
		// mask.
		GL11.glDepthMask(true);
		GL11.glDisable(GL11.GL_BLEND);

		try {
			// A failed swap only loses this frame; the warning is logged and painting goes on.
			swapBuffers();
		} catch (LWJGLException e) {
			LOGGER.log(Level.WARNING, e.toString(), e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void draw(KB kb, Object o, boolean opaque) {
		// Filtered objects get no renderer call in either pass.
		if (o == null || !d_filters.accept(o))
			return;
		final IRenderer r = getRenderer(o.getClass());
		// Objects of classes with no renderer up their superclass chain are silently skipped.
		if (r == null)
			return;
		try {
			if (opaque)
				r.renderOpaque(this, kb, o);
			else
				r.renderTranslucent(this, kb, o);
		} catch (Exception e) {
			// One object that cannot be drawn does not stop the frame.
			LOGGER.log(Level.FINE, e.toString(), e);
		}
	}

	private IRenderer<?> getRenderer(Class<?> cls) {
		// Example: a subclass of OccAgent not in REND_MAP misses at its own class and finds
		// RendOccAgent one step up; interfaces are never searched.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			final IRenderer<?> r = REND_MAP.get(c);
			if (r != null)
				return r;
		}
		return null;
	}

	/**
	 * Puts the camera's projection and view transform in the projection matrix and leaves the
	 * modelview matrix at identity.
	 */
	private void loadCamera(int w, int h) {
		final Camera cam = d_camera;
		final Point3d loc = cam.getLocation();
		// Rays through the screen center and the top middle pixel give the view angle or, for
		// orthographic cameras, the half height.
		final Pair<Point3d, Vector3d> center = cam.getRay(w / 2.0, h / 2.0, w, h);
		final Pair<Point3d, Vector3d> top = cam.getRay(w / 2.0, 0, w, h);
		final double aspect = (double) w / h;
		// Near plane: distance from the center ray origin to the screen point at depth 0.
		double near = cam.screenToWorld(new Point3d(w / 2.0, h / 2.0, 0), w, h).distance(center.v1);
		// An infinite far plane would put infinities into the projection matrix, so it is capped
		// at FAR_LIMIT.
		final double far = Double.isInfinite(cam.getFar()) ? FAR_LIMIT : cam.getFar();

		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		if (cam instanceof PerspectiveCamera) {
			// The ray directions have a component of 1 along the view, so the offset of the top
			// ray is the tangent of half the view angle.
			final double tanHalf = distance(center.v2, top.v2);
			// Floored at 1e-3, since glFrustum needs a positive near plane.
			near = Math.max(near, 1e-3);
			final double t = near * tanHalf;
			// Example: near 0.1, tanHalf 0.5 and an 800 by 600 canvas give t = 0.05 and x limits
			// of ±0.0667.
			GL11.glFrustum(-t * aspect, t * aspect, -t, t, near, far);
		} else {
			// Orthographic half height is the world distance between the two ray origins.
			final double hh = top.v1.distance(center.v1);
			GL11.glOrtho(-hh * aspect, hh * aspect, -hh, hh, near, far);
		}
		GL11.glMultMatrix(RenderUtil.toGLTransform(lookAt(loc, cam.getReference(), cam.getUpVector())));

		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
	}

	private static double distance(Vector3d a, Vector3d b) {
		final Vector3d d = new Vector3d();
		d.sub(a, b);
		return d.length();
	}

	/** The view transform of an eye at loc looking at ref. */
	private static Matrix4d lookAt(Point3d loc, Point3d ref, Vector3d up) {
		final Vector3d f = new Vector3d();
		f.sub(ref, loc);
		f.normalize();
		final Vector3d s = new Vector3d();
		s.cross(f, up);
		// Up nearly parallel to the view: fall back to +Z, or to +Y when the view itself is close
		// to the Z axis, so the side vector never vanishes.
		if (s.lengthSquared() < 1e-24)
			s.cross(f, Math.abs(f.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0));
		s.normalize();
		final Vector3d u = new Vector3d();
		// Recomputing up from side and forward makes the three axes orthonormal even when the
		// given up was not perpendicular.
		u.cross(s, f);
		final Vector3d eye = new Vector3d(loc);
		// Rows are the camera axes with forward negated; the last column moves the eye to the
		// origin.
		return new Matrix4d(
			s.x, s.y, s.z, -s.dot(eye),
			u.x, u.y, u.z, -u.dot(eye),
			-f.x, -f.y, -f.z, f.dot(eye),
			0, 0, 0, 1);
	}

	// ---- mouse ----------------------------------------------------------------------------------

	/** The point under the mouse on the plane through the camera's reference point. */
	private Point3d getGroundPoint(Point2d screen) {
		final Pair<Point3d, Vector3d> ray = d_view.getPickRay(screen);
		final double z = d_camera.getReference().z;
		// A ray parallel to the plane never meets it, so no point is reported.
		if (Math.abs(ray.v2.z) < 1e-12)
			return null;
		// Example: origin z 10, direction z -2 and reference z 0 give t = 5.
		final double t = (z - ray.v1.z) / ray.v2.z;
		final Point3d p = new Point3d(ray.v1);
		p.scaleAdd(t, ray.v2, p);
		return p;
	}

	private void showCoordinates(MouseEvent e) {
		// getGLView gives the engine's GLWindow; with none open, nothing is shown.
		final GLWindow window = d_engine.getGLView();
		if (window == null)
			return;
		final Point3d p = getGroundPoint(new Point2d(e.getX(), e.getY()));
		if (p != null)
			window.updateCoordinates(p);
	}

	/**
	 * Selects the occupant nearest to the camera whose disk the pick ray passes through; with
	 * Control the selection is added to, otherwise it is replaced.
	 */
	@Override
	public void selectSingle(CursorTool tool, MouseEvent e, Point2d p, GeomPicker picker) {
		final Pair<Point3d, Vector3d> ray = d_view.getPickRay(p);
		// The squared ray length normalizes both the projection and the distance, so the ray
		// direction need not be unit length.
		final double len2 = ray.v2.lengthSquared();
		OccAgent best = null;
		double bestT = Double.POSITIVE_INFINITY;
		for (OccAgent agent : d_engine.getKB().getActiveAgents()) {
			final Vector3d v = new Vector3d(agent.getOcc().getDisplayLoc());
			v.sub(ray.v1);
			// t is the position along the ray of the agent's closest approach; smaller means
			// nearer the camera.
			final double t = v.dot(ray.v2) / len2;
			final Vector3d c = new Vector3d();
			c.cross(v, ray.v2);
			// Perpendicular distance from the display location to the ray, as the length of v × d
			// over the length of d.
			final double dist = c.length() / Math.sqrt(len2);
			if (dist <= agent.getOccupantRadius() && t < bestT) {
				best = agent;
				bestT = t;
			}
		}
		// A click on nothing selects the empty list, which clears the selection unless Control is
		// down.
		select(best == null ? Collections.emptyList() : Collections.singletonList(best), e.isControlDown());
	}

	/** Selects the occupants shown inside the screen rectangle. */
	@Override
	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d begin, Point2d end, GeomPicker picker) {
		final double x0 = Math.min(begin.x, end.x), x1 = Math.max(begin.x, end.x);
		final double y0 = Math.min(begin.y, end.y), y1 = Math.max(begin.y, end.y);
		final List<OccAgent> inside = new ArrayList<>();
		for (OccAgent agent : d_engine.getKB().getActiveAgents()) {
			final Point3d s = d_view.worldToScreen(new Point3d(agent.getOcc().getDisplayLoc()));
			// Screen depth outside [0, 1] rules out agents beyond the depth range even when their
			// x and y fall in the rectangle.
			if (s.x >= x0 && s.x <= x1 && s.y >= y0 && s.y <= y1 && s.z >= 0 && s.z <= 1)
				inside.add(agent);
		}
		select(inside, e.isControlDown());
	}

	/** Marks the agents selected and shows the first in the window's tables. */
	private void select(Collection<OccAgent> agents, boolean add) {
		// Replacing first clears every active agent, including those not in agents.
		if (!add) {
			for (OccAgent agent : d_engine.getKB().getActiveAgents())
				agent.setSelected(false);
		}
		for (OccAgent agent : agents)
			agent.setSelected(true);
		final GLWindow window = d_engine.getGLView();
		// Tables show the first agent, or are cleared when the selection was replaced by nothing;
		// adding nothing leaves them as they are.
		if (window != null && (!agents.isEmpty() || !add))
			window.updateTables(agents.isEmpty() ? null : agents.iterator().next());
		// Redraws so the selection marks show at once.
		render();
	}

	// ---- IToolController ------------------------------------------------------------------------

	@Override
	public ModelScene[] getToolScenes() {
		return d_toolScenes;
	}

	/** No snapping: the simulator's objects are picked by {@link #selectSingle}. */
	@Override
	public GeomPicker getSnapper() {
		return null;
	}

	@Override
	public Component getRenderComp() {
		return this;
	}

	@Override
	public ColorMgr getColors() {
		return d_colors;
	}

	/** The debug view plays no animation session. */
	@Override
	public Object getAnimSession() {
		return null;
	}

	@Override
	public guiStatusMessage getStatusMessage() {
		return d_statusMsg;
	}

	@Override
	public Unit[] getLengthUnits() {
		// Both length units the tools use are meters.
		return new Unit[] { SI.METER, SI.METER };
	}

	@Override
	public boolean endTool(Tool tool, boolean commit) {
		return d_toolMgr.endTool(tool, commit);
	}

	// ---- IRenderSurface -------------------------------------------------------------------------

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public Adapter getAdapter() {
		final String vendor = getOpenGLInfo().vendor;
		// Upper-cased so matching ignores case; a missing vendor falls through to UNKNOWN.
		final String v = vendor == null ? "" : vendor.toUpperCase();
		if (v.contains("NVIDIA"))
			return Adapter.NVIDIA;
		if (v.contains("AMD") || v.contains("ATI"))
			return Adapter.AMD;
		if (v.contains("INTEL"))
			return Adapter.INTEL;
		return Adapter.UNKNOWN;
	}

	/** What the OpenGL driver reports; read when the context is first made. */
	@Override
	public synchronized OpenGLInfo getOpenGLInfo() {
		// Only a displayable canvas has a context to make current; before that the empty info
		// below is returned, and reading is tried again on the next call.
		if (d_glInfo == null && isDisplayable()) {
			try {
				makeCurrent();
				try {
					d_glInfo = readGLInfo();
				} finally {
					// Released in finally so a failed read does not leave the context bound to
					// this thread.
					releaseContext();
				}
			} catch (LWJGLException e) {
				LOGGER.log(Level.WARNING, e.toString(), e);
			}
		}
		// Never null: callers get an info with all fields null instead.
		return d_glInfo != null ? d_glInfo : new OpenGLInfo(null, null, null, null);
	}

	private static OpenGLInfo readGLInfo() {
		// Requires a current context; both callers ensure one.
		return new OpenGLInfo(GL11.glGetString(GL11.GL_VENDOR), GL11.glGetString(GL11.GL_RENDERER),
			GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION));
	}
}
