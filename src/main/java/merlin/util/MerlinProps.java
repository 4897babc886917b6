/*
 * Keeps a property set that records, by identity, each property changed since the last
 * notification it sent, together with the objects that changed it, and hands that whole map to its
 * observers. Callers bracket work with pause(source) and resume(); the source stack lets changes
 * made without an explicit source be credited to the innermost paused source. set and remove take
 * a single-permit semaphore, apply the change to the inner PropertySet, then record it and try to
 * notify. The map is cleared only after a notification is sent, so changes pile up across calls
 * until one succeeds.
 */
package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theObservable;

// ////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Observable property set which records the properties that changed and the sources that changed
 * them, and notifies observers with those changes.
 */
public class MerlinProps extends theObservable implements IPropertySet
{
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final Stack<Object> d_sourceStack = new Stack<>();
    /**
     * A property changed with no known source still gets a key with an empty list, so propChanged
     * and getChanges report it.
     */
    private final Map<Object, Collection<Object>> d_changedObjs = new LinkedIdentityHashMap<>();

    /**
     * One permit taken with tryAcquire, so a set or remove made while another still holds the
     * permit returns at once instead of blocking.
     */
    private final Semaphore d_lock = new Semaphore(1);
    private final IPropertySet d_props = new PropertySet();

    // ////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean lock ()
    { return d_lock.tryAcquire(); }

    protected void release ()
    { d_lock.release(); }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    public static class WeakRef<T extends MerlinProps>
    {
        private T d_props = null;
        private final Observer d_observer;

        public WeakRef (final Observer observer)
        { d_observer = observer; }

        public void removeAsObserver ()
        {
            if (d_props != null)
                d_props.deleteObserver(d_observer);
        }

        public void addAsObserver ()
        {
            if (d_props != null)
                d_props.addWeakObserver(d_observer);
        }

        /** Store the new value, setting up observer structure. */
        public boolean set (final T props)
        {
            // Compared by reference, so passing the instance already held returns false and leaves
            // the observer registrations untouched.
            if (d_props != props)
            {
                // The observer is added to the new set before it is removed from the old one.
                if (props != null)
                    props.addWeakObserver(d_observer);
                if (d_props != null)
                    d_props.deleteObserver(d_observer);
                d_props = props;
                return true;
            }
            return false;
        }

        public T val ()
        { return d_props; }

        public boolean isNull ()
        { return d_props == null; }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public <T> T get (final Prop<T> prop)
    { return d_props.get(prop); }

    @Override
    public <T> boolean isDefined (final Prop<T> prop)
    { return d_props.isDefined(prop); }

    @Override
    public <T> void set (final Prop<T> prop, final T val)
    {
        // When the permit is taken, the call ends with no change to the properties and no
        // notification.
        if (!lock())
            return;
        try
        {
            d_props.set(prop, val);
            firePropChanged(prop);
        }
        finally
        {
            release();
        }
    }

    @Override
    public <T> void remove (final Prop<T> prop)
    {
        if (!lock())
            return;
        try
        {
            d_props.remove(prop);
            firePropChanged(prop);
        }
        finally
        {
            release();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void pause ()
    { pause(null); }

    public void pause (final Object source)
    {
        super.pause();
        // Each pause pushes one entry, null when no source is given, and needs one matching
        // resume; a resume with nothing pushed makes Stack.pop throw EmptyStackException.
        d_sourceStack.push(source);
    }

    @Override
    public boolean resume ()
    {
        // Popping first means this pause's source is no longer current while super.resume runs.
        d_sourceStack.pop();
        return super.resume();
    }

    public Object getCurrentSource ()
    {
        // Scans from the top down so that the innermost non-null source wins; for example,
        // pause(A) followed by pause() leaves [A, null] on the stack and returns A.
        for (int ii = d_sourceStack.size() - 1; ii>= 0; --ii)
        {
            final Object obj = d_sourceStack.get(ii);
            if (obj != null)
                return obj;
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized boolean hasChanged ()
    { return !d_changedObjs.isEmpty(); }

    /** This function will fire a notification based on the prop of the object. */
    public boolean firePropChanged (final Object obj)
    { return firePropChanged(null, obj); }

    /**
     * Try firing a full notification. The specific property which is chainging is {@code prop},
     * while {@code source} is a 'hint' as to what object set the property.
     *
     * @param prop property which is changing.
     * @param source object which set the property. May be null.
     * @return whether or not the notification was sent.
     */
    protected boolean firePropChanged (final Object source, final Object prop)
    {
        Collection<Object> srcs = d_changedObjs.get(prop);
        if (srcs == null)
        {
            srcs = new LinkedList<>();
            d_changedObjs.put(prop, srcs);
        }

        // An explicit source is used first, then the paused source; when both are null, nothing is
        // added, but the property still counts as changed.
        final Object tmpSource = (source != null) ?source :getCurrentSource();
        if (tmpSource != null)
            srcs.add(tmpSource);
        // The argument is ignored, because the override below always sends the change map.
        return this.tryFireNotification(null);
    }

    @Override
    protected boolean tryFireNotification (final Object ntfyObj)
    {
        // The whole map goes to observers; it is cleared only when the superclass reports that it
        // sent a notification, so a failed attempt keeps every recorded change for the next one.
        if (super.tryFireNotification(d_changedObjs))
        {
            d_changedObjs.clear();
            return true;
        }
        else
            return false;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    public boolean propChanged (final Object obj)
    { return d_changedObjs.containsKey(obj); }

    public boolean aPropChanged (final Object... objs)
    {
        for (final Object obj : objs)
        {
            if (d_changedObjs.containsKey(obj))
                return true;
        }
        return false;
    }

    public Set<Object> getChanges ()
    { return Collections.unmodifiableSet(d_changedObjs.keySet()); }

    /**
     * Returns the live source list, or null for a property not recorded since the last
     * notification that was sent.
     */
    public Collection<Object> getSources (final Object obj)
    { return d_changedObjs.get(obj); }

    public boolean wasSource (final Object source)
    {
        for (final Collection<Object> objs : d_changedObjs.values())
        {
            // contains compares with equals, unlike the identity-keyed map.
            if (objs.contains(source))
                return true;
        }
        return false;
    }
}
