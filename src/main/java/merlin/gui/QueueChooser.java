/*
 * Implements a set chooser for queue destinations. It draws on the document's queues, keeps only
 * those that pass the caller's filter, and orders them with the comparator of the flattened data
 * hierarchy.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy$FlattenedComparator;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;

import thunderheadeng.util.Predicates;

public class QueueChooser extends SetChooser<IGotoQueueDestination> {

	private static final long serialVersionUID = 1L;

	public QueueChooser(MerlinData data) {
		// With the default filter every queue is listed, and the hierarchy bit is not set.
		this(data, Predicates.alwaysTrue(), false);
	}

	public QueueChooser(MerlinData data, final Predicate<IGotoQueueDestination> filter, final boolean showHierarchy) {
		// The flags value is 3 when `showHierarchy` is false; when it is true, 4 is ORed in,
		// giving 7.
		super(data, intl("Queues"), intl("none"), 
			  3 | (showHierarchy ? 4 : 0), 
			  data.queues, IGotoQueueDestination.class, filter);

		setSorter(new MerlinHierarchy$FlattenedComparator<>(data.hierarchy));
	}

}
