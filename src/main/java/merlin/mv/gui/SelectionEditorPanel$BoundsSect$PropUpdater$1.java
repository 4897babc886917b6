/*
 * Runs on the event thread and refreshes the bounds section's min/max from the ICompElement
 * objects selected at that moment, not from the objects bound earlier.
 */
package merlin.mv.gui;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

class SelectionEditorPanel$BoundsSect$PropUpdater$1 implements Runnable {
    final SelectionEditorPanel$BoundsSect$PropUpdater updater;
    
    SelectionEditorPanel$BoundsSect$PropUpdater$1(SelectionEditorPanel$BoundsSect$PropUpdater updater) {
      this.updater = updater;
    }
    
    @Override
    public void run() {
      MerlinData mdata = MerlinApp.getApp().getData();
      Set<ICompElement> objects = mdata.selection.getSelected(ICompElement.class);
      updater.sect.updateMinMax(objects);
    }
  }
