/*
 * Tally for one error level while collapsing a composite's child errors: a count plus the
 * collected cause objects.
 */
package merlin;

import java.util.ArrayList;
import java.util.List;

import merlin.data.IMerlinObj;

class ErrorAnalysis$1LevelInfo {
    int count;
    List<IMerlinObj> objs;

    ErrorAnalysis$1LevelInfo(ErrorAnalysis analysis) {
        this.count = 0;
        this.objs = new ArrayList<>();
    }
}
