/*
 * Builds display managers through create on the first perform call, caches them on the instance,
 * and hands back that same collection on every later call, whatever data, object or view those
 * calls pass.
 */
package merlin;

import java.util.Collection;

import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;

abstract class EntryPointFactory$MVMgrConstructor<T>
        implements EntryPoint$Action<T, Collection<? extends IMerlinDispMgr<?>>, ModelView>
{
    /**
     * Holds the collection from the first create; while it is still null, each perform call runs
     * create again.
     */
    private Collection<? extends IMerlinDispMgr<?>> d_managers;
    private EntryPointFactory$MVMgrConstructor() { }

    @Override
    public Collection<? extends IMerlinDispMgr<?>> perform(
            MerlinData data,
            T obj,
            ModelView mv)
    {
        // A cached result is returned as is, so managers made for one object or view are reused
        // for any other.
        if (d_managers != null) {
            return d_managers;
        }
        d_managers = create(data, obj, mv);
        return d_managers;
    }

    /**
     * Creates display managers. Will only be called once.
     */
    protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData data, T obj, ModelView mv);
}
