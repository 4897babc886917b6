/*
 * Swing tree over the data model. The constructor builds the Model, renderer, editor, selection
 * handler, expansion helper and selection scroller, adds mouse listeners for double-click actions,
 * rename, deselection and context menus, and then subscribes to data events. Each event goes to
 * the model first, then to the expansion helper while the selection handler is locked, and finally
 * to the unlocked selection handler. The class also builds lazily created toolbar buttons for
 * auto-expand, collapse all and expand all, and holds a static, ordered list of double-click
 * actions.
 */
package merlin.treeview;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import lombok.val;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ActivateTagAction;
import merlin.actions.EditProps;
import merlin.actions.NewBehavior;
import merlin.actions.ShowView;
import merlin.actions.UIHook;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.AbstractDnDTree;
import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
  The selection is synchronized between Merlin data and this Tree View by the {@link SelectionHandler}.
*/


/** ContextMenuModel must be implemented for the context menu to be reported by {@link ContextMenuListener} */
public class TreeView extends AbstractDnDTree implements ContextMenuModel, IEventObserver {

  public TreeView(MerlinData mm) {
    super(new Model(mm));
    d_data = mm;
    d_model = (Model)getModel();

    ToolTipManager.sharedInstance().registerComponent(this);

    // Selecting a path does not expand its ancestors; expansion is left to FriendlyExpansionHack.
    this.setExpandsSelectedPaths(false);
    this.setRootVisible(false);
    this.setShowsRootHandles(true);
    this.setScrollsOnExpand(true);
    this.setLargeModel(true);

    this.setSelectNodeOnCollapse(false);


    // Initialize own renderer:
    this.setCellRenderer(new CellRenderer(d_data));
    // Per Swing, a row height of zero or less makes each row take its height from the renderer.
    this.setRowHeight(0);

    // No click count matches zero, so clicking never toggles a node; double-clicks go to
    // MouseEditListener's actions instead.
    this.setToggleClickCount(0);
    this.setEditable(true);
    this.setCellEditor(new CellEditor(d_data, this, (CellRenderer)this.getCellRenderer()));
      // The CellEditor uses the CellRenderer, so the renderer is set first.

    d_selectionHandler = new SelectionHandler(d_data, this.getSelectionModel(), (Model)this.getModel());
    // The expansion helper and scroller must exist before the observer is registered below,
    // because update and AutoExpandAction use them directly.
    d_expansionHack = new FriendlyExpansionHack(this, this, d_data);
    d_selScroll = new SelectionScroller(this, d_model);

    this.addMouseListener(new MouseEditListener(this));
    this.addMouseListener(new PthSecondClickRenameListener(this, this));
    this.addMouseListener(new SelectionRemovalListener(this));
    this.addMouseListener(new ContextMenuListener(this));

    // expand the floors node
    expandRootNode(d_data.floors);

    // getValue returns Object, so each hook's AcceleratorKey must be a KeyStroke for these casts
    // to succeed.
    this.getInputMap().put((KeyStroke)Copy.UI_HOOK.getValue("AcceleratorKey"), Copy.UI_HOOK);
    this.getInputMap().put((KeyStroke)Paste.UI_HOOK.getValue("AcceleratorKey"), Paste.UI_HOOK);
    // Registered last, so events reach update only after every part it uses has been built.
    d_data.getEvents().addObserver(this);

    this.setMinimumSize(new Dimension(200, 200));
  }



  public void showCurrentSelection() {
    for (val obj : d_data.selection.getSelected(Object.class)) {
      var path = d_model.getPath(obj);
      if (path != null) { scrollPathToVisible(path); }
    }
  }


  public JToggleButton getAutoExpandButton() {
    // The action is created once and reused; each call returns a new button.
    if (d_autoExpandAction == null) { d_autoExpandAction = new AutoExpandAction(this); }
    return guiUtil.createToolbarToggleButton(d_autoExpandAction);
  }


  public JButton getCollapseAllButton() {
    if (d_collapseAllAction == null) {
      // The icons come from the tree UI's expanded and collapsed icons, so getUI must return a
      // BasicTreeUI.
      d_collapseAllAction = new UIHook(new CollapseAllAction(this), Intl.intl("Collapse All"), ((BasicTreeUI)getUI()).getExpandedIcon(), 0);
    }
    return guiUtil.createToolbarButton(d_collapseAllAction);
  }

  public JButton getExpandAllButton() {
    if (d_expandAllAction == null) {
      d_expandAllAction = new UIHook(new ExpandAllAction(this), Intl.intl("Expand All"), ((BasicTreeUI)getUI()).getCollapsedIcon(), 0);
    }
    return guiUtil.createToolbarButton(d_expandAllAction);
  }
  


  /**
   * Post-order: children collapse before their parent, so descendants stay collapsed when the
   * parent is reopened. Nodes without children return early, and the data root itself is never
   * collapsed.
   */
  public void collapseAll(IMerlinObj obj) {
    Collection<? extends IMerlinObj> children = obj.getChildren();
    if (children.isEmpty()) { return; }
    for (IMerlinObj c : children) { collapseAll(c); }
    if (obj != d_data) {
      TreePath pth = d_model.getPath(obj);
      if (pth != null) { collapsePath(pth); }
    }
  }
  
  
  
  /**
   * Pre-order: a node is expanded before its children are visited. Nodes without children are
   * skipped, and nodes with no model path still have their children visited.
   */
  public void expandAll(IMerlinObj obj) {
    Collection<? extends IMerlinObj> children = obj.getChildren();
    if (children.isEmpty()) { return; }
    TreePath pth = d_model.getPath(obj);
    if (pth != null) { expandPath(pth); }
    for (IMerlinObj c : children) { expandAll(c); }
  }



  /**
   * A disabled tree gives no menu. Clicking empty space clears the selection and shows no menu,
   * and right-clicking an unselected node makes it the only selection before the shared context
   * menu is returned.
   */
  public JPopupMenu getContextMenu(MouseEvent mouseEvent) {
    if (!this.isEnabled()) return null;
    TreePath pth = getPathForLocation(mouseEvent.getX(), mouseEvent.getY());

    if (pth == null) { clearSelection(); return null; }

    // If the path under the event is not selected, select it.
    if (!isPathSelected(pth)) { setSelectionPath(pth); }

    return MerlinApp.getContextMenu();
  }


  /**
   * Compares by identity, not equals.
   */
  private boolean contains(Object[] objs, Object obj) {
    for (Object o : objs) {
      if (o == obj) { return true; }
    }
    return false;
  }



  /**
   * Expands each direct child of the data root except those listed, by identity, in dontexpand.
   */
  private void expandRootNodes(Object... dontexpand) {
    for (IMerlinObj obj : d_data.getChildren()) {
      if (contains(dontexpand, obj)) { continue; }
      expandRootNode(obj);
    }
  }



  /**
   * Objects with no path in the model are ignored.
   */
  final void expandRootNode(IMerlinObj obj) {
    var path = d_model.getPath(obj);
    if (path != null) { expandPath(path); }
  }




  /**
   * Order matters: MouseEditListener runs the first enabled hook, and registerDoubleclickAction
   * appends, so earlier registrations win.
   */
  static final List<UIHook> s_doubleClickActions = new ArrayList<>();

  static {
    registerDoubleclickAction(EditProps.UI_HOOK);
    registerDoubleclickAction(ShowView.CONTEXT_HOOK);
    registerDoubleclickAction(NewBehavior.CONTEXT_HOOK);
    registerDoubleclickAction(ActivateTagAction.UI_HOOK);
  }

  public static void registerDoubleclickAction(UIHook uiHook) {
    s_doubleClickActions.add(uiHook);
  }



  @Override
  public void update(Events rec) {
    // If lock returns false the whole event is skipped. The model updates first so that later
    // steps see current paths; the selection handler stays locked while expansion changes and is
    // unlocked before it syncs the selection.
    if (d_selectionHandler.lock()) {
      d_model.update(rec);

      // When a model is imported, loaded or reset, refresh the expansion
      d_expansionHack.update(rec);
      d_selectionHandler.unlock();
      d_selectionHandler.update(rec);
    }
  }





  /**
   * Package-private so the helper classes read the data and the model directly.
   */
  MerlinData d_data;
  final Model d_model;

  private final SelectionHandler d_selectionHandler;

  final FriendlyExpansionHack d_expansionHack;
  final SelectionScroller d_selScroll;

  private AutoExpandAction d_autoExpandAction;
  private Action d_collapseAllAction, d_expandAllAction;

  private static final long serialVersionUID = -1742237433017336355L;
}
