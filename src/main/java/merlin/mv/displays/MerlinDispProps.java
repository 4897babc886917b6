/*
 * Supplies the edge and face rendering properties (color, line width, stipple, face options) for
 * egress geometry in the 3D view, chosen by each primitive's egress type, an optional override
 * color and the current user coloring modes. Callers ask getEdgeProps or getFaceProps; each picks
 * a color and then applies the requested alpha through applyAlpha. Bit-flag and enum-set draw
 * options for corridors, doors and blockages are stored here for renderers to read. As an event
 * observer it refreshes display error tolerances when preferences change, forwards material
 * additions, removals and changes to the inherited material methods, and drops the cached
 * occupant-target priority range whenever targets or their priorities change.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.EnumSet;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.PredefTags;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps$BlockageOptions;
import merlin.geom.IMerlinDispProps$EgressType;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPrimProps.Edge;
import thunderheadeng.scene3d.geom.IPrimProps.Face;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver {

	/**
	 * Fixed fallback colors, used when no override color is given or when a coloring mode ignores
	 * the override.
	 */
	public static final Color DOORWAY_COLOR = new Color(0.9f, 0.7f, 0f, 1f);
	public static final Color CORRIDOR_COLOR = new Color(.9f, .7f, .6f, 1f);
	public static final Color STAIR_EDGE_COLOR = Color.BLACK;
	public static final Color GOAL_COLOR = new Color(50, 255, 50); // green
	public static final Color FLOOR_COLOR = new Color(.7f, .7f, 0.9f, 1f);
	public static final Color QUEUE_COLOR = new Color(255, 180, 105);
	public static final Color OCC_TARGET_EDGE_COLOR = Color.BLACK;

	private static final long serialVersionUID = 1L;

	/**
	 * Source of the occupant density areas and occupant targets read by the density and priority
	 * coloring modes.
	 */
	private final MerlinData d_md;
	private final MerlinColors d_colors;

	private ColorRoomsBy d_colorRoomsByType;
	private ColorOccTargetsBy d_colorOccTargetByType;
	/**
	 * Bit flags returned by getCorridorDrawOptions; the default 3 has the two lowest bits set.
	 */
	private int d_stairDrawOptions;
	private int d_doorDrawOptions;
	/**
	 * Starts empty and is handed out directly by getBlockageOptions, so it is the live set.
	 */
	private EnumSet<IMerlinDispProps$BlockageOptions> d_blockageDrawOptions;

	/**
	 * Cached {min, max} of all occupant-target priorities; null means stale and triggers a rebuild
	 * on next use.
	 */
	private double[] d_occTargetPriorityRange;

	public MerlinDispProps(MerlinData md, MerlinColors colors, Predicate<Object> filterer) {
		super(filterer);
		d_md = md;
		d_colors = colors;
		d_colorRoomsByType = ColorRoomsBy.SET_COLOR;
		d_colorOccTargetByType = ColorOccTargetsBy.DEFAULT;
		d_stairDrawOptions = 3;
		d_doorDrawOptions = 1;
		d_blockageDrawOptions = EnumSet.noneOf(IMerlinDispProps$BlockageOptions.class);

		// Pulls curve and face error tolerances from preferences so they are set before the first
		// render.
		updateDisplayError();
	}

	private void updateDisplayError() {
		setCurveError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
		setFaceError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
	}

	public void setColorRoomsBy(ColorRoomsBy colorBy) {
		d_colorRoomsByType = colorBy;
	}

	public ColorRoomsBy getColorRoomsBy() {
		return d_colorRoomsByType;
	}

	public void setColorOccTargetsBy(ColorOccTargetsBy colorBy) {
		d_colorOccTargetByType = colorBy;
	}

	public ColorOccTargetsBy getColorOccTargetsBy() {
		return d_colorOccTargetByType;
	}

	@Override
	public IPrimProps getEdgeProps(IMerlinObj d, IMerlinDispProps$EgressType edgeType, Color od, float alpha) {
		// Width, color and stipple come only from edgeType and od; the Edge is built new on each
		// call, with 0 as its last argument.
		double lineWidth = getLineWidth(edgeType);

		Color lineColor = getLineColor(edgeType, od);
		int lineStipple = getLineStipple(edgeType);

		lineColor = applyAlpha(lineColor, alpha);

		return new Edge(lineColor, lineWidth, lineStipple, 0);
	}

	/**
	 * Only BLOCKAGE edges get a custom stipple pattern; every other type uses the default stipple.
	 */
	private static int getLineStipple(IMerlinDispProps$EgressType edgeType) {
		int lineStipple;
		switch (edgeType) {
		case BLOCKAGE:
			lineStipple = Edge.makeStipple(0x01, (short) 0xff00);
			break;
		default:
			lineStipple = IPrimProps.DEF_STIPPLE;
		}

		return lineStipple;
	}

	/**
	 * Exit doors and queue paths get width 5, thin doors 3, blockages, boundaries, queue service
	 * and occupant targets 2, anything else 1.
	 */
	private static double getLineWidth(IMerlinDispProps$EgressType edgeType) {
		double lineWidth;
		switch (edgeType) {
		case BLOCKAGE:
		case BOUNDARY:
			lineWidth = 2;
			break;
		case EXIT_DOOR:
			lineWidth = 5;
			break;
		case THIN_DOOR:
			lineWidth = 3;
			break;
		case QUEUE_PATH:
			lineWidth = 5;
			break;
		case QUEUE_SERV:
			lineWidth = 2;
			break;
		case OCC_TARGET:
			lineWidth = 2;
			break;
		default:
			lineWidth = 1;
		}

		return lineWidth;
	}

	/**
	 * The override od is honored only for exit doors, thin doors and queue types; blockage and
	 * boundary edges take the shared palette's boundary color, and the rest use fixed colors.
	 */
	private Color getLineColor(IMerlinDispProps$EgressType edge, Color od) {
		Color color;
		switch (edge) {
		case BLOCKAGE:
		case BOUNDARY:
		case BLOCKAGE_SEARCH:
			color = d_colors.getColor(MerlinColors.BOUNDARY_COLOR);
			break;
		case EXIT_DOOR:
			color = od != null ? od : GOAL_COLOR;
			break;
		case THIN_DOOR:
			color = od != null ? od : DOORWAY_COLOR;
			break;
		case QUEUE_PATH:
		case QUEUE_SERV:
			color = od != null ? od : QUEUE_COLOR;
			break;
		case OCC_TARGET:
			color = OCC_TARGET_EDGE_COLOR;
			break;
		case CORRIDOR:
			color = STAIR_EDGE_COLOR;
			break;
		default:
			color = Color.WHITE;
		}

		return color;
	}

	/**
	 * Only BLOCKAGE_SEARCH faces get option value 2; all other types pass 0 to the Face.
	 */
	private int getFaceOptions(IMerlinObj d, IMerlinDispProps$EgressType type) {
		switch (type) {
		case BLOCKAGE_SEARCH:
			return 2;

		default:
			return 0;
		}
	}

	// TODO: add static representations of common face props to prim props
	@Override
	public IPrimProps getFaceProps(IMerlinObj d, IMerlinDispProps$EgressType faceType, IMaterial mat, Color od, float alpha) {
		Color color = getFaceColor(d, faceType, od);
		color = applyAlpha(color, alpha);
		return new Face(color, mat, getFaceOptions(d, faceType));
	}

	/**
	 * Rooms and corridors are first checked against the room coloring mode; if that mode returns
	 * nothing, control falls through to the per-type switch, where od can override.
	 */
	private Color getFaceColor(IMerlinObj d, IMerlinDispProps$EgressType faceType, Color od) {

		Color color;

		if (faceType == IMerlinDispProps$EgressType.ROOM || faceType == IMerlinDispProps$EgressType.CORRIDOR) { // Rooms are overridable

			if (d_colorRoomsByType == ColorRoomsBy.OCC_DENSITY || d_colorRoomsByType == ColorRoomsBy.MIXED) { // Color by density
				// The cast assumes every room or corridor object implements IEgressOccupiable.
				IOccArea da = ((IEgressOccupiable) d).getOccupancy().getOccDensity(d_md.occAreas);
				double ded = 0;
				// ded stays 0 when the density is the default area entry, which in MIXED mode
				// means the room keeps its own color.
				if (!d_md.occAreas.isDefault(da)) {
					Unit u = SIUS.getInstance().getOccDensity();
					double areaVal = da.getArea().getValue(u);
					double besta = d_md.occAreas.getMinDensity().getValue(u);
					double worsta = d_md.occAreas.getMaxDensity().getValue(u);
					// The value is inverted so minimum density maps to 1 and maximum to 0; e.g.
					// min 0.5, max 2.5, value 1.0 gives (1.0-0.5)/2.0 = 0.25, so ded = 0.75.
					ded = 1 - ((areaVal - besta) / (worsta - besta));
				}

				// OCC_DENSITY always uses the intensity map, even when ded is 0.
				if (d_colorRoomsByType == ColorRoomsBy.OCC_DENSITY) {
					return IntensityColorMap.color(ded, 1f);
				} else if (ded != 0) { // if we are mixed, and ded is 0, we fall through to the room's own color.
					return IntensityColorMap.color(ded, 1f);
				}
			} else if (d_colorRoomsByType == ColorRoomsBy.TYPE) { // color by room type
				// TODO: Right now, we only have two room colors: normal and SAFE. Create a color map for the entire
				// list of possible different types.
				if (((IEgressOccupiable) d).getOccTags().contains(PredefTags.SAFE.name)) {
					// TYPE mode ignores od: rooms tagged SAFE are green, all others FLOOR_COLOR.
					return Color.GREEN;
				} else {
					return FLOOR_COLOR;
				}
			}
		}

		switch (faceType) {
		case BLOCKAGE:
		case BLOCKAGE_SEARCH:
			color = od != null ? od : Color.WHITE;
			break;
		case EXIT_DOOR:
			color = od != null ? od : GOAL_COLOR;
			break;
		case QUEUE_PATH:
		case QUEUE_SERV:
			color = od != null ? od : QUEUE_COLOR;
			break;
		case CORRIDOR:
			color = od != null ? od : CORRIDOR_COLOR;
			break;
		case THICK_DOOR:
			color = od != null ? od : DOORWAY_COLOR;
			break;
		case ROOM:
			color = od != null ? od : FLOOR_COLOR;
			break;
		case OCC_TARGET:
			// Occupant target faces never use od; the color depends only on the target coloring
			// mode.
			switch (d_colorOccTargetByType) {
			case DEFAULT:
				color = Color.PINK;
				break;
			case PRIORITY:
				double prio = ((OccTarget) d).get(OccTarget.PRIORITY);
				double[] range = getOccTargetPriorityRange();
				double norm = 0;
				// norm stays 0 when the maximum is 0 or every priority is equal, which avoids
				// dividing by zero; e.g. range [1, 5] with priority 2 gives 0.25.
				if (range[1] != 0 && range[1] != range[0]) {
					norm = (prio - range[0]) / (range[1] - range[0]);
				}
				color = IntensityColorMap.color(norm, 1.0f);
				break;
			default:
				assert (false);
				color = Color.WHITE;
			}
			break;
		default:
			color = Color.WHITE;
		}

		return color;
	}

	/**
	 * Lazily scans every occupant target, flattened from the model, for the lowest and highest
	 * priority and caches the pair until update() clears it; with no targets the pair stays
	 * {+infinity, -infinity}.
	 */
	private synchronized double[] getOccTargetPriorityRange() {
		if (d_occTargetPriorityRange != null)
			return d_occTargetPriorityRange;

		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (OccTarget t : d_md.occTargets.<OccTarget> flatten(OccTarget.class)) {
			double prio = t.<Double> get(OccTarget.PRIORITY);
			if (prio < min) {
				min = prio;
			}
			if (prio > max) {
				max = prio;
			}
		}

		d_occTargetPriorityRange = new double[] { min, max };

		return d_occTargetPriorityRange;
	}

	public static Color applyAlpha(Color color, float alpha) {
		// Alpha in 0..1 is scaled and truncated, e.g. 0.5 gives 127; a value outside 0..1 gives a
		// component that the Color constructor rejects when a new Color is needed.
		int newAlpha = (int) (alpha * 255);

		// TODO: replace with util method
		if (newAlpha != color.getAlpha()) {
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), newAlpha);
		}

		return color;
	}

	/**
	 * Sets or clears the bits of o in the corridor flags; e.g. the default 3 with o = 1 cleared
	 * leaves 2.
	 */
	public void setStairDrawOptions(int o, boolean set) {
		if (set) {
			d_stairDrawOptions |= o;
		} else {
			d_stairDrawOptions &= ~o;
		}
	}

	@Override
	public int getCorridorDrawOptions() {
		return d_stairDrawOptions;
	}

	/**
	 * Sets or clears the bits of o in the door flags, which start at 1.
	 */
	public void setDoorDrawOptions(int o, boolean set) {
		if (set) {
			d_doorDrawOptions |= o;
		} else {
			d_doorDrawOptions &= ~o;
		}
	}

	@Override
	public int getDoorDrawOptions() {
		return d_doorDrawOptions;
	}

	/**
	 * Adds or removes every option in bo from the live blockage option set.
	 */
	public void setBlockageOptions(EnumSet<IMerlinDispProps$BlockageOptions> bo, boolean set) {
		if (set) {
			d_blockageDrawOptions.addAll(bo);
		} else {
			d_blockageDrawOptions.removeAll(bo);
		}
	}

	@Override
	public EnumSet<IMerlinDispProps$BlockageOptions> getBlockageOptions() {
		return d_blockageDrawOptions;
	}

	@Override
	public void update(Events evts) {
		if (evts.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED)) {
			updateDisplayError();
		}

		IEventRecord<Material> imrEvents = evts.getEvents(Material.class);

		for (Material m : imrEvents.<Material> getAddedObjs()) {
			registerMat(m);
		}

		for (Material m : imrEvents.<Material> getRemovedObjs()) {
			removeMat(m);
		}

		for (Material m : imrEvents.<Material> getChangedObjs()) {
			updateMat(m);
		}

		// The raw cast reuses the same variable for the occupant-target record.
		imrEvents = (IEventRecord) evts.getEvents(OccTarget.class);
		// Adding or removing targets, or a priority change on the general channel, can move the
		// min or max, so the cache is cleared and rebuilt on the next PRIORITY-colored face.
		if (imrEvents.hasAddedObjs() || imrEvents.hasRemovedObjs()
				|| imrEvents.hasChangedObjs(EventChannel.EVT_GENERAL, OccTarget.PRIORITY)) {
			d_occTargetPriorityRange = null;
		}
	}

	/**
	 * Each constant carries a localized label and a prefId that does not follow declaration order
	 * (SET_COLOR has 9), so prefId and ordinal differ.
	 */
	public static enum ColorAgentsBy {
		DEFAULT(0, Intl.intl("Default")), 
		SET_COLOR(9, Intl.intl("By Occupant Color")),
		MOVEMENT_GROUP(1, Intl.intl("By Movement Group")),
		MOVEMENT_GROUP_TEMPLATE(2, Intl.intl("By Movement Group Template")),
		BEHAVIOR(3, Intl.intl("By Behavior")), 
		PROFILE(4, Intl.intl("Profile"));
		
		public final String desc;
		public final int prefId;
		
		@SuppressWarnings("hiding")
		private ColorAgentsBy(int prefId, String desc) {
			this.desc = desc;
			this.prefId = prefId;
		}
	}

	/**
	 * Selects how getFaceColor colors OCC_TARGET faces; the description strings are localized for
	 * display.
	 */
	public static enum ColorOccTargetsBy {
		DEFAULT(0, Intl.intl("Default"), Intl.intl("Show the default Occupant Target color.")),
		PRIORITY(1, Intl.intl("By Priority"), Intl.intl("Use a color map to show the priorities of the targets.")),
		;

		public final String desc;
		public final String longDesc;
		public final int prefId;
		
		@SuppressWarnings("hiding")
		private ColorOccTargetsBy(int prefId, String desc, String longDesc) {
			this.desc = desc;
			this.longDesc = longDesc;
			this.prefId = prefId;
		}
	}

	/**
	 * Selects the room and corridor branch in getFaceColor; prefId differs from ordinal here too
	 * (SET_COLOR is 1, OCC_DENSITY is 0).
	 */
	public static enum ColorRoomsBy {

		SET_COLOR(1, Intl.intl("Default"), Intl.intl("Show the color set on each room.")),
		OCC_DENSITY(0, Intl.intl("By Occupant Density"), Intl.intl("Use an intensity map to show number of occupants/room area.")),
		MIXED(2, Intl.intl("Mixed"), Intl.intl("If no occupants in a room, use room color; otherwise, use occupant density.")),
		TYPE(3, Intl.intl("By Room Type"), Intl.intl("Color by the type of room, such as \"normal\" or \"refuge\".")),
		;

		public final String desc;
		public final String longDesc;
		public final int prefId;
		
		@SuppressWarnings("hiding")
		private ColorRoomsBy(int prefId, String desc, String longDesc) {
			this.desc = desc;
			this.longDesc = longDesc;
			this.prefId = prefId;
		}
		
	}

}
