/*
 * Runnable that repaints the dialog's graph, so a repaint can be queued as a task.
 */
package merlin.gui;

class Plot2dDlg$RepaintTask implements Runnable {
   final Plot2dDlg dlg;

   Plot2dDlg$RepaintTask(Plot2dDlg dlg) {
      this.dlg = dlg;
   }

   @Override
   public void run() {
      this.dlg.d_graph.repaint();
   }
}
