/*
 * Pairs a result still being computed in the background with its clearing test. Both fields are
 * final, so a new item is made whenever either of them must change.
 */
package merlin;

import java.util.concurrent.Future;

/**
 * A shared value being computed in the background, with the test that decides which events drop
 * it from the cache.
 */
class ErrorAnalysis$SharedItem<ValT> {
    final Future<? extends ValT> val;
    final ErrorAnalysis$TestClear<? super ValT> testClear;

    ErrorAnalysis$SharedItem(Future<? extends ValT> val, ErrorAnalysis$TestClear<? super ValT> testClear) {
        this.val = val;
        this.testClear = testClear;
    }
}
