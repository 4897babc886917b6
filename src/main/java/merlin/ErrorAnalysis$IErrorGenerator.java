/*
 * Contract ErrorAnalysis uses after each batch of change events to pick which objects to recheck
 * and how to produce their errors.
 */
package merlin;

import java.util.function.Consumer;

import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.util.Events;

public interface ErrorAnalysis$IErrorGenerator<T> {
    public ErrorAnalysis$IObjectSource<? extends T> getObjects(MerlinData data);

    public boolean isDirty(Events events);

    public void generate(MerlinData data, ErrorAnalysis errAn, T obj, Consumer<? super SimError> consumer);
}
