/*
 * Renders and picks agent displays by forwarding every operation to a native renderer object. Each
 * wrapper sends the ordinal of an AgentRendererMethods constant and its arguments through
 * Native.manager. Calls that need an answer pass a reader that pulls the reply from the manager in
 * the order the native side writes it. Collections go out as a count followed by an array, in the
 * collection's iteration order. Picking first checks the filter for EgressAgent, asks the native
 * side for hits using the camera from the supplier, and keeps only AgentDisplay results, so
 * DropperTestDisplay instances are never picked.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeArrayInfo;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.Pair;

/** Contained objects are AAgentDisplays. */
public class AgentRenderer extends Object3D implements IRenderable, IPickable {
	private static final long serialVersionUID = -408220214156251269L;
	
	/** bits to give agentsUpdated() reason discrimination */
	public static final int CHANGE_GENERAL = 1;
	public static final int CHANGE_VISIBILITY = 2;
	
	public static final int ET_MD5_GENERIC = 0;
	public static final int ET_MD5_CASUAL = 1;
	public static final int ET_SIMPLE_DISKS = 2;
	public static final int ET_SIMPLE_SPHERES = 3;
	public static final int ET_SIMPLE_CYL = 4;

	/** default color for all agents */
	public static final int	AGENTS_COLOR_BY_DEFAULT = 0;
	/** color of their group */
	public static final int AGENTS_COLOR_BY_GROUP = 1;
	/** color of their group template */
	public static final int AGENTS_COLOR_BY_GROUP_TEMPLATE = 2;
	/** color of their AI */
	public static final int AGENTS_COLOR_BY_BEHAVIOR = 3;
	/** color of their Profile */
	public static final int AGENTS_COLOR_BY_PROFILE = 4;
	
	/** color signifies occupancy color. */
	public static final int AGENTS_COLOR_BY_OCC_COLOR = 9;

	static {
		// Runs once when the class loads, so the native buffered scene types are registered before
		// any renderer is constructed or called.
		nb3dUtil.registerTypes();
	}
	
	/**
	 * Read on every pick rather than cached, so picking uses whichever camera the supplier returns
	 * at that moment.
	 */
	private Supplier<Camera> d_getCamera;
	
	public AgentRenderer(Supplier<Camera> getCamera) {
		super();
		d_getCamera = getCamera;
	}
	
	public Class<?> resolveNativeClass() {
		return AgentRenderer.class;
	}

	/**
	 * Sends the constant's ordinal and reads no reply, so reordering AgentRendererMethods changes
	 * which native method runs.
	 */
	private void exec(AgentRendererMethods method, Object...args) {
		Native.manager.execMethod(AgentRenderer.class, this, method.ordinal(), args);
	}
	
	/**
	 * Same dispatch, but the reader is applied to the NativeManager to decode the reply, so its
	 * reads must follow the exact order in which the native method writes.
	 */
	private <T> T exec(AgentRendererMethods method, Function<NativeManager, T> reader, Object...args) {
		return Native.manager.exec(AgentRenderer.class, this, method.ordinal(), reader, args);
	}
	
	public AABox getBoundingBox(Collection<AgentDisplay> displays) {
		// An empty collection returns a default AABox without a native round trip.
		if (displays.isEmpty()) {
			return new AABox();
		}
		final AgentDisplay[] disps = displays.toArray(new AgentDisplay[displays.size()]);
		// The arguments are the count and then the array; the reply is six floats passed straight
		// into the AABox constructor in the order they are read.
		return exec(AgentRendererMethods.getAgentBoundingBox,
			(m)-> {
				return new AABox(
					m.readFloat(), m.readFloat(), m.readFloat(),
					m.readFloat(), m.readFloat(), m.readFloat()
				);
			},
			disps.length, disps
		);
	}
	
	public void addDisplays(Collection<? extends AAgentDisplay> disps) {
		final Object[] objs = disps.toArray(new Object[disps.size()]);
		// The size goes first so the native side knows how many objects follow; removeDisplays
		// sends the same layout.
		this.exec(AgentRendererMethods.addAgents, disps.size(), objs);
	}
	
	public void removeDisplays(Collection<? extends AAgentDisplay> disps) {
		final Object[] objs = disps.toArray(new Object[disps.size()]);
		this.exec(AgentRendererMethods.removeAgents, disps.size(), objs);
	}
		
	/** @param change one of AgentRenderer.CHANGE_GENERAL or .CHANGE_VISIBILITY or 0 */
	public void agentsUpdated(Collection<? extends AAgentDisplay> disps, int change) {
		// The change bits are sent before the count and the array, so the native side receives
		// reason, count, then displays.
		Object[] objs = disps.toArray(new Object[disps.size()]);
		this.exec(AgentRendererMethods.agentsUpdated, change, objs.length, objs);
	}
	
	public void updateAgentSelection(Collection<? extends AAgentDisplay> disps, boolean[] selection) {
		// Selection flags pair with displays by position, so both must be in the same order; the
		// assert only runs when assertions are enabled.
		assert(disps.size() == selection.length);
		Object[] objs = disps.toArray(new Object[disps.size()]);
		this.exec(AgentRendererMethods.updateAgentSelection, objs.length, objs, selection.length, selection);
	}
	
	public void updateAgentXformAnims(Collection<? extends AAgentDisplay> disps, PrimTransformAnim[] anim) {
		// Animations pair with displays by index, as in updateAgentSelection.
		assert(disps.size() == anim.length);
		Object[] objs = disps.toArray(new Object[disps.size()]);
		this.exec(AgentRendererMethods.updateAgentXformAnims, objs.length, objs, anim.length, anim);
	}
	
	public void updateAnims() {
		this.exec(AgentRendererMethods.updateAnims);
	}
	
	public void notifyAnimDatabaseModified() {
		this.exec(AgentRendererMethods.notifyAnimDatabaseModified);
	}

	public void setAgentType(int type) {
		this.exec(AgentRendererMethods.setAgentType, type);
	}
	public void setAgentColorBy(int colorBy) {
		this.exec(AgentRendererMethods.setAgentColorBy, colorBy);
	}
	public void forceImmediate(boolean b) {
		this.exec(AgentRendererMethods.forceImmediateMode, b);
	}
	public void enableHardwareSkinning(boolean b, boolean force) {
		this.exec(AgentRendererMethods.enableHardwareSkinning, b, force);
	}
	public void setMaxVBSize(long sz) {
		this.exec(AgentRendererMethods.setVBSize, sz);
	}
	
	public void getAll(Consumer<Object> cons, IIsectFilter filter) {
		// not implemented; we can't pick agent faces
	}

	public void pickBox(IBoxCollector list, IIsectFilter filter, ConvexHull hull) {
		// Skips all work when the filter rejects agents as a pick object type.
		if (!filter.acceptPickObjType(EgressAgent.class)) {
			return;
		}
		// Each agent inside the hull must pass both the FACE geometry check and the per-object
		// filter before it is reported.
		for (AgentDisplay ad : this.pickAgents(hull)) {
			if (filter.acceptGeomType(ad.getAgent(), GeomType.FACE)
				&& filter.acceptPickObject(ad.getAgent())) {
				// need to add "something" in order to indicate a "hit";
				// since selection doesn't work on agent faces these should
				// never be added to the list as per list.addFace() impl.
				try {
					// The origin point and +Z normal are placeholders supplied lazily; face index
					// -1 and IPrimElements.NONE carry no real face data.
					list.addFace(ad.getAgent(), -1, ()-> new Pair<Point3d,Vector3d>(GeomConstants.PNT3D_ORIGIN, GeomConstants.VEC3D_ZPOS), IPrimElements.NONE, IPrimProps.DEF);
				} catch (CancelObjectPicking err) {
					// don't care; we're just exiting via exception.
				}
			}
		}
	}

	public void pickPoints(IIsectCollector list, IIsectFilter filter, Point3d origin, Vector3d lineVec, double maxDist, ITest<AABox> rejectNode) {
		if (!filter.acceptPickObjType(EgressAgent.class)) {
			return;
		}
		// Null means no AgentDisplay was returned for this ray within maxDist.
		final Pair<AgentDisplay,Double> isect = this.pickAgent(origin, lineVec, maxDist);
		if (isect != null) {
			if (filter.acceptGeomType(isect.v1.getAgent(), GeomType.FACE) && filter.acceptPickObject(isect.v1.getAgent())) {
				// The returned double scales lineVec from origin: for example, origin (0,0,0),
				// lineVec (0,0,-1) and 5 give a hit at (0,0,-5).
				final Point3d hit = Util3D.add(origin, Util3D.scale(lineVec, isect.v2));
				list.addFace(isect.v1.getAgent(), hit, -1, null, ()->GeomConstants.VEC3D_ZPOS, IPrimElements.NONE, IPrimProps.DEF);
			}
		}
	}
	
	private Pair<AgentDisplay, Double> pickAgent(Point3d origin, Vector3d lineVec, double maxDist) {
		final Pair<AAgentDisplay,Double> isect = this.exec(AgentRendererMethods.pickAgent,
			(m) -> {
				return new Pair<>((AAgentDisplay)m.read(), m.readDouble());
			},
			origin, lineVec, maxDist, d_getCamera.get()
		);
		// instanceof is false for a null display in the reply and for other AAgentDisplay kinds
		// such as DropperTestDisplay, so both yield null.
		if (!(isect.v1 instanceof AgentDisplay)) {
			return null;
		}
		else {
			return new Pair<>((AgentDisplay)isect.v1, isect.v2);
		}
	}
	
	private List<AgentDisplay> pickAgents(ConvexHull hull) {
		// The write buffer stays locked across building the plane array, the native call and the
		// conversion of its result to a list; finally releases it even if a step throws.
		Native.manager.lockWriteBuffer();
		try {
			// Each hull plane is flattened to four doubles (x, y, z, w), so a six-plane hull gives
			// a 24-element array.
			final double[] planes = new double[hull.getPlanes().length * 4];
			int i = 0;
			for (Plane3d p : hull.getPlanes()) {
				planes[i++] = p.x;
				planes[i++] = p.y;
				planes[i++] = p.z;
				planes[i++] = p.w;
			}
			// The native call takes integer keys for this renderer and the current camera rather
			// than the objects, and only AgentDisplay results pass the filter.
			return
					this.pickAgentsBox(this.getKey(), d_getCamera.get().getKey(), planes).toList(Native.manager)
						.stream()
						.filter(o -> o instanceof AgentDisplay)
						.map(o -> (AgentDisplay)o)
						.collect(Collectors.toList());
		} finally {
			Native.manager.unlockWriteBuffer();
		}
	}
	private native NativeArrayInfo pickAgentsBox(int rendererKey, int cameraKey, double[] planes);
}
