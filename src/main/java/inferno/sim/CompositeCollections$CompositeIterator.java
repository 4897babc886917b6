package inferno.sim;

import java.util.Collection;
import java.util.Iterator;

/**
 * Walks the collections in order, skipping empty ones, and positions itself lazily on the first
 * call.
 */
class  CompositeCollections$CompositeIterator<T> implements Iterator<T>{
    private final Collection<? extends T>[] d_collections;
    private int d_currColl;
    private Iterator<? extends T> d_currIt;

    public CompositeCollections$CompositeIterator(Collection<? extends T>...colls){
        d_collections = colls;
        // -1 means iteration has not started.
        d_currColl = -1;
        d_currIt = null;
    }

    @Override
    public boolean hasNext() {
        init();
        return d_currIt!=null && d_currIt.hasNext();
    }

    @Override
    public T next() {
        init();
        // Once exhausted, returns null instead of throwing.
        T t = null;
        if(d_currIt!=null){
            t = d_currIt.next();
            inc();
        }
        return t;
    }

    @Override
    public void remove() {
        init();
        if(d_currIt!=null){
            d_currIt.remove();
            inc();
        }
    }

    // advance to the next collection that still has elements
    protected void inc(){
        // Called right after next, so d_currIt always has elements left or is null.
        while(d_currIt!=null && !d_currIt.hasNext()){
            d_currColl += 1;
            if(d_currColl<d_collections.length){
                d_currIt = d_collections[d_currColl].iterator();
            } else {
                d_currIt = null;
            }
        }
    }

    /**
     * Positions on the first non-empty collection; d_currIt stays null when all are empty.
     */
    protected void init(){
        if(d_currColl==-1){
            d_currColl = 0;
            while(d_currColl<d_collections.length){
                d_currIt = d_collections[d_currColl].iterator();
                if(d_currIt.hasNext()){
                    return;
                }
                d_currColl += 1;
            }
            d_currIt = null;
        }
    }
}
