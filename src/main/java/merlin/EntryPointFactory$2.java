package merlin;

import merlin.data.MerlinData;

import thunderheadeng.util.theUtil;

/**
 * Conflict getter for one class that searches only objects of clazz under the root composite.
 */
class EntryPointFactory$2 implements EntryPoint$Getter {
    final Class clazz;
    EntryPointFactory$2(Class c) {
        this.clazz = c;
    }
    @Override
    public Object get(MerlinData data, Object obj) {
        // Get the corresponding version of this object.
        // Sometimes, we may have multiple identical copies of an object,
        // so this returns the one held by the root composite.
        for (Object flatObj : EntryPointFactory.get(obj).getRootComposite(data).flatten(clazz)) {
            if (theUtil.equal(obj, flatObj)) {
                return flatObj;
            }
        }
        // Null when no equal object exists under the root composite.
        return null;
    }
}
