package merlin;

import merlin.data.MerlinData;

/**
 * Supplies the value given at construction, whatever data is passed in.
 */
class EntryPointFactory$ConstantSupplier<T, ReturnT> implements EntryPoint$Supplier<T, ReturnT> {
    private final ReturnT d_value;
    public EntryPointFactory$ConstantSupplier(ReturnT value) {
        this.d_value = value;
    }
    @Override
    public ReturnT get(MerlinData data) {
        return d_value;
    }
}
