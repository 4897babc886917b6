/*
 * Callback reading a ReturnT value from an element within given model data.
 */
package merlin;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$Getter<T,ReturnT> extends EntryPoint$Func<T> { ReturnT get(MerlinData data, T elt); }
