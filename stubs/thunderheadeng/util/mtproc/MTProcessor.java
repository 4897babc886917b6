// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/**
 * Runs work items on several threads: the calling thread and numThreads - 1 threads of the pool.
 * The call returns when every item is done. The first failure of any item stops the others from
 * taking new items and is thrown as an ExecutionException.
 */
public class MTProcessor {
	/** How the items are shared out between the threads. */
	public enum Schedule {
		/** Each thread takes an equal block of consecutive items. */
		STATIC,
		/** Each thread takes one item at a time. */
		DYNAMIC,
		/** Each thread takes a block of a size that shrinks as the work runs out. */
		GUIDED
	}

	/** Work on one item. */
	@FunctionalInterface
	public interface IProc<T> {
		/**
		 * @param item the item
		 * @param threadIndex the index of the thread doing the work, from 0 to numThreads - 1
		 * @param numThreads the number of threads
		 */
		void process(T item, int threadIndex, int numThreads);
	}

	/** Work on one item index, with the thread that does it. */
	@FunctionalInterface
	interface IIndexProc {
		void process(int index, int threadIndex);
	}

	private final int d_numThreads;
	private final Schedule d_schedule;
	private final MTListProcessorPool d_pool;

	public MTProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		d_numThreads = Math.max(1, numThreads);
		d_schedule = schedule;
		d_pool = pool;
	}

	public int getNumThreads() {
		return d_numThreads;
	}

	/** Runs proc on each item of the list. */
	public <T> void process(List<T> list, IProc<? super T> proc) throws ExecutionException {
		final List<T> items = list instanceof RandomAccess ? list : new ArrayList<>(list);
		final int nt = d_numThreads;
		run(d_schedule, items.size(), (i, t) -> proc.process(items.get(i), t, nt));
	}

	/** Runs proc on each index from 0 to count - 1. */
	public void process(int count, IntConsumer proc) throws ExecutionException {
		run(d_schedule, count, (i, t) -> proc.accept(i));
	}

	public <T> void process(Collection<T> items, Consumer<? super T> proc) throws ExecutionException {
		process(d_schedule, items, null, proc);
	}

	/** Runs proc on each item that passes the filter. */
	public <T> void process(Collection<T> items, Predicate<? super T> filter, Consumer<? super T> proc) throws ExecutionException {
		process(d_schedule, items, filter, proc);
	}

	public <T> void process(Schedule schedule, Collection<T> items, Consumer<? super T> proc) throws ExecutionException {
		process(schedule, items, null, proc);
	}

	public <T> void process(Schedule schedule, Collection<T> items, Predicate<? super T> filter, Consumer<? super T> proc) throws ExecutionException {
		final List<T> list = items instanceof RandomAccess && items instanceof List ? (List<T>) items : new ArrayList<>(items);
		run(schedule, list.size(), (i, t) -> {
			T item = list.get(i);
			if (filter == null || filter.test(item)) proc.accept(item);
		});
	}

	/** Shares out the indexes 0..count-1 between the threads by the schedule and waits for all. */
	void run(Schedule schedule, int count, IIndexProc proc) throws ExecutionException {
		if (count <= 0) return;
		final int nt = Math.min(d_numThreads, count);
		final AtomicInteger next = new AtomicInteger(0);
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		List<Future<?>> futures = new ArrayList<>(nt - 1);
		for (int t = 1; t < nt; t++) {
			final int threadIndex = t;
			futures.add(d_pool.submit(() -> work(schedule, count, nt, threadIndex, next, failure, proc)));
		}
		work(schedule, count, nt, 0, next, failure, proc);
		for (Future<?> f : futures) {
			boolean interrupted = false;
			while (true) {
				try {
					f.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					failure.compareAndSet(null, e.getCause());
					break;
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}
		Throwable t = failure.get();
		if (t != null) throw new ExecutionException(t);
	}

	private static void work(Schedule schedule, int count, int nt, int threadIndex, AtomicInteger next, AtomicReference<Throwable> failure, IIndexProc proc) {
		try {
			if (schedule == Schedule.STATIC) {
				int begin = (int) ((long) count * threadIndex / nt);
				int end = (int) ((long) count * (threadIndex + 1) / nt);
				for (int i = begin; i < end && failure.get() == null; i++) proc.process(i, threadIndex);
				return;
			}
			while (failure.get() == null) {
				int chunk = 1;
				if (schedule == Schedule.GUIDED) {
					int remaining = count - next.get();
					chunk = Math.max(1, remaining / (2 * nt));
				}
				int begin = next.getAndAdd(chunk);
				if (begin >= count) return;
				int end = Math.min(count, begin + chunk);
				for (int i = begin; i < end && failure.get() == null; i++) proc.process(i, threadIndex);
			}
		} catch (Throwable e) {
			failure.compareAndSet(null, e);
		}
	}
}
