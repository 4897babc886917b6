/*
 * Summary error standing in for several child errors of one level, carrying their count and their
 * combined cause objects.
 */
package merlin;

import java.util.Collection;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

public class ErrorAnalysis$CompositeSimError extends SimError {
    public final int errorCount;

    public ErrorAnalysis$CompositeSimError(SimError.Level level, int errorCount, Collection<? extends IMerlinObj> causeObjs) {
        // The count is passed as text to SimError, and format prints the level's label followed by
        // the inherited cause.
        super(level, Integer.toString(errorCount), "", causeObjs);
        this.errorCount = errorCount;
    }

    @Override
    public String format() {
        return String.format(Intl.intl("Group %1$s: %2$s"), level.label, cause);
    }
}
