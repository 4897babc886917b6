/*
 * Callback returning a collection of objects for given model data alone.
 */
package merlin;

import java.util.Collection;

import merlin.data.MerlinData;

@FunctionalInterface public interface EntryPoint$INameGroup { Collection<?> get(MerlinData data); }
