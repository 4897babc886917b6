/*
 * Background task that posts a min/max refresh to the event queue, but only while its thread is
 * still the section's latest updater thread.
 */
package merlin.mv.gui;

import java.awt.EventQueue;

class SelectionEditorPanel$BoundsSect$PropUpdater implements Runnable {
  final SelectionEditorPanel$BoundsSect sect;

  public SelectionEditorPanel$BoundsSect$PropUpdater(SelectionEditorPanel$BoundsSect boundsSect) {
    this.sect = boundsSect;
  }
  @Override
  public void run() {
    // A later update replaces d_lastUpdaterThread and release clears it, so a stale thread exits
    // without posting.
    if (sect.d_lastUpdaterThread != Thread.currentThread())
      return;

    EventQueue.invokeLater( new SelectionEditorPanel$BoundsSect$PropUpdater$1(this)
    );
  }
}
