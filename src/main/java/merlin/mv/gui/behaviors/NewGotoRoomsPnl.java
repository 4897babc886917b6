package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.APropEditPanel;
import merlin.gui.RoomChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * Panel for creating and editing a Goto behavior for rooms.
 */
public class NewGotoRoomsPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {

   private static final long serialVersionUID = 1L;

   /**
    * The label becomes the caption of the rooms row, so callers choose their own wording.
    */
   public NewGotoRoomsPnl(String label) {
      super();
      MerlinData data = MerlinApp.getApp().getData();

      // Create behavior panel
      BehaviorPnl<GotoActionBuilder> behaviorPnl = new BehaviorPnl<>();
      this.addSection(behaviorPnl);

      // Create rooms panel
      this.addSeparator();
      // The label is only used as the caption of the chooser row.
      this.addSection(new RoomsPanel(data, label));

      // Create action panel
      this.addSeparator();
      this.addSection(new ActionCreatePnl<GotoActionBuilder>());
   }

   /**
    * Panel for choosing room destinations in a provisional {@link GotoActionBuilder} (edits
    * by user are returned via update event).
    */
   static class RoomsPanel extends APropEditPanel<GotoActionBuilder> {

      private static final long serialVersionUID = 1L;

      private final RoomChooser d_chooser;

      /**
       * Construct new RoomsPanel
       *
       * @param data MerlinData
       * @param label Label for panel
       */
      public RoomsPanel(MerlinData data, String label) {
         // Only destination changes refresh this panel.
         super(GotoActionBuilder.DEST_CHANGED);
         d_chooser = new RoomChooser(data);
         // Each chooser value change writes the rooms into the builder immediately.
         d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));
         d_chooser.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
         d_chooser.setButtonLabel(8, ANewBehaviorActionPnl.GO_BACK);

         GridBagHelper helper = new GridBagHelper(this);
         helper.addRow(label, d_chooser);

         d_chooser.addPropertyChangeListener("edit", e -> {
            if((boolean)e.getNewValue()) {
               props().commit(RoomsPanel.this);
            }
         });
      }

      @Override
      protected void updateFromProps(GotoActionBuilder b) {
         d_chooser.setObjs(b.getRooms());
         // Filter and any-allowed flag both come from the same getRoomsFilter() value, so they
         // stay consistent with each other.
         d_chooser.setFilter(b.getRoomsFilter());
         d_chooser.setAnyAllowed(GotoRooms.getAnyAllowed(b.getRoomsFilter()));
      }

      @Override
      protected void updateToProps(GotoActionBuilder b) {
         // Reads getRooms() from the chooser, while updateFromProps fills it through setObjs().
         b.setRoomsDest(d_chooser.getRooms());
      }
   }
}
