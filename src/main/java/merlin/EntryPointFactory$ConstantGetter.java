package merlin;

import merlin.data.MerlinData;

/**
 * Ignores data and object and always returns the value given at construction.
 */
class EntryPointFactory$ConstantGetter<T, ReturnT> implements EntryPoint$Getter<T, ReturnT> {
    private final ReturnT d_value;
    public EntryPointFactory$ConstantGetter(ReturnT value) {
        this.d_value = value;
    }
    @Override
    public ReturnT get(MerlinData data, T obj) {
        return d_value;
    }
}
