package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Evaluates the visible floors and updates the cull boxes in the import
 * scenes accordingly.
 * 
 * So this class, in addition to acting as a display manager like the others, is
 * also the coupling between the floor visibility and the cull boxes of the
 * displayed scenes.
 * 
 */
public class FloorDispMgr implements IMerlinDispMgr<Floor> {

	private final MerlinData d_data;
	private final Collection<ModelScene> d_importScenes;

	// clipping region of each floor
	private final Map<Floor,ConvexHull> d_floorCRMap = new LinkedIdentityHashMap<>();

	public FloorDispMgr(MerlinData data, Collection<ModelScene> importScenes) {
		d_data = data;
		d_importScenes = importScenes;
		// Builds the clip regions of all existing floors at once and syncs the cull boxes with
		// their current visibility.
		addFloorClipRegions(getAllFloors());
	}

	private Collection<Floor> getAllFloors() {
		return d_data.floors.getMembers(Floor.class);
	}

	@Override
	public Predicate<Floor> getFilter() {
		return Filters.acceptAll();
	}

	@Override
	public Class<Floor> getType() {
		return Floor.class;
	}

	@Override
	public void update(Events events) {
		for (EventChannel c : events.getAffectedChannels(Floor.class)) {
			// Added or removed floors, or any change other than visibility or active floor,
			// trigger a full rebuild of the clip regions. A pure visibility change only toggles
			// the cull boxes of the changed floors.
			if (c.hasAddedObjs() || c.hasRemovedObjs() || !c.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty()) {
				// handle add/remove/etc.. full update
				updateAll();
			} else {
				// update floor vis
				updateClipVisibility(c.getChangedObjs(MerlinData.VISIBILITY));
			}
		}
	}

	/**
	 * Floor visibility reaches the scenes through update(Events) as cull boxes, so there is
	 * nothing to do here.
	 */
	@Override
	public void updateVisibility(Collection<? extends Floor> floors) {
	}

	@Override
	public void updateAll() {
		// The keys are copied because removeFloorClipRegions removes entries from the map while
		// iterating.
		removeFloorClipRegions(new ArrayList<Floor>(d_floorCRMap.keySet()));
		addFloorClipRegions(getAllFloors());
		updateClipVisibility(getAllFloors());
	}

	private void addFloorClipRegions(Collection<? extends Floor> floors) {
		Floor[] fa = floors.toArray(new Floor[floors.size()]);
		// The returned array runs parallel to fa, so chs[i] is the clipping region of fa[i].
		ConvexHull[] chs = d_data.floors.getClippingRegions(fa);
		for (int i = 0; i < fa.length; ++i) {
			d_floorCRMap.put(fa[i], chs[i]);
		}
		updateClipVisibility(floors);
	}

	private void removeFloorClipRegions(Collection<? extends Floor> floors) {
		for (Floor floor : floors) {
			ConvexHull ch = d_floorCRMap.remove(floor);
			// Floors without a stored region have no cull box to remove.
			if (ch == null) {
				continue;
			}
			removeCullBox(ch);
		}
	}

	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Floor> mgr, Collection<? extends Floor> floors, boolean rotate) {
		return EmptyTransformPreview.INSTANCE;
	}

	private void updateClipVisibility(Collection<? extends Floor> floors) {
		// sync the clip visibility with the floor visibility
		for (Floor floor : floors) {
			ConvexHull ch = d_floorCRMap.get(floor);
			if (ch == null) {
				continue;
			}
			boolean visible = floor.isVisible();
			if (visible) {
				addCullBox(ch);
			} else {
				removeCullBox(ch);
			}
		}

		// now check whether any floor is visible; if no floors are visible, add a
		// cull box to ensure nothing is shown
		boolean anySliceIsVisible = false;
		// This checks every floor, not only the ones passed in, because hiding the last visible
		// floor must hide everything.
		for (Floor floor : d_data.floors.getMembers(Floor.class)) {
			boolean visible = floor.isVisible();
			if (visible) {
				anySliceIsVisible = true;
				break;
			}
		}
		if (!anySliceIsVisible) {
			// The ACCEPT_NONE cull box keeps the import scenes empty while no floor is visible.
			addCullBox(ConvexHull.ACCEPT_NONE);
		} else {
			removeCullBox(ConvexHull.ACCEPT_NONE);
		}
	}

	private void addCullBox(ConvexHull ch) {
		for (ModelScene s : d_importScenes) {
			s.addCullBox(ch);
		}
	}

	private void removeCullBox(ConvexHull ch) {
		for (ModelScene s : d_importScenes) {
			s.removeCullBox(ch);
		}
	}

	// no managed displays
	@Override
	public void removeFromScene(Collection<? extends Floor> objs) {}
	@Override
	public void addToScene(Collection<? extends Floor> objs) {}
	@Override
	public void addDisplays(Collection<? extends Floor> objs) {}
	@Override
	public void updateDisplays(Collection<? extends Floor> objs) {}
	@Override
	public void removeDisplays(Collection<? extends Floor> objs) {}
	@Override
	public void removeAll() {}
	@Override
	public void getScenes(Consumer<ModelScene> addTo) {}
	@Override
	public void getScenes(Floor obj, Consumer<ModelScene> addTo) {}
}
