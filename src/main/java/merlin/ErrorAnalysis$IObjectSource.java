/*
 * Supplies the objects an error generator covers, streamed from the current model data.
 */
package merlin;

import java.util.stream.Stream;

import merlin.data.MerlinData;

public interface ErrorAnalysis$IObjectSource<T> {
    public Stream<T> streamObjects(MerlinData data);
}
