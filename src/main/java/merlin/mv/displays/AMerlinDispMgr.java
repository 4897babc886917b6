/*
 * Keeps one display per model object of a given type and mirrors model events into the scenes that
 * an ISceneProvider offers. update filters the event record for the type with the manager's
 * predicate, creates displays for added objects, drops them for removed ones, refreshes changed
 * ones, then reapplies visibility when a DisplayFilter change names a matching class. The
 * object-to-display map is the shared state: addDisplays fills it, removeDisplays empties it, and
 * every refresh path looks displays up in it and skips objects that have none. Subclasses supply
 * createDisplay and may replace how display lists reach a scene.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay> implements IMerlinDispMgr<MerlinT> {
    private final MerlinData d_md;
    private final Class<MerlinT> d_type;
    private final Predicate<MerlinT> d_filter;
    private final ISceneProvider<MerlinT> d_sceneFinder;
    /**
     * Record of which objects currently have a display; the add and remove paths keep it in step
     * with what the scenes hold.
     */
    private Map<MerlinT, DispT> d_dispMap = new LinkedIdentityHashMap<>();

    public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, ISceneProvider<MerlinT> sceneFinder)
    {
        // With no filter given, the manager uses Filters.acceptAll(), so update keeps every event
        // of the type.
        this(md, type, Filters.acceptAll(), sceneFinder);
    }

    public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, Predicate<MerlinT> filter, ISceneProvider<MerlinT> sceneFinder)
    {
        d_md = md;
        d_sceneFinder = sceneFinder;
        d_type = type;
        d_filter = filter;
    }

    public ISceneProvider<MerlinT> getSceneProvider() {
        return d_sceneFinder;
    }

    @Override
    public void getScenes(Consumer<ModelScene> out) {
        d_sceneFinder.getPossibleScenes().forEach(out);
    }
    @Override
    public void getScenes(MerlinT obj, Consumer<ModelScene> out) {
        // An object with no scene makes getScene return null, and out is then not called at all.
        ModelScene scene = d_sceneFinder.getScene(obj);
        if(scene != null)
            out.accept(scene);
    }

    public MerlinData getData() {
        return d_md;
    }

    @Override
    public Class<MerlinT> getType() {
        return d_type;
    }

    protected abstract DispT createDisplay(MerlinT obj, boolean visible, boolean selected);

    @Override
    public Predicate<MerlinT> getFilter() {
        return d_filter;
    }

    /**
     * Flattens each display's getDisplayObjs array into one list; the capacity only counts
     * displays, and the list grows when a display contributes several scene objects.
     */
    protected List<IDisplayable> getDisplays(Collection<DispT> dispCol) {
        List<IDisplayable> rv = new ArrayList(dispCol.size());
        for(IMerlinDisplay mdd : dispCol) {
            rv.addAll(Arrays.asList(mdd.getDisplayObjs()));
        }
        return rv;

    }

    /**
     * Hook for subclasses; this default hands the flattened scene objects of dispCol to the scene
     * in one call.
     */
    protected void addDisplays(ModelScene scene, Collection<? extends MerlinT> objs, Collection<DispT> dispCol) {
        scene.addObjects(getDisplays(dispCol));
    }

    protected void removeDisplays(ModelScene scene, Collection<DispT> dispCol) {
        scene.removeObjects(getDisplays(dispCol));
    }

    @Override
    public void updateAll() {
        updateDisplays(getObjs());
    }

    public DispT getDisplay(MerlinT obj) {
        return d_dispMap.get(obj);
    }

    public Collection<DispT> getDisplays() {
        return d_dispMap.values();
    }

    public Collection<MerlinT> getObjs() {
        return d_dispMap.keySet();
    }

    @Override
    public void update(Events events) {
        // Events for other types are ignored, and objects the predicate rejects are dropped before
        // any display work.
        IEventRecord<MerlinT> ers = events.getEvents(getType()).filter(d_filter);

        // Displays for added objects are built with current visibility and selection, and removed
        // objects lose their display before the change pass, so updateDisplays(ers) skips them.
        addDisplays(ers.getAddedObjs());
        removeDisplays(ers.getRemovedObjs());

        updateDisplays(ers);

        // Runs even when this type had no events, because a DisplayFilter change can alter the
        // visibility of every object already shown.
        updateVisIfModified(events);

    }

    /**
     * True when any change on a DisplayFilter channel is a Class equal to or a supertype of the
     * managed type; for example a change listing Object.class matches every manager, while one
     * listing an unrelated class is skipped, and non-Class changes are ignored.
     */
    private boolean testUpdateVis(Events events) {
        for (EventChannel ec : events.getAffectedChannels(DisplayFilter.class)) {
            List changes = ec.getChanges();
            for (Object o : changes) {
                if (o instanceof Class) {
                    Class type = (Class) o;
                    if( type.isAssignableFrom(getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void updateVisIfModified(Events events) {
        if (testUpdateVis(events)) {
            updateVisibility(getObjs());
        }
    }

    @Override
    public void addDisplays(Collection<? extends MerlinT> objs) {
        if (objs.isEmpty()) {
            return;
        }
        // Each possible scene receives only the objects of the type that its own filter accepts;
        // objects that no scene accepts get no display and stay out of the map.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            Collection<? extends MerlinT> objsForView = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
            List<DispT> dispsForView = new ArrayList(objsForView.size());
            for (MerlinT obj : objsForView)
            {
                // An object must not already have a display, so it may not be added twice or pass
                // the filters of two scenes.
                assert !d_dispMap.containsKey(obj);

                // The new display starts with the data's current visibility and selection, so no
                // follow-up update is needed.
                DispT disp = createDisplay(obj, isVisible(obj), isSelected(obj));
                d_dispMap.put(obj, disp);
                dispsForView.add(disp);
            }
            addDisplays(scene, objsForView, dispsForView);
        }
    }

    @Override
    public void removeDisplays(Collection<? extends MerlinT> objs) {
        if (objs.isEmpty()) {
            return;
        }
        List<DispT> dispsForAllViews = new ArrayList(objs.size());
        // Objects without a display are skipped. The displays are then taken out of every
        // possible scene, not only the one they were added to.
        for (Object obj : objs) {
            DispT edd = d_dispMap.remove(obj);
            if (edd != null) {
                dispsForAllViews.add(edd);
            }
        }
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            removeDisplays(scene, dispsForAllViews);
        }
    }

    /**
     * Sorts changed objects by kind of change; for example an object with only a visibility change
     * lands in vz, while one with both a selection and a geometry change lands in ds and is
     * removed from ss, so it gets a single full update.
     */
    protected void updateDisplays(IEventRecord<? extends MerlinT> events) {
        Set<? extends MerlinT> vz = events.getChangedObjs(MerlinData.VISIBILITY);
        Set<? extends MerlinT> ss = events.getChangedObjs(MerlinData.SELECTION_CHANGED);
        Set<? extends MerlinT> ds = events.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY);

        // objects with other changes get a full update, which covers visibility and selection too
        if (!ds.isEmpty()) {
            // The removals work on new sets built from the record's sets, not on the sets
            // getChangedObjs returned.
            vz = new LinkedIdentityHashSet(vz);
            vz.removeAll(ds);
            ss = new LinkedIdentityHashSet(ss);
            ss.removeAll(ds);
        }

        updateVisibility(vz);
        updateSelection(ss);
        updateDisplays(ds);
    }

    @Override
    public void updateDisplays(Collection<? extends MerlinT> objs)
    {
        // Objects without a display, including those no scene accepted, are skipped.
        for (MerlinT obj : objs)
        {
            DispT disp = getDisplay(obj);
            if (disp != null) {
                updateDisplay(obj, disp);
            }
        }
    }

    /**
     * Rebuilds the display first, then reapplies selection and visibility from the data.
     */
    protected void updateDisplay(MerlinT obj, DispT disp) {
        disp.update();
        updateSelection(obj, disp);
        updateVisibility(obj, disp);
    }


    @Override
    public void updateVisibility(Collection<? extends MerlinT> objs)
    {
        for (MerlinT obj : objs)
        {
            DispT disp = getDisplay(obj);
            if (disp != null) {
                updateVisibility(obj, disp);
            }
        }
    }

    protected void updateVisibility(MerlinT obj, DispT disp) {
        disp.setVisible(isVisible(obj));

    }

    protected boolean isVisible(MerlinT obj) {
        return d_md.isVisible(obj);
    }

    protected void updateSelection(Collection<? extends MerlinT> objs)
    {
        for (MerlinT obj : objs)
        {
            DispT disp = getDisplay(obj);
            if (disp != null) {
                updateSelection(obj, disp);
            }
        }
    }

    protected void updateSelection(MerlinT obj, DispT disp)
    {
        disp.setSelected(isSelected(obj));
    }

    protected boolean isSelected(MerlinT obj) {
        // Counts as selected when the object is selected directly or proxy-selected.
        return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
    }

    @Override
    public void removeAll()
    {
        // The keys are copied into a list first, so removeDisplays iterates a snapshot rather than
        // the map's own key collection while it removes entries.
        removeDisplays(new ArrayList<>(getObjs()));
    }

    /**
     * Keeps only objects that pass the scene's filter and already have a display; it never creates
     * displays or changes the map.
     */
    protected List<DispT> getDisplays(ModelScene scene, Collection<? extends MerlinT> objs) {
        Collection<? extends MerlinT> objsForScene = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
        List<DispT> rv = new ArrayList<>(objsForScene.size());
        for (MerlinT obj : objsForScene)
        {
            DispT disp = d_dispMap.get(obj);
            if (disp != null) {
                rv.add(disp);
            }
        }
        return rv;
    }

    @Override
    public void removeFromScene(Collection<? extends MerlinT> objs) {
        // Takes displays out of the scenes but leaves their map entries, so addToScene can later
        // put the same displays back.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            removeDisplays(scene, getDisplays(scene, objs));
        }
    }

    @Override
    public void addToScene(Collection<? extends MerlinT> objs) {
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            addDisplays(scene, objs, getDisplays(scene, objs));
        }
    }

}
