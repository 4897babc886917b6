/*
 * Callback that reports one object's errors by passing each SimError to the consumer.
 */
package merlin;

import java.util.function.Consumer;

import merlin.data.MerlinData;
import merlin.data.egress.SimError;

public interface ErrorAnalysis$IGenerateErrors<T> {
    public void accept(MerlinData merlinData, ErrorAnalysis errorAnalysis,
                       T t, Consumer<? super SimError> consumer);
}
