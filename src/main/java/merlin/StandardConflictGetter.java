/*
 * Searches linearly through its class's root composite in the given data for an object equal to
 * the one passed in.
 */
package merlin;

import merlin.data.MerlinData;

import thunderheadeng.util.theUtil;

/**
 * Conflict getter for one class: finds the copy of an object that the root composite of its class
 * holds, comparing by equality. Null when the root composite holds no equal object.
 */
class StandardConflictGetter<T> implements EntryPoint$Getter<T, T> {
    private final Class<T> d_class;

    StandardConflictGetter(Class<T> c) {
        d_class = c;
    }

    @Override
    public T get(MerlinData data, T obj) {
        // flatten(d_class) limits the scan to objects of the stored class. The first equal object
        // wins, so an equal duplicate after it is never returned.
        for (Object flatObj : EntryPointFactory.get(obj).getRootComposite(data).flatten(d_class)) {
            if (theUtil.equal(obj, flatObj)) {
                return d_class.cast(flatObj);
            }
        }
        return null;
    }
}
