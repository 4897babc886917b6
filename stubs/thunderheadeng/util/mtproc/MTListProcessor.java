// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.mtproc;

import java.util.List;
import java.util.concurrent.ExecutionException;

import thunderheadeng.util.mtproc.MTProcessor.IProc;
import thunderheadeng.util.mtproc.MTProcessor.Schedule;

/** A multi-threaded processor bound to one list, for work run again and again over the same items. */
public class MTListProcessor<T> {
	private final MTProcessor d_processor;
	private List<T> d_list;

	public MTListProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		d_processor = new MTProcessor(numThreads, schedule, pool);
	}

	public void setList(List<T> list) {
		d_list = list;
	}

	/** Runs proc on each item of the list set last. */
	public void process(IProc<? super T> proc) throws ExecutionException {
		d_processor.process(d_list, proc);
	}
}
