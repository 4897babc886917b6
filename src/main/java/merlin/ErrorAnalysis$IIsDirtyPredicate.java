/*
 * Tests whether a batch of change events makes a generator's objects need rechecking.
 */
package merlin;

import thunderheadeng.util.Events;

public interface ErrorAnalysis$IIsDirtyPredicate<T> {
    public boolean test(Events events);
}
