/*
 * Callback writing an argument value into an element within given model data.
 */
package merlin;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$Setter<T,ArgT> extends EntryPoint$Func<T> { void set(MerlinData data, T elt, ArgT arg); }
