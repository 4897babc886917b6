/*
 * Shows navigation mesh triangles in a model scene as one renderable that is rebuilt from the
 * model data only when visible and marked dirty. Event updates mark it dirty on a mesh change or
 * on egress component or blockage edits other than pure selection changes, then update()
 * regenerates it when visible or clears its data when hidden. The per-object display-manager
 * methods do nothing, and its filter rejects all objects.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;

public class NavMeshTriDispMgr implements IMerlinDispMgr<Object> {
	private final NavMeshTriDisplay d_display;
	private final MerlinData d_data;
	private boolean d_visible;
	/**
	 * Cleared only after a successful regeneration, so data reset while hidden still leaves it
	 * true and the mesh is rebuilt when shown again.
	 */
	private boolean d_dirty;

	/**
	 * Starts hidden and dirty; the single display is added to the scene once here.
	 */
	public NavMeshTriDispMgr(MerlinData data, ModelScene scene) {
		d_visible = false;
		d_dirty = true;
		d_data = data;
		d_display = new NavMeshTriDisplay();
		d_display.setVisible(d_visible);
		scene.addRenderableObjects(d_display);
	}

	@Override
	public Class<Object> getType() {
		return Object.class;
	}

	@Override
	public void addDisplays(Collection<? extends Object> d) {
	}

	@Override
	public void updateDisplays(Collection<? extends Object> d) {
	}

	@Override
	public void removeDisplays(Collection<? extends Object> d) {
	}

	@Override
	public void update(Events evts) {
		// A mesh change requires regenerating the display.
		eventsCheck: for (EventChannel ca : evts.getAffectedChannels(MerlinData.class)) {
			if (ca.containsChange(MerlinData.MESH_CHANGED)) {
				d_dirty = true;
				break eventsCheck;
			}
		}

		// A record whose only changes are selection changes, with no additions or removals, does
		// not trigger a rebuild.
		Predicate<IEventRecord> funcSetDirty = c -> {
			return c.hasAddedObjs() || c.hasRemovedObjs() || !c.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED);
		};
		d_dirty = d_dirty || funcSetDirty.test(evts.getEvents(IEgressComp.class));
		d_dirty = d_dirty || funcSetDirty.test(evts.getEvents(EgressBlockage.class));
		update();
	}

	@Override
	public void updateVisibility(Collection<? extends Object> d) {

	}

	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> d, Collection<? extends Object> sels,
			boolean gizmo) {
		return EmptyTransformPreview.INSTANCE;
	}

	@Override
	public void addToScene(Collection<? extends Object> c) {
	}

	@Override
	public void removeFromScene(Collection<? extends Object> c) {
	}

	@Override
	public void removeAll() {

	}

	public void setSelected(boolean selected) {

	}

	/**
	 * update() runs before the display becomes visible so its data is rebuilt first; when hiding,
	 * update() resets the data while the dirty flag stays set.
	 */
	public void setVisible(boolean visible) {
		if (visible == d_visible) {
			return;
		}
		d_visible = visible;
		update();
		d_display.setVisible(d_visible);
	}

	@Override
	public void updateAll() {
		d_dirty = true;
		update();
	}

	/**
	 * Does nothing when clean; when dirty and hidden it resets the data on every call without
	 * clearing the flag.
	 */
	public void update() {
		if (d_dirty) {
			if (d_visible) {
				regenerateDisplay();
			} else {
				d_display.resetData();
			}
		}
	}

	private void regenerateDisplay() {
		d_display.regenerateDisplay(d_data);
		d_dirty = false;
	}

	@Override
	public void getScenes(Consumer<ModelScene> c) {
	}

	@Override
	public void getScenes(Object obj, Consumer<ModelScene> c) {
	}

	public Object getSelectionObj() {
		return null;
	}

	@Override
	public Predicate<Object> getFilter() {
		// Rejects every object, which matches the per-object methods doing nothing.
		return Filters.rejectAll();
	}

}
