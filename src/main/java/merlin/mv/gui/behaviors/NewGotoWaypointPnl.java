/*
 * Builds a Goto behavior panel that sends occupants to a waypoint. Its sections are behavior, a
 * room-location picker, an arrival-radius field and the create controls. The panel itself mirrors
 * only the arrival radius, copying it between builder and field in updateFromProps and
 * updateToProps. RoomLocPanel handles the destination through the setter and getter lambdas it is
 * given, and reacts to DEST_CHANGED.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.RoomLocPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Panel for editing provisional Goto behavior actions to a Waypoint.
 */
public
class NewGotoWaypointPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {

   private static final long serialVersionUID = 1L;

   private final MerlinUDF d_radiusFld; // Arrival radius.

   public NewGotoWaypointPnl() {
      // Registers only the arrival-radius property with the base panel; the location is left to
      // RoomLocPanel.
      super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);

      // initValueField ties the radius field into the panel's update handling; the field starts at
      // 0.
      d_radiusFld = initValueField(new MerlinUDF(0));
      d_radiusFld.setColumns(8);

      guiPanel roomLocPnl = new guiPanel();
      // RoomLocPanel writes through setWaypointDest and reads back through getDestLoc.
      new GridBagHelper(roomLocPnl).addRow(Intl.intl("Location:"),
                                           new RoomLocPanel<GotoActionBuilder>((b, id, loc, of) -> b.setWaypointDest(id, loc, of),
                                                                 b -> b.getDestLoc(),
                                                                 GotoActionBuilder.DEST_CHANGED));

      guiPanel r = new guiPanel();
      new GridBagHelper(r).addRow(Intl.intl("Arrival Radius:"), d_radiusFld);

      this.addSection(new BehaviorPnl<>());
      this.addSeparator();
      this.addSection(roomLocPnl);
      this.addSeparator();
      this.addSection(r);
      this.addSeparator();
      this.addSection(new ActionCreatePnl<GotoActionBuilder>());
   }

   @Override
   protected void updateFromProps(GotoActionBuilder b) {
      d_radiusFld.setValue(b.getArriveRadius());
   }

   @Override
   protected void updateToProps(GotoActionBuilder b) {
      // The cast assumes the field's value is a UnitDouble, which matches what updateFromProps
      // puts in.
      b.setArriveRadius((UnitDouble)d_radiusFld.getValue());
   }

}
