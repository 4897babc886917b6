/*
 * Property connection that refreshes the bounds section's min/max by starting a new thread on each
 * bind or update. release clears the latest-thread field, so any pending thread exits without
 * posting a refresh. commit has nothing to write.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.data.ICompElement;

import thunderheadeng.util.Events;

class SelectionEditorPanel$BoundsSect$Updater implements SelectionEditorPanel$IPropConnection {
  final SelectionEditorPanel$BoundsSect sect;

  SelectionEditorPanel$BoundsSect$Updater(SelectionEditorPanel$BoundsSect sect) {
    this.sect = sect;
  }
  @Override
  public void bind( Collection<ICompElement> objects) {
    update((Events)null);
  }

  @Override
  public void release() {
    sect.d_lastUpdaterThread = null;
  }

  @Override
  public void update( Events evts) {
    // Each call replaces the field, which makes any earlier thread still running stale.
    sect.d_lastUpdaterThread = new Thread(new SelectionEditorPanel$BoundsSect$PropUpdater(sect));
    sect.d_lastUpdaterThread.start();

  }

  @Override
  public void commit() {
    // Nothing to commit.
  }
}
