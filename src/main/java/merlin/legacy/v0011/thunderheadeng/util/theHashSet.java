package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import thunderheadeng.util.IHasher;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PtrHasher;
import thunderheadeng.util.theHashMap;
import thunderheadeng.util.theLinkedHashMap;

/**
 * Legacy set backed by a theHashMap with a configurable IHasher. Kept only for reading old serialized data;
 * on deserialization it is replaced by a standard set (see readResolve).
 */

@Deprecated
public class theHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable, Set<E> {
    
    static final long serialVersionUID = -5024744406713321676L;
    /**
     * The map is transient and rebuilt in readObject from the hasher, capacity, load factor, size
     * and elements that follow the default fields in the stream.
     */
    private transient theHashMap<E,Object> map;
    /**
     * Every mapping holds this one marker, so remove reports true exactly when the element was
     * present.
     */
    private static final Object PRESENT = new Object();
    
    public Iterator<E> iterator(){
        return map.keySet().iterator();
    }
    
    public int size() {
        return map.size();
    }
    
    public boolean isEmpty() {
        return map.isEmpty();
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean contains(Object o) {
        return ((theHashMap)map).containsKey(o);
    }
    
    @Override
    public boolean add(E e) {
        // put returns null only when the key was absent, so add reports true only for a new
        // element; PRESENT itself is never null.
        return ((theHashMap)map).put(e, PRESENT)==null;
    }
    
    public boolean remove(Object o) {
        return ((theHashMap)map).remove(o)==PRESENT;
    }
    
    public void clear() {
        map.clear();
    }
    
    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream s)
	throws java.io.IOException, ClassNotFoundException {
        // Read in any hidden stuff
        s.defaultReadObject();

        // Read in hasher, capacity and load factor and create backing theHashMap
        IHasher h = (IHasher)s.readObject();
        // These reads must stay in stream order: hasher, capacity, load factor, size, then the
        // elements.
        int capacity = s.readInt();
        float loadFactor = s.readFloat();
        // the linked subclass gets a linked backing map
        map = (this instanceof theLinkedHashSet)? (theHashMap)(Object)new theLinkedHashMap(capacity, loadFactor, h) :
            new theHashMap(capacity, loadFactor, h);
        
        // Read in size
        int size = s.readInt();

        // Read in all elements in the proper order.
        for (int i=0; i<size; i++) {
            // Elements go in through the stream's own hasher, so elements equal under that hasher
            // collapse into one.
            E e = (E) s.readObject();
            map.put(e, PRESENT);
        }
    }
    
    /**
     * Shallow clone.
     * 
     * @throws InternalError
     *         if an impossible happens
     */
    public Object clone() {
        try {
            theHashSet<E> newSet = (theHashSet<E>) super.clone();
            // The map is copied so adds and removes on the clone leave this set alone; the
            // elements themselves are shared.
            newSet.map = (theHashMap<E,Object>) map.clone();
            return newSet;
        } catch (CloneNotSupportedException e) {
            // super.clone cannot fail here because the class implements Cloneable.
            throw new InternalError(); // impossible
        }
    }
    
    /**
     * Removes the elements of c one at a time. The result is true if at least one removal
     * happened.
     */
    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        Iterator<?> e = c.iterator();
        while(e.hasNext())
            modified |= remove(e.next());
        
        return modified;
    }
    
    /** Returns the hash code value for this set; may be incorrect by the Set.hashCode() spec if using PtrHasher. */
    public int hashCode() {
        IHasher hasher = this.map.getHasher();
        int h = 0;
        Iterator<E> i = iterator();
        while(i.hasNext()) {
            Object e = i.next();
            // A null element adds 0, as Set.hashCode requires.
            if (e != null){
                h += hasher.hash(e);
            }
        }
        return h;
    }
    
    protected IHasher<E> getHasher() {
        return map.getHasher();
    }
    
    private Object readResolve() throws ObjectStreamException {
        // An identity hasher yields an IdentityHashSet, otherwise a HashSet; the elements carry
        // over but the set's type does not.
        return getHasher() instanceof PtrHasher ? new IdentityHashSet(this) : new HashSet(this); //never create and return a theHashSet
    }
}
