package merlin;

import merlin.data.MerlinData;

/**
 * Does nothing and returns the fixed value, ignoring the object and argument.
 */
class EntryPointFactory$NullAction<T, ReturnT, ArgT> implements EntryPoint$Action<T, ReturnT, ArgT> {
    private final ReturnT d_value;
    public EntryPointFactory$NullAction(ReturnT value) {
        this.d_value = value;
    }
    @Override
    public ReturnT perform(MerlinData data, T obj, ArgT arg) {
        return d_value;
    }
}
