/*
 * Exists only to be read from old serialized data: the parent's readObject gives it a linked
 * backing map, and readResolve swaps it for a linked identity set when the hasher is a PtrHasher,
 * else a java.util.LinkedHashSet.
 */
package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.PtrHasher;

@Deprecated
public class theLinkedHashSet<E> extends theHashSet<E> implements Serializable, Cloneable, Set<E>{

    private static final long serialVersionUID = -2851667679971038690L;

    private Object readResolve() throws ObjectStreamException {
        return getHasher() instanceof PtrHasher ? new thunderheadeng.util.LinkedIdentityHashSet(this) : new java.util.LinkedHashSet(this); //never create and return a theLinkedHashSet
    }
}
