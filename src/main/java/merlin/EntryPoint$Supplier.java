/*
 * Callback producing a value from model data alone, with no element.
 */
package merlin;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$Supplier<T,ReturnT> extends EntryPoint$Func<T> { ReturnT get(MerlinData data); }
