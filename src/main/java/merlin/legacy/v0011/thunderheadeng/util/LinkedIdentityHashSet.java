/*
 * Deserialized as a theLinkedHashSet subclass and then swapped, through readResolve, for a
 * thunderheadeng.util.LinkedIdentityHashSet that holds the same elements.
 */
package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Legacy insertion-ordered identity set, read from models before version 11 and replaced by the
 * current {@link thunderheadeng.util.LinkedIdentityHashSet}.
 */
@Deprecated
public class LinkedIdentityHashSet<E> extends theLinkedHashSet<E> implements Serializable, Cloneable, Set<E> {

    static final long serialVersionUID = 1L;

    /**
     * A private readResolve applies only to the class that declares it, so this class needs its
     * own; the elements keep the stream's order.
     */
    private Object readResolve() throws ObjectStreamException {
        final thunderheadeng.util.LinkedIdentityHashSet<E> set = new thunderheadeng.util.LinkedIdentityHashSet<>();
        // readResolve runs only after the object is fully read, so this set already holds every
        // stored element when they are copied.
        set.addAll(this);
        return set; //never create and return a legacy set
    }
}
