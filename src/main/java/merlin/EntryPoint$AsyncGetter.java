/*
 * Getter taking model data, an element and a Consumer callback for ReturnT values.
 */
package merlin;

import java.util.function.Consumer;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$AsyncGetter<T,ReturnT> extends EntryPoint$Func<T> { ReturnT get(MerlinData data, T elt, Consumer<ReturnT> callback); }
