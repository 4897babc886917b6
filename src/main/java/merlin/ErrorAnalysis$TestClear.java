/*
 * Tests, given the model and change events, whether a cached shared value must be dropped.
 */
package merlin;

import merlin.data.MerlinData;

import thunderheadeng.util.Events;

public interface ErrorAnalysis$TestClear<ValT> {
    public boolean test(MerlinData merlinData, Events events);
}
