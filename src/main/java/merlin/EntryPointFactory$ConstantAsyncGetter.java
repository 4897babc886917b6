package merlin;

import java.util.function.Consumer;

import merlin.data.MerlinData;

/**
 * Returns the same value at once on every call; the callback is never invoked.
 */
class EntryPointFactory$ConstantAsyncGetter<T, ReturnT> implements EntryPoint$AsyncGetter<T, ReturnT> {
    public final ReturnT value;
    public EntryPointFactory$ConstantAsyncGetter(ReturnT value) {
        this.value = value;
    }
    @Override
    public ReturnT get(MerlinData data, T obj, Consumer<ReturnT> callback) {
        return this.value;
    }
}
