/*
 * Presents several collections as one live view without copying them. Queries and size scan each
 * backing collection in turn, so an element held by two collections counts twice in size. Removal
 * calls go to every backing collection, so remove takes the element out of each one that holds it.
 * add is inherited from AbstractCollection and is unsupported.
 */
package inferno.sim;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CompositeCollections<T> extends AbstractCollection<T> {
    /**
     * Keeps the caller's array itself, so later writes to its slots change what this view covers.
     */
    private final Collection<? extends T>[] d_collections;

    public CompositeCollections(Collection<? extends T> ... colls){
        d_collections = colls;
    }

    /**
     * Avoids a wrapper when there is nothing to combine: no collections give an empty list, and
     * one collection is returned as it is.
     */
    public static <T> Collection<? extends T> group(Collection<? extends T>...colls){
    	if(colls.length == 0) {
    		return Collections.emptyList();
    	} else if(colls.length == 1) {
    		return colls[0];
    	} else {
    		return new CompositeCollections<T>(colls);
    	}
    }

    @Override
    public void clear() {
        for(Collection<?> c : d_collections){
            c.clear();
        }
    }

    @Override
    public boolean contains(Object obj) {
        for(Collection<?> c : d_collections){
            if(c.contains(obj)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        for(Collection<?> c : d_collections){
            if(!c.isEmpty()){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean ret = false;
        for(Collection<?> c1 : d_collections){
            // |= does not short-circuit, so every backing collection is processed; the result is
            // true if any of them changed.
            ret |= c1.removeAll(c);
        }
        return ret;
    }

    @Override
    public boolean remove(Object o) {
        boolean ret = false;
        for(Collection<?> c : d_collections){
            ret |= c.remove(o);
        }
        return ret;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean ret = false;
        for(Collection<?> c1 : d_collections){
            ret |= c1.retainAll(c);
        }
        return ret;
    }

    @Override
    public Iterator<T> iterator() {
        return new CompositeCollections$CompositeIterator<T>(d_collections);
    }

    @Override
    public int size() {
        int sum = 0;
        for(Collection<?> c : d_collections){
            sum += c.size();
        }
        return sum;
    }
}
