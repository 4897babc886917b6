/*
 * Callback taking model data, an element and an argument, returning a result.
 */
package merlin;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$Action<T,ReturnT,ArgT> extends EntryPoint$Func<T> { ReturnT perform(MerlinData data, T elt, ArgT arg); }
