/*
 * Edits a go-to-queue step with one labelled row, which holds a queue chooser over the application
 * data. The chooser is bound to the PROP_QUEUE_DESTINATIONS set property, so the chosen queues are
 * read from and written to it.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoQueue;
import merlin.gui.QueueChooser;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$GotoQueueSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -3147657023720063829L;

	public SelectionEditorPanel$GotoQueueSect() {
		super();

		MerlinData data = MerlinApp.getApp().getData();

		QueueChooser queueChooser = new QueueChooser(data);

		addConnection(new SelectionEditorPanel$SetPropConnection<>(GotoQueue.PROP_QUEUE_DESTINATIONS, queueChooser));

		GridBagHelper h = new GridBagHelper(this);
		h.addRow(SelectionEditorPanel.lblOverride(this, GotoQueue.PROP_QUEUE_DESTINATIONS), queueChooser);
	}
}
