/*
 * Operation that hands md.ui a task collapsing the whole tree, starting from the tree's data root.
 */
package merlin.treeview;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

class CollapseAllAction extends AMerlinOp {

  CollapseAllAction(TreeView treeView) {
    this.treeView = treeView;
  }

  final TreeView treeView;

  @Override
  public void run(MerlinApp merlinApp, MerlinData md) {
    md.ui(() -> { treeView.collapseAll(treeView.d_data); });
  }

}
