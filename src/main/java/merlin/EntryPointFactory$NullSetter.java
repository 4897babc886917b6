package merlin;

import merlin.data.MerlinData;

/**
 * Setter that ignores every write, so the object and data stay unchanged.
 */
class EntryPointFactory$NullSetter<T, ArgT> implements EntryPoint$Setter<T, ArgT> {
    public void set(MerlinData merlinData, T obj, ArgT newValue) {
    }
}
