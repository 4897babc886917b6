/*
 * Builds an editor section with one row: an override label for the door wait-time property beside
 * a distributed-value panel. A curve connection links the two, so the base editor panel passes its
 * bind, update and commit calls on to the panel.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

class SelectionEditorPanel$DoorSect2 extends SelectionEditorPanel$EditorPanel {
   private static final long serialVersionUID = -4387473523708437562L;

   public SelectionEditorPanel$DoorSect2() {
      CompactDistributedValPnl wait = new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);
      addConnection(new SelectionEditorPanel$CurveConn<>(EgressDoor.WAIT_TIME, wait));
      
      guiPanel content = new guiPanel();
      GridBagHelper gbl = new GridBagHelper(content);
      gbl.rowSpace = 2;
      
      gbl.addRow(new Object[] {
         SelectionEditorPanel.lblOverride(this, EgressDoor.WAIT_TIME), wait
      });
      
      // The grid content fills the centre of a border layout, so the section stretches with its
      // container.
      setLayout(new BorderLayout());
      add(content, BorderLayout.CENTER);
   }
}
