/*
 * Holds a bounds test and a typed, filtered result collection for one geometry search. reset must
 * come before each search: it replaces test with a new box test at 1e-6 tolerance and clears the
 * results, so callers must read test after reset. getResult returns the live collection.
 */
package merlin.actions.floorextract;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

class Locator<T extends IDisplayableGeomSrc> {
    public AABoxTest test;
    public final CollResult<IDisplayableGeomSrc, T> result;

    public Locator(Class<T> type, Predicate<T> check) {
        test = new AABoxTest(new AABox(), 1.0e-6);
        result = new CollResult<>(type, check);
    }

    final void reset(AABox bounds) {
        test = new AABoxTest(bounds, 1.0e-6);
        result.coll.clear();
    }

    public Collection<T> getResult() {
        return result.coll;
    }
}
