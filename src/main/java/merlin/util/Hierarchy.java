package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Methods to assist with hierarchy one would find among {@link javax.swing.tree.TreeNode}/File and other components. */
public class Hierarchy {
    
    /** @return an array of objects from the root of the hierarchy down to object in order provided by the `parentMap`. */
    public static Object[] getPath(Object obj, Function<Object, Object> parentMap) {
        return getPath(obj, null, false, parentMap);
    }
    
    /** @return an array of objects from the root of the hierarchy down to object provided by the `parentMap`. */
    public static Object[] getPath(Object obj, Object root, boolean includeRoot, Function<Object, Object> parentMap) {
        List<Object> parents = new ArrayList<>();
        getPath(parents, obj, root, includeRoot, parentMap);
        return parents.toArray();
    }
    /**
     * Recurses upward first, so entries run from the topmost ancestor down to obj. Stops at root,
     * compared by identity, or at a null parent, so parentMap must not form a cycle. Example with
     * c→b→a: getPath(c) is [a, b, c]; with root b it is [c], or [b, c] with includeRoot.
     */
    public static void getPath(List<Object> parents, Object obj, Object root, boolean includeRoot, Function<Object, Object> parentMap) {
        if (obj!=root) {
            Object parent = parentMap.apply(obj);
            if (parent!=null) {
                getPath(parents, parent, root, includeRoot, parentMap);
            }
            parents.add(obj);
        }
        if (obj==root && includeRoot)
            parents.add(obj);
    }
    
    /** @return an {@link Iterator} up from `obj` over the parents of the given type, using `parentMap` to iterate up the tree */
    public static <T> Iterator<T> iterateParents(Class<T> type, Object obj, Function<Object, Object> parentMap) {
        return new ParentIterator<>(type, obj, parentMap);
    }
    
    /** @return set of all parents of the children, excluding the children themselves */
    public static Set<Object> getParents(Collection<?> children, Function<Object, Object> parentMap) {
        Set<Object> parents = new LinkedIdentityHashSet<>();

        for (Object child : children) {
            Object[] path = getPath(child, parentMap);
            for (int i=0; i<path.length-1; ++i)
                parents.add(path[i]);
        }
        return parents;
    }

    /**
     * The path includes child itself, so every object counts as its own descendant.
     */
    public static boolean isDescendent(Object ancestor, Object child, Function<Object, Object> parentMap) {
        Object[] path = getPath(child, parentMap);
        for (Object obj : path) {
            if (obj==ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an empty collection, a single parentless child, or children sharing no
     * ancestor; one child yields its direct parent. Example: paths [r, p, x] and [r, q, y] give r.
     */
    public static Object getCommonParent(Collection<?> children, Function<Object, Object> parentMap) {
        if (children.isEmpty())
            return null;

        Iterator<?> d = children.iterator();
        Object[] commonParents = getPath(d.next(), parentMap);

        // The last index will be the child itself, so start with the 2nd from the last
        int i = commonParents.length-2;
        while (d.hasNext() && i>=0) {
            Object obj = d.next();
            // Walk up until a parent shared with this child is found
            while (i>=0 && !isDescendent(commonParents[i], obj, parentMap))
                --i;
        }
        return i>=0 ? commonParents[i] : null;
    }

    /** {@link Iterator} over the parents of components
     */
    public static class ParentIterator<T> implements Iterator<T> {
        private final Function<Object, Object> d_parentMap;
        private final Class<T> d_parentType;

        private T d_nextParent = null;
        
        /**
         * The start object is never yielded; the first matching parent is fetched now so hasNext
         * only checks a field.
         */
        public ParentIterator(Class<T> parentType, Object obj, Function<Object, Object> parentMap) {
            d_parentType = parentType;
            d_parentMap = parentMap;
            prefetchNext(obj);
        }

        private void prefetchNext(Object obj) {
            Object parent = d_parentMap.apply(obj);
            while(parent!=null && !d_parentType.isInstance(parent)) {
                parent = d_parentMap.apply(parent);
            }

            if (parent==null)
                d_nextParent = null;
            else
                d_nextParent = (T)parent;
        }
        
        @Override
        public boolean hasNext() {
            return d_nextParent != null;
        }

        @Override
        public T next() {
            // Advance from the parent being returned so iteration continues above it.
            Object value = d_nextParent;
            prefetchNext(d_nextParent);
            return (T)value;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
