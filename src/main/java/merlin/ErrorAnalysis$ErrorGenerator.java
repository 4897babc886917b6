/*
 * Record that builds an error generator from three functional parts: an object source, a dirtiness
 * test over change events, and the per-object error producer. Each interface method simply
 * delegates to its matching part.
 */
package merlin;

import java.util.function.Consumer;

import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.util.Events;

public record ErrorAnalysis$ErrorGenerator<T>(
        ErrorAnalysis$IObjectSource<? extends T> objSource,
        ErrorAnalysis$IIsDirtyPredicate<? super T> isDirty,
        ErrorAnalysis$IGenerateErrors<? super T> generate
) implements ErrorAnalysis$IErrorGenerator<T> {
    /**
     * Ignores data and returns the stored source itself; ErrorAnalysis collects these into a set
     * before streaming, so one source shared by several dirty generators is streamed once.
     */
    public ErrorAnalysis$IObjectSource<? extends T> getObjects(MerlinData data) {
        return this.objSource;
    }

    public boolean isDirty(Events events) {
        return this.isDirty.test(events);
    }

    public void generate(MerlinData d, ErrorAnalysis errAn, T obj, Consumer<? super SimError> consumer) {
        this.generate.accept(d, errAn, obj, consumer);
    }
}
