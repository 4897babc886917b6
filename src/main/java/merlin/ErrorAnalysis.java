/*
 * Keeps a per-object list of SimError results for a MerlinData model. The list is built in full at
 * construction and then patched from change events once the analysis is registered as a
 * pre-observer. On each update it drops cached shared values whose clear test fires, gathers
 * objects from dirty generators plus added and changed objects, forgets removed ones, and
 * regenerates errors for the gathered set. Generators come per object from EntryPointFactory and
 * are remembered so later dirtiness checks cover them. getSharedValue lets generators share an
 * expensive computation that runs on a background pool under the data read lock and stays cached
 * until cleared.
 */
package merlin;

import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Maintains a map of objects to errors at those objects.
 * This continuously updates to be in sync with relevant data changes.
 */
public class ErrorAnalysis implements IEventObserver {
    private final MerlinData d_data;
    /**
     * Only objects with at least one error keep an entry, since updateErrors removes the entry
     * when the new list is empty.
     */
    private final Map<IMerlinObj, List<SimError>> d_errors = new LinkedIdentityHashMap<>();
    /**
     * Holds every generator returned for any object. Entries are added in updateErrors and never
     * removed here, and update polls each one's isDirty.
     */
    private final Set<ErrorAnalysis$IErrorGenerator<?>> d_errorGenObjs = new LinkedIdentityHashSet<>();

    /**
     * Background values under caller-chosen keys; update and getSharedValue both lock on this map
     * before touching it.
     */
    private final Map<Object, ErrorAnalysis$SharedItem<?>> d_sharedCache = new HashMap<>();
    private final ExecutorService d_executor;

    public ErrorAnalysis(MerlinData data, boolean connect) {
        d_data = data;

        // setup async executor
        d_executor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
        ExecutorService executor = d_executor;
        // The lambda captures the local executor rather than this, so the Cleaner can still see
        // this object become unreachable and then shut the pool down.
        Cleaner.create().register(this, () -> executor.shutdown());

        // update sync
        updateAllErrors();

        // connect
        if (connect) {
            // The full update has just run, so connecting does not repeat it.
            connect(false);
        }
    }

    public void connect(boolean update) {
        d_data.getEvents().addPreObserver(this);
        // Pass true when reconnecting after disconnect, so changes made in between are covered by
        // a full rebuild.
        if (update) {
            updateAllErrors();
        }
    }

    public void disconnect() {
        d_data.getEvents().removeObserver(this);
    }

    @Override
    public void update(Events events) {
        // clear all shared
        synchronized (d_sharedCache) {
            d_sharedCache.entrySet().removeIf(e -> {
                var si = e.getValue();
                if (si.testClear.test(d_data, events)) {
                    // Cancels with interruption, so a running computation can stop. A caller
                    // blocked in getSharedValue then gets CancellationException and recomputes on
                    // its own thread.
                    si.val.cancel(true);
                    return true;
                }
                return false;
            });
        }

        // generate errors
        var allObjs = new LinkedIdentityHashSet<IMerlinObj>();
        // objects from generators that are dirty
        d_errorGenObjs.stream()
            .filter(g -> g.isDirty(events))
            .map(g -> g.getObjects(d_data))
            .collect(Collectors.toSet())
            .stream()
            .flatMap((o) -> o.streamObjects(d_data))
            .filter(o -> o instanceof IMerlinObj)
            .map(o -> (IMerlinObj)o)
            .collect(Collectors.toCollection(() -> allObjs));

        // Removed objects lose their entries. Added objects, and objects with any change other
        // than selection or visibility, are rechecked along with the objects from dirty
        // generators.
        var ev = events.getEvents(IMerlinObj.class);
        d_errors.keySet().removeAll(ev.getRemovedObjs());
        allObjs.addAll(ev.getAddedObjs());
        allObjs.addAll(
            ev.filterChanges(e -> e != MerlinData.SELECTION_CHANGED && e != MerlinData.VISIBILITY)
        );
        updateErrors(allObjs);
    }

    private void updateAllErrors() {
        // Rebuild from scratch: discards all errors and cached shared values, then checks every
        // IMerlinObj flattened from the data.
        d_errors.clear();
        d_sharedCache.clear();

        updateErrors(MerlinUtil.flatten(d_data, IMerlinObj.class));
    }

    private void updateErrors(Collection<? extends IMerlinObj> allObjs) {
        for (IMerlinObj obj : allObjs) {
            var errors = new ArrayList<SimError>();
            // Each generator is recorded so later updates can test its dirtiness. Errors from all
            // of an object's generators go into one list, in generator order.
            for (ErrorAnalysis$IErrorGenerator g : EntryPointFactory.get(obj).getErrorGenerators(d_data, obj)) {
                d_errorGenObjs.add(g);
                g.generate(d_data, this, obj, (Consumer<SimError>) errors::add);
            }

            // An empty result removes any stale entry, so getErrors falls back to the empty list.
            if (errors.isEmpty()) {
                d_errors.remove(obj);
            } else {
                d_errors.put(obj, errors);
            }
        }
    }

    public Collection<? extends SimError> getErrors(Object obj) {
        // Objects with no entry, including unknown ones, get an immutable empty list.
        return d_errors.getOrDefault(obj, Collections.emptyList());
    }

    /**
     * Returns the object's own errors plus, for a composite, one CompositeSimError per level
     * summarizing the errors of its flattened children. For example, two child errors of level A
     * and one of level B give summaries with counts 2 and 1.
     */
    public Collection<? extends SimError> getCollapsedErrors(IMerlinObj obj) {
        var errors = getErrors(obj);

        if (!obj.isComposite()) {
            return errors;
        }

        var errLevelCount = new EnumMap<SimError.Level, ErrorAnalysis$1LevelInfo>(SimError.Level.class);
        for (var child : MerlinUtil.flatten(obj.getChildren(), IMerlinObj.class)) {
            for (var err : getErrors(child)) {
                // Cause objects are appended without removing duplicates, so an object cited by
                // two errors appears twice.
                var levelInfo = errLevelCount.computeIfAbsent(err.level, l -> new ErrorAnalysis$1LevelInfo(this));
                levelInfo.count++;
                levelInfo.objs.addAll(err.causeObjs);
            }
        }
        // With no child errors, the object's own list comes back unchanged.
        if (errLevelCount.isEmpty()) {
            return errors;
        } else {
            // Summaries follow the object's own errors in the enum's declaration order, because
            // the map is an EnumMap. Stream.toList makes the result unmodifiable.
            return Stream.concat(
                errors.stream(),
                errLevelCount.entrySet().stream()
                    .map(e -> {
                        var info = e.getValue();
                        return new ErrorAnalysis$CompositeSimError(e.getKey(), info.count, info.objs);
                    })
            ).toList();
        }
    }

    /** Streams all of the errors of any IMerlinObj's in the given root obj. */
    public Stream<? extends SimError> streamDeepErrors(Object rootObj) {
        return MerlinUtil.flatten(rootObj, IMerlinObj.class).stream()
            .flatMap(obj -> getErrors(obj).stream());
    }

    /** Gets a shared global value by computing it in the background. */
    @SuppressWarnings("unchecked")
    public <KeyT, ValT> ValT getSharedValue(KeyT key, ErrorAnalysis$ComputeVal<? super KeyT, ? extends ValT> computeVal, ErrorAnalysis$TestClear<? super ValT> testClear) {
        var sharedItem = (ErrorAnalysis$SharedItem<ValT>)null;
        synchronized (d_sharedCache) {
            // Only the first caller for a key submits the task. Later callers wait on the same
            // future until update's testClear check drops the entry.
            sharedItem = (ErrorAnalysis$SharedItem<ValT>)d_sharedCache.computeIfAbsent(key, k ->
                new ErrorAnalysis$SharedItem<>(
                    d_executor.submit(() -> {
                        // The computation holds the data read lock for its whole run.
                        try (MerlinData.ReadLock lock = d_data.lockRead()) {
                            return computeVal.apply(d_data, key);
                        }
                    }),
                    testClear
                )
            );
        }
        try {
            // Blocks the calling thread until the background result is ready.
            return (ValT) sharedItem.val.get();
        } catch (CancellationException | InterruptedException e) {
            // just compute on the calling thread
            return computeVal.apply(d_data, key);
        } catch (ExecutionException e) {
            // Unchecked failures from computeVal are rethrown as they are; checked ones are
            // wrapped in a RuntimeException.
            throw (e.getCause() instanceof RuntimeException re) ? re : new RuntimeException(e.getCause());
        }
    }
}
