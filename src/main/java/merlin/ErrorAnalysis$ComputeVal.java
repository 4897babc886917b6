/*
 * Callback that computes a shared value from the model data and a key, run by getSharedValue.
 */
package merlin;

import merlin.data.MerlinData;

public interface ErrorAnalysis$ComputeVal<KeyT, ValT> {
    public ValT apply(MerlinData d, KeyT key);
}
