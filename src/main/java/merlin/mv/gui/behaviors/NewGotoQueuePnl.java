package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.QueueChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * Panel for creating and editing a Goto action based on a group of waiting
 * queues.
 */
public class NewGotoQueuePnl extends ANewBehaviorActionPnl<GotoActionBuilder> {

   private static final long serialVersionUID = 1L;

   public NewGotoQueuePnl() {
      super();

      MerlinData data = MerlinApp.getApp().getData();

      // Create behavior panel
      BehaviorPnl<GotoActionBuilder> behaviorPnl = new BehaviorPnl<>();
      this.addSection(behaviorPnl);

      // Create queues panel
      this.addSeparator();
      // The queue chooser needs the model data to list the available queues.
      this.addSection(new QueuesPanel(data));

      // Create action panel
      this.addSeparator();
      this.addSection(new ActionCreatePnl<GotoActionBuilder>());
   }

   /**
    * Panel for choosing queue destinations in a provisional {@link GotoActionBuilder}
    * (edits by user are returned via update event).
    */
   static class QueuesPanel extends APropEditPanel<GotoActionBuilder> {

      private static final long serialVersionUID = 1L;

      private final QueueChooser d_chooser;

      /**
       * Construct new Queue destination editor.
       *
       * @param data MerlinData
       */
      public QueuesPanel(MerlinData data) {
         // Only destination changes refresh this panel.
         super(GotoActionBuilder.DEST_CHANGED);
         d_chooser = new QueueChooser(data);
         // Each chooser value change writes the queues into the builder immediately.
         d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));
         d_chooser.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
         d_chooser.setButtonLabel(8, ANewBehaviorActionPnl.GO_BACK);

         GridBagHelper helper = new GridBagHelper(this);
         helper.addRow(Intl.intl("Queue:"), d_chooser);

         // When the chooser reports an edit starting (true), the panel's properties are committed
         // first.
         d_chooser.addPropertyChangeListener("edit", e -> {
            if((boolean)e.getNewValue()) {
               props().commit(QueuesPanel.this);
            }
         });
      }

      @Override
      protected void updateFromProps(GotoActionBuilder b) {
         d_chooser.setObjs(b.getQueues());
      }

      @Override
      protected void updateToProps(GotoActionBuilder b) {
         // The builder's destination is replaced with the full current chooser selection.
         b.setQueueDest(d_chooser.getObjs());
      }
   }
}
