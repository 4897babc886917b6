/*
 * Runnable wrapper that asks the action's dialog to rebuild its filter from the current data.
 */
package merlin.gui;

class Plot2dDlg$LPFAction$UpdateFilterTask implements Runnable {
   final LPFAction action;

   Plot2dDlg$LPFAction$UpdateFilterTask(LPFAction action) {
      this.action = action;
   }

   @Override
   public void run() {
      this.action.dlg.updateFilterFromData();
   }
}
